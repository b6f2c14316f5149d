/*
 * Shows the message log entries of one history record, whose id and display name onCreate reads
 * from the fragment arguments. setupViews runs in a fixed order: it makes sure SmsService is
 * running and registers the screen with MainActivity. It then sets the action bar and loads the
 * rows from SmsService.getLogDetalii into HistoryItem objects for a HistoryDetailsAdapter. Tapping
 * a row's call icon strips formatting characters from that phone number and opens the dialer with
 * it.
 */
package com.evdazo.blocmanagernetsms.history;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.MainActivity;
import com.evdazo.blocmanagernetsms.NavigationController;
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;
import com.evdazo.blocmanagernetsms.history.adapters.HistoryDetailsAdapter;
import com.evdazo.blocmanagernetsms.models.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailsFragment extends BaseFragment{

    /**
     * Screen code passed to MainActivity.setMainScreen together with the record id and name.
     */
    private static final int HISTORY_DETAILS_SCREEN = 2;

    private int historyId;
    private String name;
    private List<HistoryItem> historyDetailsList;
    private String phoneNumber;

    NavigationController navController;

    public HistoryDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, historyId stays 0 and name stays null.
        if (getArguments() != null) {
            historyId = getArguments().getInt("historyId");
            name = getArguments().getString("name");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_history_details;
    }

    @Override
    protected void setupViews(View view) {
        // The service is started before anything later in this method reads from SmsService.
        if (!SmsService.isStarted()) {
            startSmsService();
        }
        attachNavigationController();
        setMainScreen();
        setTopActionBarData();
        setOnClickListeners();
        initHistoryDetailsList();
        initHistoryDetailsRecycler();
    }

    private void startSmsService() {
        // From Android O on, a service started outside the foreground must go through
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(getActivity(), SmsService.class));
        }else {
            getActivity().startService(new Intent(getActivity(), SmsService.class));
        }
    }

    private void setMainScreen() {
        ((MainActivity)getActivity()).setMainScreen(HISTORY_DETAILS_SCREEN, historyId, name);
    }

    private void setTopActionBarData() {
        TextView tvName = getView().findViewById(R.id.actionBarText);
        // An empty name leaves the action bar with the text the layout already holds.
        if (!name.equals("")){
            tvName.setText(name);
        }
    }

    private void setOnClickListeners() {
        RelativeLayout rlBackToApartments = getView().findViewById(R.id.action_bar_back_rl);
        // Delegates to the activity's back handling, so this button returns by the same path as
        // the system back key.
        rlBackToApartments.setOnClickListener((v) -> getActivity().onBackPressed());
    }

    private void attachNavigationController(){
        navController = NavigationController.getInstance();
    }

    /**
     * Always leaves historyDetailsList non-null, even when the query returns null or no rows,
     * because the adapter's getItemCount calls size() on it without a check.
     */
    private void initHistoryDetailsList(){
        historyDetailsList = new ArrayList<>();
        Cursor cursorDetails = SmsService.getLogDetalii(historyId);
        if (cursorDetails == null) return;
        // An empty cursor is closed here and the list stays empty; otherwise the loop starts from
        // the first row.
        if (!cursorDetails.moveToFirst()){
            if (cursorDetails.getCount() == 0) {
                cursorDetails.close();
                return;
            }
        }
        // Each row becomes one HistoryItem built from the nume, mesaj, time_str, telefon and
        // status_str columns, in that constructor order.
        while (!cursorDetails.isAfterLast()) {
            historyDetailsList.add(new HistoryItem(
                    cursorDetails.getString(cursorDetails.getColumnIndex("nume")),
                    cursorDetails.getString(cursorDetails.getColumnIndex("mesaj")),
                    cursorDetails.getString(cursorDetails.getColumnIndex("time_str")),
                    cursorDetails.getString(cursorDetails.getColumnIndex("telefon")),
                    cursorDetails.getString(cursorDetails.getColumnIndex("status_str"))
            ));
            cursorDetails.moveToNext();
        }
        cursorDetails.close();
    }

    private void initHistoryDetailsRecycler(){
        RecyclerView recyclerView = getView().findViewById(R.id.listViewLog);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        HistoryDetailsAdapter adapter = new HistoryDetailsAdapter(historyDetailsList, R.layout.item_history_details);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter hands over the raw phone string, which is normalized before dialing.
        adapter.setHistoryItemClickListener((phone) -> {
            preparePhoneNumber(phone);
            makeCall();
        });
    }

    /**
     * Removes parentheses, hyphens and spaces, so "(012) 345-678" becomes "012345678".
     */
    private void preparePhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.phoneNumber = this.phoneNumber.replace("(","");
        this.phoneNumber = this.phoneNumber.replace(")","");
        this.phoneNumber = this.phoneNumber.replace("-","");
        this.phoneNumber = this.phoneNumber.replace(" ","");
    }

    private void makeCall() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }
}
