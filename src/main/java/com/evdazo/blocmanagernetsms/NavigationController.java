/*
 * NavigationController is a lazily created single instance that swaps the activity's main
 * container between the tabbed main screen and the contact or history detail screens.
 * attachMainActivity must run before any navigate call, because replaceFragment uses the stored
 * activity's fragment manager. The detail screens get the id and name as arguments under
 * "contactId" or "historyId" and "name".
 */
package com.evdazo.blocmanagernetsms;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evdazo.blocmanagernetsms.contacts.ContactDetailsFragment;
import com.evdazo.blocmanagernetsms.history.HistoryDetailsFragment;

public class NavigationController {

    private MainActivity mainActivity;
    private static NavigationController instance;
    private MainFragment mainFragment;

    public static NavigationController getInstance() {
        if (instance == null) {
            instance = new NavigationController();
        }
        return instance;
    }

    void attachMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    void navigateToMainScreen() {
        // A fresh MainFragment is created on each call, and the latest one is kept in
        // mainFragment.
        mainFragment = new MainFragment();
        replaceFragment(mainFragment);
    }

    public void navigateToContactDetails(int iId, String sName) {
        Bundle bundle = new Bundle();
        bundle.putInt("contactId", iId);
        bundle.putString("name", sName);
        ContactDetailsFragment contactDetailsFragment = new ContactDetailsFragment();
        contactDetailsFragment.setArguments(bundle);
        replaceFragment(contactDetailsFragment);
    }

    public void navigateToHistoryDetails(int iId, String sName) {
        Bundle bundle = new Bundle();
        bundle.putInt("historyId", iId);
        bundle.putString("name", sName);
        HistoryDetailsFragment historyDetailsFragment = new HistoryDetailsFragment();
        historyDetailsFragment.setArguments(bundle);
        replaceFragment(historyDetailsFragment);
    }

    /**
     * Adds each swap to the back stack so Back returns to the previous screen;
     * commitAllowingStateLoss lets the swap go ahead even after the activity has saved its state.
     */
    private void replaceFragment(Fragment fragment) {
        mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentContainer, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
