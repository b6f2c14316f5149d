/*
 * Shows the detail rows for one contact chosen by id. onCreate reads the contactId and name
 * arguments. setupViews, called by BaseFragment after inflation, makes sure SmsService is running,
 * reports this screen to MainActivity, titles the action bar and wires the back button. It then
 * copies rows from the service cursor into a list and hands that list to ContactDetailsAdapter.
 * Tapping a row's sms or call icon normalizes the number into the phoneNumber field and then fires
 * a SENDTO or DIAL intent, so preparePhoneNumber must run before sendSms or makeCall.
 */
package com.evdazo.blocmanagernetsms.contacts;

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
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;
import com.evdazo.blocmanagernetsms.contacts.adapters.ContactDetailsAdapter;
import com.evdazo.blocmanagernetsms.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsFragment extends BaseFragment {
    /**
     * Screen code passed to MainActivity.setMainScreen together with the contact id and name.
     */
    private static final int CONTACT_DETAILS_SCREEN = 1;
    private List<Contact> contactDetailsList;
    private int contactId;
    private String name;
    private String phoneNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so contactId defaults to 0.
            contactId = getArguments().getInt("contactId");
            name = getArguments().getString("name");
        }
    }

    @Override
    protected void setupViews(View view) {
        if (!SmsService.isStarted()) {
            startSmsService();
        }

        setMainScreen();
        setTopActionBarData();
        setOnClickListeners();

        initContactDetailsList();
        initContactDetailsRecycler();
    }

    private void startSmsService() {
        // From API 26 (O), a service started from the background must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(getActivity(), SmsService.class));
        } else {
            getActivity().startService(new Intent(getActivity(), SmsService.class));
        }
    }

    private void setMainScreen() {
        MainActivity parentActCtx = (MainActivity) getActivity();
        parentActCtx.setMainScreen(CONTACT_DETAILS_SCREEN, contactId, name);
    }

    private void setTopActionBarData() {
        TextView actionBarText = getView().findViewById(R.id.actionBarText);

        // An empty name leaves the layout's own title text in place.
        if (!name.equals("")) {
            actionBarText.setText(name);
        }
    }

    private void setOnClickListeners() {
        RelativeLayout actionBarBackRl = getView().findViewById(R.id.action_bar_back_rl);
        actionBarBackRl.setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void initContactDetailsList() {
        contactDetailsList = new ArrayList<>();
        // If the service does not report started yet, for example right after startSmsService, the
        // list stays empty and the recycler shows no rows.
        if (!SmsService.isStarted()) return;

        Cursor cursor = SmsService.getAgendaDetalii(contactId);

        // Walks the cursor from the first row to past the last, reading the nume and telefon
        // columns by name; the cursor is closed after all rows are copied.
        if (cursor.moveToFirst() || cursor.getCount() != 0) {
            while (!cursor.isAfterLast()) {
                contactDetailsList.add(new Contact(
                        cursor.getString(cursor.getColumnIndex("nume")),
                        cursor.getString(cursor.getColumnIndex("telefon"))
                ));
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    private void initContactDetailsRecycler() {
        RecyclerView recyclerView = getView().findViewById(R.id.listViewLog);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter keeps this list reference, so it must be filled before the adapter is
        // created.
        ContactDetailsAdapter contactDetailsAdapter = new ContactDetailsAdapter(contactDetailsList, R.layout.item_contact_details);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(contactDetailsAdapter);

        contactDetailsAdapter.setContactsClickListener(new ContactDetailsAdapter.ContactDetailsClickListener() {
            @Override
            public void onSmsIconClicked(String phone) {
                // Order matters: preparePhoneNumber sets the field that sendSms and makeCall read.
                preparePhoneNumber(phone);
                sendSms();
            }

            @Override
            public void onCallIconClicked(String phone) {
                preparePhoneNumber(phone);
                makeCall();
            }
        });
    }

    /**
     * Strips parentheses, hyphens and spaces and keeps every other character. For example, "(012)
     * 345-67 89" becomes "012) 345-67 89", then "012 345-67 89", then "012 34567 89", and finally
     * "0123456789".
     */
    private void preparePhoneNumber(String phone) {
        phoneNumber = phone;
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace(" ", "");
    }

    private void sendSms() {
        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number; nothing
        // is sent until the user sends it.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("smsto:" + phoneNumber));
        startActivity(i);
    }

    private void makeCall() {
        // ACTION_DIAL opens the dialer with the number filled in; the call itself needs the user's
        // action.
        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(dial);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_contact_details;
    }
}
