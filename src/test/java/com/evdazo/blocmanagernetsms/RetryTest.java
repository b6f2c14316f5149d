/*
 * Checks that a failed send is retried. One row is appended to an emptied messages.tsv, the first
 * SMS gets a generic failure, and nothing may be counted or reported. The resend must go to the
 * cleaned-up number with the same text. Only its success counts the message, marks it "trimis" and
 * reports id 301 as sent.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void aFailedSendGoesToTheRetryQueueAndIsSentAgain() throws Exception {
        StubServer.write("messages.tsv");
        driver.startApp();
        StubServer.append("messages.tsv", "301\t1\t101\t1\t1\tPopescu Ion\tApa calda se opreste maine.\t0721 123 456");

        TextMultipartParams first = driver.waitForSms(20000);
        AppDriver.fire(first.getSentIntents(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        driver.idle(100);
        assertEquals(0, SmsService.getMesajeTrimise());
        assertFalse(SendingTest.reported("301", "0"));

        // The server hands each id out once, so this SMS can only be the app's own retry.
        TextMultipartParams again = driver.waitForSms(15000);
        assertEquals("0721123456", again.getDestinationAddress());
        assertEquals("Apa calda se opreste maine.", again.getParts().get(0));
        AppDriver.fire(again.getSentIntents(), Activity.RESULT_OK);
        driver.idle(100);
        assertEquals(1, SmsService.getMesajeTrimise());
        assertEquals("trimis", SendingTest.status("Apa calda se opreste maine."));
        assertTrue(driver.waitFor(() -> SendingTest.reported("301", "0"), 10000));
    }
}
