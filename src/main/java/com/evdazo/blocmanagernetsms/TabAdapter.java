package com.evdazo.blocmanagernetsms;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evdazo.blocmanagernetsms.contacts.ContactsFragment;
import com.evdazo.blocmanagernetsms.history.HistoryFragment;
import com.evdazo.blocmanagernetsms.home.HomeFragment;
import com.evdazo.blocmanagernetsms.settings.SettingsFragment;

/**
 * The four pages of MainFragment in tab order: home 0, history 1, contacts 2, settings 3.
 * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>", which MainFragment
 * looks them up by.
 */
public class TabAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 4;

    public TabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new HistoryFragment();
            case 2:
                return new ContactsFragment();
            case 3:
                return new SettingsFragment();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
