/*
 * Checks the daily update check against the server's version.tsv. A higher version shows the
 * update dialog, and accepting it must hand the downloaded APK, byte for byte, to the installer
 * and store today's date. After that, a second launch shows nothing. A version that is not higher
 * must show no dialog and store no date.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final AppDriver driver = new AppDriver();

    private AlertDialog updateDialog() {
        // Also null when the latest dialog was dismissed, so a closed one is not taken for a live
        // one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstallerOnceADay() throws Exception {
        StubServer.start();
        MainActivity activity = driver.launch(true);
        assertTrue(driver.waitFor(() -> updateDialog() != null, 10000));
        assertEquals(activity.getString(R.string.update_title), shadowOf(updateDialog()).getTitle().toString());

        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // Each call takes the next started activity off the queue, so other activities are skipped
        // until the view intent comes; the one-slot array lets the lambda keep it.
        assertTrue(driver.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = activity.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("app-update.apk")), apk.readAllBytes());
        }
        SharedPreferences preferences = activity.getSharedPreferences("E-Bloc SMS", Context.MODE_PRIVATE);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), preferences.getInt("last_checked_date_year", 0));
        // The month default is -1 because Calendar.MONTH counts from 0, so 0 would match January.
        assertEquals(today.get(Calendar.MONTH), preferences.getInt("last_checked_date_month", -1));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), preferences.getInt("last_checked_date_day", 0));

        // Clears the last dialog so that only one shown by the second launch could be found.
        ShadowAlertDialog.reset();
        driver.launch(true);
        driver.idle(3000);
        assertNull(updateDialog());
    }

    @Test
    public void aVersionThatIsNotHigherShowsNoDialog() throws Exception {
        // The data folder is shared by this JVM's tests, so version.tsv is restored in finally.
        Path version = StubServer.DATA.resolve("version.tsv");
        List<String> rows = Files.readAllLines(version);
        try {
            StubServer.start();
            StubServer.write("version.tsv", "8.0\tapp-update.apk");
            MainActivity activity = driver.launch(true);
            driver.idle(3000);
            assertNull(updateDialog());
            // No date is stored, so a not-higher answer does not count as the day's check.
            assertFalse(activity.getSharedPreferences("E-Bloc SMS", Context.MODE_PRIVATE).contains("last_checked_date_year"));
        } finally {
            Files.write(version, rows);
        }
    }
}
