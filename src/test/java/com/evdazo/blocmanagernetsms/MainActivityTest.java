/*
 * Checks MainActivity's start with permissions granted and refused, the settings tab, and whether
 * a details screen survives recreation. Granted permissions lead to an SmsService start and the
 * four-tab main screen. Refused ones lead to no service and a dialog whose positive button asks
 * again with request code 1000. Every test uses launch rather than startApp, so no stub server
 * runs and SmsService is never created.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evdazo.blocmanagernetsms.contacts.ContactDetailsFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void grantedPermissionsStartTheServiceAndShowTheMainScreen() {
        MainActivity activity = driver.launch(true);

        // Robolectric only records the start request, and the recorded intent names SmsService.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SmsService.class.getName(), service.getComponent().getClassName());
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager's adapter count matches the four tabs.
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.textStatusBar));
    }

    @Test
    public void refusedPermissionsAskAgain() {
        MainActivity activity = driver.launch(false);

        assertEquals(null, shadowOf(activity).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissions_title), shadowOf(dialog).getTitle().toString());
        // Kept so the check below can show that the dialog's button makes a new request instead of
        // leaving the first one.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        // The new request uses 1000, the same code that AppDriver answers in launch.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void settingsTabShowsTheDeviceIdAndTheVersion() {
        driver.launch(true);
        driver.selectTab(3);

        Fragment settings = driver.page(3);
        TextView deviceId = settings.getView().findViewById(R.id.textViewSeria);
        TextView version = settings.getView().findViewById(R.id.version_tv);
        // The settings page shows the identifier that SmsService gives out, which is 15 characters
        // long.
        assertEquals(SmsService.getOrCreateDeviceId(), deviceId.getText().toString());
        assertEquals(15, deviceId.getText().length());
        assertEquals("Versiunea 8.0", version.getText().toString());
    }

    @Test
    public void aRecreatedActivityShowsTheDetailsScreenAgain() {
        driver.launch(true);
        // Navigates straight to the details of apartment id 7 without going through the contacts
        // list.
        NavigationController.getInstance().navigateToContactDetails(7, "Ap. 7 Pop");
        driver.idle(100);

        // Recreation rebuilds the activity as a configuration change would. The fragment manager
        // restores the details fragment, and its title must survive.
        driver.controller.recreate();
        driver.idle(100);

        Fragment shown = driver.controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentParentContainer);
        assertTrue(shown instanceof ContactDetailsFragment);
        TextView title = shown.getView().findViewById(R.id.actionBarText);
        assertEquals("Ap. 7 Pop", title.getText().toString());
    }
}
