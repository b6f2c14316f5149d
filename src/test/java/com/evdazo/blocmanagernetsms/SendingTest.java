/*
 * Runs a two-message batch end to end. After a leave-and-return lifecycle cycle, two rows are
 * appended to an emptied messages.tsv, and each recorded SMS is answered with RESULT_OK in turn.
 * The test checks number cleanup, splitting of a long text, the counters, progress bar and status
 * text, the History status, the closing toast and the server's sent reports. It ends by checking
 * that a later batch restarts the counters. Its status and reported helpers are also used by
 * RetryTest.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    static final String LONG = "Va anuntam ca in perioada 10-12 martie se vor efectua lucrari la coloana de apa rece din scara B. "
            + "Va rugam sa lasati accesul liber in subsol si sa verificati robinetele din apartament. Multumim pentru intelegere.";
    private final AppDriver driver = new AppDriver();

    /** The status of a sent message, read as the History details screen reads it. */
    static String status(String mesaj) {
        try (Cursor log = SmsService.getLog()) {
            while (log.moveToNext()) {
                try (Cursor details = SmsService.getLogDetalii(log.getLong(log.getColumnIndex("_id")))) {
                    while (details.moveToNext()) {
                        if (details.getString(details.getColumnIndex("mesaj")).equals(mesaj)) {
                            return details.getString(details.getColumnIndex("status_str"));
                        }
                    }
                }
            }
        }
        // Null when no detail row holds exactly this text; with duplicate texts, the first row
        // found wins.
        return null;
    }

    static boolean reported(String id, String delivered) {
        try {
            // Matches a whole line of reports.tsv as the server writes it: the id, then 0 for sent
            // or 1 for delivered, then the phone id read at the time of each call.
            return StubServer.reports().contains(id + "\t" + delivered + "\t" + SmsService.getIMEI());
        } catch (Exception e) {
            // Rethrown unchecked so callers, including the waitFor lambdas, need not handle
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aQueuedBatchIsSentReportedAndCounted() throws Exception {
        StubServer.write("messages.tsv");
        MainActivity activity = driver.startApp();
        // The person leaves the app and comes back before the batch arrives.
        driver.controller.pause().stop().restart().start().resume();
        // Columns follow the server's message order: id, id_asoc, id_ap, pos, ap, nume, mesaj,
        // telefon_int.
        StubServer.append("messages.tsv",
                "201\t1\t101\t1\t1\tPopescu Ion\tConvocare la adunare.\t(0721) 123-456",
                "202\t1\t102\t2\t2\tIonescu Maria\t" + LONG + "\t+4 0744-555 666");

        TextMultipartParams first = driver.waitForSms(20000);
        // Brackets, dashes and spaces are dropped, so "(0721) 123-456" becomes "0721123456";
        // below, "+4 0744-555 666" keeps its plus as "+40744555666".
        assertEquals("0721123456", first.getDestinationAddress());
        assertEquals(Collections.singletonList("Convocare la adunare."), first.getParts());
        assertEquals(2, SmsService.getMesajeTotal());
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Trimit mesajul 1 din 2..."), 5000));

        AppDriver.fire(first.getSentIntents(), Activity.RESULT_OK);
        driver.idle(100);
        assertEquals(1, SmsService.getMesajeTrimise());
        assertEquals("trimis", status("Convocare la adunare."));
        assertTrue(driver.waitFor(() -> reported("201", "0"), 10000));
        ProgressBar progress = activity.findViewById(R.id.progressBarSMS);
        assertTrue(driver.waitFor(() -> progress.getMax() == 2 && progress.getProgress() == 1, 3000));
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Trimit mesajul 2 din 2..."), 5000));

        TextMultipartParams second = driver.waitForSms(10000);
        assertEquals("+40744555666", second.getDestinationAddress());
        // LONG is longer than one 160-character SMS, so it is split, and joining the parts gives
        // it back unchanged.
        assertTrue(second.getParts().size() > 1);
        assertEquals(LONG, String.join("", second.getParts()));
        AppDriver.fire(second.getSentIntents(), Activity.RESULT_OK);
        assertTrue(driver.waitFor(() -> "2 mesaje trimise cu succes".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        assertEquals(2, SmsService.getMesajeTrimise());
        assertEquals("trimis", status(LONG));
        assertTrue(driver.waitFor(() -> reported("202", "0"), 10000));
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Gata pentru trimis mesaje SMS..."), 5000));

        // A batch that comes once the last one is all sent is counted on its own.
        StubServer.append("messages.tsv", "203\t2\t201\t1\t5\tGeorgescu Ana\tSedinta amanata.\t0733 111 222");
        // Only this new row is handed out, since the server gives out each id once.
        driver.waitForSms(10000);
        assertEquals(1, SmsService.getMesajeTotal());
        assertEquals(0, SmsService.getMesajeTrimise());
        assertTrue(driver.waitFor(() -> driver.statusBar().equals("Trimit mesajul 1 din 1..."), 5000));
    }
}
