/*
 * Lists contact summaries read from SmsService and keeps them current while the screen is visible.
 * setupViews makes sure the service runs, asks it to update its agenda, loads the summary cursor
 * into contactList and binds that list to ContactsAdapter. Tapping a row navigates to the details
 * screen through NavigationController. From onResume, a timer polls every five seconds on the UI
 * thread; when the service is started and active, it reloads the data and pushes a new list to the
 * adapter if the data differs. onPause cancels this timer and the optional menu timer, which
 * refreshes the parent MainFragment's title.
 */
package com.evdazo.blocmanagernetsms.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.MainFragment;
import com.evdazo.blocmanagernetsms.NavigationController;
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;
import com.evdazo.blocmanagernetsms.contacts.adapters.ContactsAdapter;
import com.evdazo.blocmanagernetsms.models.ContactSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactsFragment extends BaseFragment {
    /**
     * Delay and period of both timers, in milliseconds.
     */
    private static final int FIVE_SECONDS = 5000;

    NavigationController navController;
    private List<ContactSummary> contactList;
    /**
     * Holds the list last pushed to the adapter by a poll. It starts empty, so the first poll that
     * finds any contacts pushes a list.
     */
    private List<ContactSummary> latestContactList;
    ContactsAdapter contactsAdapter;
    private Timer timer;
    private Timer menuTimer;

    @Override
    protected void setupViews(View view) {
        if (!SmsService.isStarted()) {
            startSmsService();
        }

        attachNavigationController();

        // Asks the service to refresh its agenda before the first read below.
        SmsService.updateAgenda();
        initContactsList();
        initContactsRecycler();
        // Must exist before onResume starts the poll timer, since isUpdatingContactListRequired
        // calls equals on it.
        latestContactList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume creates a new poll timer, paired with unregisterTimer in onPause.
        attachServiceListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both timers while paused so that no task calls getActivity from the background
        // thread.
        unregisterTimer();
        unregisterMenuTimer();
    }

    private void startSmsService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(getActivity(), SmsService.class));
        } else {
            getActivity().startService(new Intent(getActivity(), SmsService.class));
        }
    }

    private void attachNavigationController() {
        navController = NavigationController.getInstance();
    }

    public void updateActionBar() {
        // getParentFragment is null when this fragment is not nested, and then nothing is updated.
        MainFragment fragment = (MainFragment) this.getParentFragment();
        if (fragment != null) {
            fragment.updateTitle();
        }
    }

    public void initContactsList() {
        // Each call replaces contactList with a new list, so the adapter keeps the list it was
        // given until updateContactList or updateLatestContactList swaps it.
        contactList = new ArrayList<>();
        contactList = loadDataFromServiceIntoList(contactList);
    }

    /**
     * Appends one ContactSummary per cursor row, built from the _id and ap_nume columns, to the
     * given list and returns that list. A null cursor returns the list unchanged.
     */
    private List<ContactSummary> loadDataFromServiceIntoList(List<ContactSummary> contactList) {
        Cursor cursor = SmsService.getAgendaSumar();

        if (cursor == null) {
            return contactList;
        }

        if (cursor.moveToFirst() || cursor.getCount() != 0) {
            while (!cursor.isAfterLast()) {
                contactList.add(new ContactSummary(
                                cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("ap_nume"))
                        )
                );
                cursor.moveToNext();
            }
        }
        cursor.close();
        return contactList;
    }

    public void updateContactList() {
        // Points the adapter at the current contactList and redraws all rows.
        contactsAdapter.setContactsList(contactList);
    }

    private void updateLatestContactList() {
        contactsAdapter.setContactsList(latestContactList);
    }

    private void initContactsRecycler() {
        RecyclerView recyclerView = getView().findViewById(R.id.listViewLog);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        contactsAdapter = new ContactsAdapter(contactList, R.layout.item_contact);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(contactsAdapter);

        // A row tap navigates to the details screen for that row's id and name.
        contactsAdapter.setContactsClickListener((contactId, name) -> navController.navigateToContactDetails(contactId, name));
    }

    public void checkIfContactsIsEmpty() {
        int count = SmsService.getAgendaAsocCount();

        // Shows a long toast when getAgendaAsocCount returns 0.
        if (count == 0) {
            Toast.makeText(getActivity(), "Deocamdată nu aţi ataşat acest telefon la nici o asociaţie", Toast.LENGTH_LONG).show();
        }
    }

    public void attachServiceListener() {
        timer = new Timer();

        // scheduleAtFixedRate runs the task on the Timer's own background thread, first after five
        // seconds and then every five seconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkServiceStatus();
            }
        }, FIVE_SECONDS, FIVE_SECONDS);
    }

    /**
     * Started only when a caller invokes this method; onPause cancels it through
     * unregisterMenuTimer.
     */
    public void attachMenuChangeListener() {
        menuTimer = new Timer();

        menuTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkMenuServiceStatus();
            }
        }, FIVE_SECONDS, FIVE_SECONDS);
    }

    private void checkMenuServiceStatus() {
        // View updates must run on the main thread, so the check and the title refresh are posted
        // there.
        getActivity().runOnUiThread(() -> {
            if (SmsService.isStarted() && SmsService.getActiv()) {
                updateActionBar();
            }
        });
    }

    private void checkServiceStatus() {
        getActivity().runOnUiThread(() -> {
            // Refreshes only when the service is started and getActiv returns true.
            if (SmsService.isStarted() && SmsService.getActiv()) {
                updateUI();
            }
        });
    }

    private void updateUI() {
        updateData();
    }

    private void updateData() {
        // Reloads contactList from the service on every poll; the adapter changes only when this
        // differs from latestContactList.
        initContactsList();
        if (isUpdatingContactListRequired()) {
            latestContactList = new ArrayList<>();
            // Reads the cursor a second time into a fresh list instead of reusing contactList.
            latestContactList = loadDataFromServiceIntoList(latestContactList);
            updateLatestContactList();
        }
    }

    private boolean isUpdatingContactListRequired() {
        // List.equals compares sizes and then elements pairwise in order using their equals.
        return contactList != null && !latestContactList.equals(contactList);
    }

    public void unregisterTimer() {
        if (timer != null) {
            // Setting the field to null after cancel makes later calls no-ops.
            timer.cancel();
            timer = null;
        }
    }

    public void unregisterMenuTimer() {
        if (menuTimer != null) {
            menuTimer.cancel();
            menuTimer = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_contacts;
    }
}
