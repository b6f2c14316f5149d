/*
 * Takes the app through registration. A fixed phone id is stored under "IMEI" in the "SMS"
 * preferences and listed in refused.tsv, so the server refuses it and the test expects error 2
 * with its status text. Then the list is emptied but the SIM is reported absent, and error 3 is
 * expected. With the SIM ready, the error must fall to 0 and the stored id must be kept. Last, the
 * service is removed and destroyed, and its worker thread must end.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String PHONE = "358240051111111";
    private final AppDriver driver = new AppDriver();

    @Test
    public void aPhoneIsReadyOnceTheServerAcceptsItAndItsSimIsReady() throws Exception {
        // commit() writes at once, so the id is in place before the app starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SMS", Context.MODE_PRIVATE).edit().putString("IMEI", PHONE).commit();
        StubServer.write("refused.tsv", PHONE);
        driver.startApp();

        assertTrue(driver.waitFor(() -> SmsService.getError() == 2, 10000));
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Eroare la conexiunea cu serverul. Vă rugăm să verificați dacă aveți conexiune de internet."), 5000));

        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Leaves only the header line, so the server no longer refuses this id.
        StubServer.write("refused.tsv");
        assertTrue(driver.waitFor(() -> SmsService.getError() == 3, 10000));
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Eroare: vă rugăm să verificați dacă aveți semnal la telefon."), 5000));

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(driver.waitFor(() -> SmsService.getError() == 0, 10000));
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Gata pentru trimis mesaje SMS..."), 5000));
        assertEquals(PHONE, SmsService.getIMEI());

        // Removing the app from the recent tasks stops the service; the system then destroys it.
        driver.service.onTaskRemoved(null);
        driver.service.onDestroy();
        // Each frame's text names its class and method, so this holds once no live thread runs
        // code in SmsService.thread.
        assertTrue(driver.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.toString(stack).contains("SmsService.thread")), 10000));
    }
}
