/*
 * Lists the history records from SmsService.getLog as HistoryPayment rows and refreshes them every
 * three seconds while the fragment is resumed. setupViews builds the RecyclerView and adapter,
 * then fills the list. onResume starts a Timer whose task moves to the UI thread and reloads the
 * list only when the service is both started and active; onPause cancels that timer. Tapping a row
 * navigates to the details screen for that record's id and apartment.
 */
package com.evdazo.blocmanagernetsms.history;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.MainFragment;
import com.evdazo.blocmanagernetsms.NavigationController;
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;
import com.evdazo.blocmanagernetsms.history.adapters.HistoryAdapter;
import com.evdazo.blocmanagernetsms.models.HistoryPayment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends BaseFragment{

    private List<HistoryPayment> historyPayments;

    /**
     * Created once in initHistoryPayment; each refresh only replaces its list.
     */
    HistoryAdapter historyPaymentsAdapter;

    /**
     * Used as both the initial delay and the period of the refresh timer, in milliseconds.
     */
    private static final int THREE_SECONDS = 3000;

    /**
     * Set in onResume and cleared in onPause.
     */
    private Timer timer;

    NavigationController navController;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void setupViews(View view) {
        // The adapter must exist before updateUI, which hands it the list. The adapter accepts
        // the still-null list.
        initHistoryPayment();
        attachNavigationController();
        updateUI();
    }

    /**
     * Shows a long toast when the service is running but the log holds no entries, and does
     * nothing while the service is not started.
     */
    public void checkIfHistoryIsEmpty(){
        if (!SmsService.isStarted()){
            return;
        }
        if (SmsService.getLogCount() == 0){
            Toast.makeText(getContext(), "Deocamdată nu aţi trimis nici un mesaj SMS", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume creates a new Timer, and the matching onPause cancels it, so refreshes do
        // not pile up across resumes.
        attachServiceListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterTimer();
    }

    private void attachServiceListener() {
        timer = new Timer();
        // The first run comes after 3000 ms and then repeats every 3000 ms on the timer's own
        // background thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkServiceStatus();
            }
        },THREE_SECONDS, THREE_SECONDS);
    }

    private void checkServiceStatus() {
        // Timer tasks run off the main thread, so the reload and the adapter update are posted to
        // the UI thread.
        getActivity().runOnUiThread(() -> {
            if (SmsService.isStarted()) {
                if (SmsService.getActiv()) {
                    updateUI();
                }
            }
        });
    }

    private void updateUI() {
        initHistoryPaymentList();
    }

    private void initHistoryPaymentList(){
        // A fresh list is built on each call and handed to the adapter, which swaps its reference
        // and redraws every row.
        historyPayments = new ArrayList<>();
        try {
            Cursor cur = SmsService.getLog();

            // Each row becomes one HistoryPayment built from the _id, ap, time_str and mesaj
            // columns.
            if (cur.moveToFirst() || cur.getCount() != 0) {
                while (!cur.isAfterLast()) {
                    historyPayments.add(new HistoryPayment(
                            cur.getInt(cur.getColumnIndex("_id")),
                            cur.getString(cur.getColumnIndex("ap")),
                            cur.getString(cur.getColumnIndex("time_str")),
                            cur.getString(cur.getColumnIndex("mesaj"))
                    ));
                    cur.moveToNext();
                }
            }
            cur.close();
            historyPaymentsAdapter.setHistoryPayments(historyPayments);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private void initHistoryPayment() {
        RecyclerView recyclerView = getView().findViewById(R.id.historyListRv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        historyPaymentsAdapter = new HistoryAdapter(historyPayments, R.layout.item_history);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(historyPaymentsAdapter);
        // The listener reads navController only when a row is tapped, and setupViews assigns it
        // right after this method returns.
        historyPaymentsAdapter.setHistoryClickListener((id, apartment) -> {
            navController.navigateToHistoryDetails(id, apartment);
        });
    }

    private void attachNavigationController(){
        navController = NavigationController.getInstance();
    }

    public void updateActionBar(){
        MainFragment mainFragment = (MainFragment)getParentFragment();
        // Does nothing when the fragment has no parent fragment.
        if(mainFragment!=null){
            mainFragment.loadNormalBar();
            mainFragment.removeActionBarClickListener();
        }
    }

    private void unregisterTimer(){
        if (timer != null){
            timer.cancel();
            // Clearing the field makes a second call skip the cancel.
            timer = null;
        }
    }

}
