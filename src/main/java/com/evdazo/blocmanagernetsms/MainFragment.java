/*
 * MainFragment hosts a four-page ViewPager (home, history, contacts, settings) kept in step with a
 * TabLayout, plus a custom action bar and a status line that reports SmsService progress and
 * errors. The status line is refreshed in three ways: once in setupViews, by a broadcast carrying
 * "isServiceStarted", and by a timer that polls the service every three seconds while the fragment
 * is resumed. onResume registers the receiver, tab listener and timer, and onPause removes all
 * three, so those calls must stay paired. When a page is selected, the page's own fragment is
 * found by its pager tag and told to refresh its action bar and empty state.
 */
package com.evdazo.blocmanagernetsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evdazo.blocmanagernetsms.base.BaseFragment;
import com.evdazo.blocmanagernetsms.contacts.ContactsFragment;
import com.evdazo.blocmanagernetsms.dialogs.DialogAsocAgenda;
import com.evdazo.blocmanagernetsms.history.HistoryFragment;
import com.evdazo.blocmanagernetsms.home.HomeFragment;
import com.evdazo.blocmanagernetsms.models.AsocInfo;
import com.evdazo.blocmanagernetsms.settings.SettingsFragment;

import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends BaseFragment {

    private static final int HOME_SCREEN = 0;
    private static final int THREE_SECONDS = 3000;
    private static final int HOME_TAB = 0;
    private static final int HISTORY_TAB = 1;
    private static final int CONTACTS_TAB = 2;
    private static final int SETTINGS_TAB = 3;

    TextView textStatusBar;

    /**
     * Last message total shown in the status line; updateUI compares against it, and against
     * iMesajeTrimise, to rewrite the text only when a count changes.
     */
    int iMesajeTotal;
    int iMesajeTrimise;
    /**
     * Last error code shown; starts at -1 so the first updateUI call always applies the service's
     * current error, even when that is 0.
     */
    int iPrecError;

    TabLayout tabLayout;
    ViewPager viewPager;
    RelativeLayout actionBarLayout;
    ImageView actionBarIcon;
    TextView actionbarTitle;
    TabAdapter tabAdapter;
    NavigationController navController;

    /**
     * Index of the current tab; saved under "selectedTab" and restored in onCreate so the same tab
     * is selected again after recreation.
     */
    private int selectedTab = 0;
    private Timer timer;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state selectedTab stays 0, the home tab.
        getSelectedTab(savedInstanceState);
    }

    @Override
    protected void setupViews(View view) {
        // Views must be looked up first, because every later step here and in updateUI uses them.
        initUiElements();
        initDefaultVariables();
        setMainScreen();
        initPageViewer();
        // Shows current service state right away instead of waiting up to three seconds for the
        // first timer tick.
        if (SmsService.isStarted() && SmsService.getActiv())
            updateUI();
    }

    private void setMainScreen() {
        MainActivity activity = (MainActivity) getActivity();
        // Passes the home-screen constant, zero and an empty string to the host activity; this
        // cast requires the host to be a MainActivity.
        activity.setMainScreen(HOME_SCREEN, 0, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        attachListeners();
        attachServiceListener();
    }

    private void attachServiceListener() {
        // A new Timer is created on every resume; onPause cancels and clears it, so only one
        // polling thread runs at a time.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkServiceStatus();
            }
        }, THREE_SECONDS, THREE_SECONDS);
    }

    private void checkServiceStatus() {
        // TimerTask runs on the timer's background thread, so view updates are posted to the UI
        // thread.
        getActivity().runOnUiThread(() -> {
            if (SmsService.isStarted() && SmsService.getActiv())
                updateUI();
        });
    }

    private void initDefaultVariables() {
        iMesajeTotal = 0;
        iMesajeTrimise = 0;
        iPrecError = -1;
    }

    TabLayout.OnTabSelectedListener tabLayoutListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Moves the pager to the tapped tab, then records that index as selectedTab for
            // saving.
            viewPager.setCurrentItem(tab.getPosition());
            switch (tab.getPosition()) {
                case HOME_TAB:
                    selectedTab = HOME_TAB;
                    break;
                case CONTACTS_TAB:
                    selectedTab = CONTACTS_TAB;
                    break;
                case HISTORY_TAB:
                    selectedTab = HISTORY_TAB;
                    break;
                case SETTINGS_TAB:
                    selectedTab = SETTINGS_TAB;
                    break;
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here keeps attachListeners in onResume from adding a second copy.
        tabLayout.removeOnTabSelectedListener(tabLayoutListener);
        getActivity().unregisterReceiver(broadcastReceiver);
        unregisterTimer();
    }

    private void unregisterTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    private void getSelectedTab(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the index written by onSaveInstanceState under the same key.
            selectedTab = savedInstanceState.getInt("selectedTab");
        }
    }

    private void attachListeners() {
        // Selects the saved tab before adding the listener, so this selection is not passed to the
        // listener.
        tabLayout.getTabAt(selectedTab).select();
        tabLayout.addOnTabSelectedListener(tabLayoutListener);
    }

    private void initUiElements() {
        textStatusBar = getView().findViewById(R.id.textStatusBar);
        actionBarIcon = getView().findViewById(R.id.mainAppIconIv);
        actionbarTitle = getView().findViewById(R.id.actionBarTitleTv);
        actionBarLayout = getView().findViewById(R.id.topActionBarRl);
        tabLayout = getView().findViewById(R.id.tablayout);
        viewPager = getView().findViewById(R.id.viewPager);
    }

    private void initPageViewer() {
        tabAdapter = new TabAdapter(getChildFragmentManager());
        viewPager.setAdapter(tabAdapter);
        // Swiping the pager selects the matching tab, keeping tabs and pages in step both ways,
        // and then refreshes the page's action bar.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
                setupSpecialActionBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setupSpecialActionBar(int position) {
        // Builds the tag from the pager's view id and the current index to find the live page
        // fragment; if the page is not yet created the lookup yields null and nothing is
        // refreshed.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
        if (fragment != null) {
            switch (position) {
                case HOME_TAB:
                    // Each cast depends on the page order matching the tab constants, for example
                    // index 2 must hold a ContactsFragment.
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    homeFragment.updateActionBar();
                    break;
                case CONTACTS_TAB:
                    ContactsFragment contactsFragment = (ContactsFragment) fragment;
                    contactsFragment.updateActionBar();
                    contactsFragment.attachMenuChangeListener();
                    contactsFragment.checkIfContactsIsEmpty();
                    break;
                case HISTORY_TAB:
                    HistoryFragment historyFragment = (HistoryFragment) fragment;
                    historyFragment.updateActionBar();
                    historyFragment.checkIfHistoryIsEmpty();
                    // Leaving for history or settings stops the contacts page's menu timer, which
                    // attachMenuChangeListener started when contacts was shown.
                    removeMenuChangeListener("history");
                    break;
                case SETTINGS_TAB:
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    settingsFragment.updateActionBar();
                    removeMenuChangeListener("settings");
                    break;
            }
        }
    }

    private void removeMenuChangeListener(String fragmentName) {
        Fragment fragment;
        // Both branches reach the contacts page: on history (index 1) the next index is 2, and on
        // settings (index 3) the previous index is 2.
        if (fragmentName.equals("history")) {
            fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + (viewPager.getCurrentItem() + 1));
        } else {
            fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + (viewPager.getCurrentItem() - 1));
        }
        if (fragment != null) {
            ContactsFragment contactsFragment = (ContactsFragment) fragment;
            contactsFragment.unregisterMenuTimer();
        }
    }

    public void setStatusBarText(String text) {
        textStatusBar.setText(text);
    }

    public void setTextStatusBarColor(int color) {
        textStatusBar.setTextColor(color);
    }

    /**
     * Reads error and message counts from SmsService and updates the status line only where values
     * differ from those last shown.
     */
    private void updateUI() {
        int mesajeTotal = SmsService.getMesajeTotal();
        int mesajeTrimise = SmsService.getMesajeTrimise();
        int error = SmsService.getError();

        if (error != iPrecError) {
            // Any nonzero code turns the text red; codes 1 to 4 have their own message, while any
            // other nonzero code keeps the previous text.
            if (error != 0) {
                setTextStatusBarColor(Color.RED);
            } else {
                setTextStatusBarColor(Color.WHITE);
                setStatusBarText("Gata pentru trimis mesaje SMS...");
            }
            if (error == 1) {
                setStatusBarText("Eroare: aplicația trebuie instalată pe un dispozitiv care are și funcție de telefon.");
            } else if (error == 2) {
                setStatusBarText("Eroare la conexiunea cu serverul. Vă rugăm să verificați dacă aveți conexiune de internet.");
            } else if (error == 3) {
                setStatusBarText("Eroare: vă rugăm să verificați dacă aveți semnal la telefon.");
            } else if (error == 4) {
                setStatusBarText("Eroare: telefonul nu poate trimite mesaje SMS. Vă rugăm să verificaţi problema la operatorul de telefonie.");
            }
            iPrecError = error;
        }

        // This block runs after the error block, so when counts changed its text replaces any
        // error text set just above.
        if ((mesajeTotal != iMesajeTotal) || (mesajeTrimise != iMesajeTrimise)) {
            if ((mesajeTotal == 0) || (mesajeTotal == mesajeTrimise)) {
                setStatusBarText("Gata pentru trimis mesaje SMS...");
            } else if (mesajeTotal != mesajeTrimise) {
                // Shows the next message to send, for example 2 of 5 sent gives "Trimit mesajul 3
                // din 5...".
                setStatusBarText("Trimit mesajul " + (mesajeTrimise + 1) + " din " + mesajeTotal + "...");
            }
            iMesajeTotal = mesajeTotal;
            iMesajeTrimise = mesajeTrimise;
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        // Listens for the app's own action string; the receiver stays registered only from
        // onResume to onPause.
        filter.addAction("com.evdazo.blocmanagernetsms");
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Refreshes only when the broadcast's extras report that the service has started.
            if (bundle.getBoolean("isServiceStarted")) {
                updateUI();
            }
        }
    };

    public void updateTitle() {
        // With several associations, or before the service has started, the bar shows the chosen
        // association and opens a picker when tapped; otherwise it shows the app icon and name and
        // ignores taps.
        if (hasMultipleAssociations()) {
            setActionBarClickListener();
            loadSpecialBar();
        } else {
            removeActionBarClickListener();
            loadNormalBar();
        }
    }

    private boolean hasMultipleAssociations() {
        return !SmsService.isStarted() || SmsService.getAgendaAsocCount() > 1;
    }

    private void setActionBarClickListener() {
        if (actionBarLayout != null) {
            actionBarLayout.setOnClickListener(view -> {
                DialogAsocAgenda dialog = new DialogAsocAgenda();
                // The dialog position is shifted down by one before indexing the agenda list, so
                // position 1 selects entry 0.
                dialog.setDialogAsocAgendaListener(position -> performClickActions(position));
                dialog.show(getActivity().getSupportFragmentManager(), "tag_agenda");
            });
        }
    }

    private void performClickActions(int position) {
        SmsService.setIdAsocAgenda(SmsService.getAgendaAsoc(position - 1).iIdAsoc);
        // Rebuilds the bar so the title shows the newly chosen association.
        updateTitle();
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
        // The contacts page must reload its list for the newly chosen association.
        if (fragment != null && viewPager.getCurrentItem() == CONTACTS_TAB) {
            ContactsFragment contactsFragment = (ContactsFragment) fragment;
            contactsFragment.initContactsList();
            contactsFragment.updateContactList();
        }
    }

    public void removeActionBarClickListener() {
        actionBarLayout.setOnClickListener(null);
    }

    private void loadSpecialBar() {
        String title = getTitleName();
        actionBarIcon.setImageResource(R.drawable.lines);
        actionbarTitle.setText(title);
        actionBarLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.action_bar_back));
    }

    public void loadNormalBar() {
        actionBarIcon.setImageResource(R.drawable.ic_launcher);
        actionbarTitle.setText(R.string.app_name);
        actionBarLayout.setBackground(ContextCompat.getDrawable(getContext(), R.color.colorPrimary));
    }

    /**
     * Searches the agenda list for the entry whose id equals the selected id and returns its name.
     */
    private String getTitleName() {
        String named = "";
        int idAsoc = SmsService.getIdAsocAgenda();
        for (int i = 0; i < SmsService.getAgendaAsocCount(); i++) {
            AsocInfo asocInfo = SmsService.getAgendaAsoc(i);
            if (asocInfo.iIdAsoc == idAsoc) {
                named = asocInfo.sNume;
                break;
            }
        }
        // If no entry matches, or the matching name is empty, the selection is reset to 0 and the
        // all-associations label is shown.
        if (named.length() == 0) {
            SmsService.setIdAsocAgenda(0);
            named = "Toate asocia\u0163iile";
        }
        return named;
    }

}
