/*
 * Checks the history tab against a single association. At first the tab is empty and shows a
 * toast. After two messages to apartment 2 are sent and delivered, it shows one row for the
 * apartment with its latest message and the current year, and the details screen lists both
 * messages newest first with their received status. The association file is cut to one row before
 * each test and written back after it, because all tests share the stub server's data files.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.history.HistoryDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final AppDriver driver = new AppDriver();
    /**
     * The stub server's association list, which this class changes and restores after each test.
     */
    private final Path associations = StubServer.DATA.resolve("associations.tsv");
    private List<String> associationRows;

    /** The server lists one association only: the one the messages below go to. */
    @Before
    public void oneAssociation() throws IOException {
        associationRows = Files.readAllLines(associations);
        // Only the row at index 1 is kept.
        StubServer.write("associations.tsv", associationRows.get(1));
    }

    @After
    public void allAssociations() throws IOException {
        Files.write(associations, associationRows);
    }

    @Test
    public void theHistoryTabShowsARowAnApartmentAndItsMessagesInDetail() throws Exception {
        // There are no messages at the start, so the history tab has nothing to show.
        StubServer.write("messages.tsv");
        MainActivity activity = driver.startApp();
        driver.selectTab(1);
        assertEquals("Deocamdată nu aţi trimis nici un mesaj SMS", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // Two messages go to the same apartment and resident. The phone number is written with
        // spaces, a dash and a split prefix.
        StubServer.append("messages.tsv",
                "501\t1\t102\t2\t2\tIonescu Maria\tPrima plata a fost inregistrata.\t+4 0744-555 666",
                "502\t1\t102\t2\t2\tIonescu Maria\tA doua plata a fost inregistrata.\t+4 0744-555 666");
        // One call per message: each waits for the next text handed to SmsManager and fires its
        // sent and delivered intents.
        driver.sendAndDeliver();
        driver.sendAndDeliver();
        RecyclerView rows = driver.page(1).getView().findViewById(R.id.historyListRv);
        // The tab groups messages by apartment, so there is one row, holding the later message.
        assertTrue(driver.waitFor(() -> AppDriver.rows(rows, R.id.list_item_mesaj).equals(Collections.singletonList("A doua plata a fost inregistrata.")), 8000));
        // The name column of the history row shows the apartment number.
        assertEquals("2", AppDriver.rows(rows, R.id.list_item_nume).get(0));
        // The date shows a one- or two-digit day, a three-letter lowercase month and the current
        // year, then hours and minutes.
        assertTrue(AppDriver.rows(rows, R.id.list_item_data).get(0).matches("\\d{1,2} [a-z]{3} " + Year.now() + " \\d\\d:\\d\\d"));
        // Once the messages are logged, the log's association list holds only the association they
        // went to.
        assertTrue(driver.waitFor(() -> SmsService.getLogAsocCount() == 1, 8000));
        assertEquals("Asocia\u021bia de proprietari Bloc A1", SmsService.getLogAsoc(0).sNume);

        // The list refreshes every 3 seconds; each refresh must close the cursor it reads.
        int openBefore = ShadowCloseGuard.getErrors().size();
        driver.idle(7000);
        assertEquals(openBefore, ShadowCloseGuard.getErrors().size());

        rows.getChildAt(0).performClick();
        driver.idle(300);
        HistoryDetailsFragment details = (HistoryDetailsFragment) driver.screen();
        assertEquals("2", ((TextView) details.getView().findViewById(R.id.actionBarText)).getText().toString());
        RecyclerView messages = details.getView().findViewById(R.id.listViewLog);
        // Newest first, each marked received after its delivery report.
        assertEquals(Arrays.asList("A doua plata a fost inregistrata.", "Prima plata a fost inregistrata."), AppDriver.rows(messages, R.id.list_item_mesaj));
        assertEquals(Arrays.asList("recep\u021bionat", "recep\u021bionat"), AppDriver.rows(messages, R.id.item_status));
        assertEquals("Ionescu Maria", AppDriver.rows(messages, R.id.list_item_nume).get(0));
        // The shown number drops the "+4 " prefix. The dial intent below keeps the prefix and
        // drops the spaces and the dash, giving +40744555666.
        assertEquals("0744-555 666", AppDriver.rows(messages, R.id.list_item_telefon).get(0));
        View row = messages.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.list_item_data)).getText().toString().contains(Year.now().toString()));

        row.findViewById(R.id.suna).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+40744555666", call.getDataString());
    }
}
