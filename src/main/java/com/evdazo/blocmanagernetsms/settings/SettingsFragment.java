/*
 * Settings screen that, during view setup, fills in the device id from SmsService and this app's
 * version name from the package manager. It also lets the parent MainFragment reset its action
 * bar.
 */
package com.evdazo.blocmanagernetsms.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.evdazo.blocmanagernetsms.MainFragment;
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;

public class SettingsFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void setupViews(View view) {
        showPhoneIMEI();
        showVersionName();
    }

    private void showPhoneIMEI() {
        TextView textView = getView().findViewById(R.id.textViewSeria);
        textView.setText(SmsService.getOrCreateDeviceId());
    }

    /**
     * If the package lookup throws NameNotFoundException, the stack trace is printed and the text
     * view keeps its layout text.
     */
    private void showVersionName() {
        TextView textView = getView().findViewById(R.id.version_tv);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            textView.setText("Versiunea " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the parent to MainFragment; with no parent it does nothing, otherwise it restores the
     * normal bar and drops the action bar click listener.
     */
    public void updateActionBar() {
        MainFragment parentFragment = (MainFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.loadNormalBar();
            parentFragment.removeActionBarClickListener();
        }
    }
}
