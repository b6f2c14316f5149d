/*
 * Checks that when the server lists no association, the contacts tab shows a toast and an empty
 * list, and that an agenda update fills the list once the server lists associations and new
 * apartments. Both data files are read first and written back in finally, so later tests in the
 * same JVM see the original data even if an assertion fails.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsRefreshTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void aPhoneWithNoAssociationIsToldSoAndTheListFollowsTheServer() throws Exception {
        Path associations = StubServer.DATA.resolve("associations.tsv");
        Path apartments = StubServer.DATA.resolve("apartments.tsv");
        List<String> associationRows = Files.readAllLines(associations);
        List<String> apartmentRows = Files.readAllLines(apartments);
        try {
            // Both files are rewritten with no rows, so the server reports no association for this
            // phone.
            StubServer.write("associations.tsv");
            StubServer.write("apartments.tsv");
            driver.startApp();
            assertTrue(driver.waitFor(() -> SmsService.getLastUpdatedAgenda() != 0, 20000));

            driver.selectTab(2);
            assertEquals("Deocamdată nu aţi ataşat acest telefon la nici o asociaţie", String.valueOf(ShadowToast.getTextOfLatestToast()));
            RecyclerView list = driver.page(2).getView().findViewById(R.id.listViewLog);
            assertEquals(0, list.getAdapter().getItemCount());

            // The associations come back while the apartments are replaced by two rows, apartments
            // 1 and 3, so the refreshed list must differ from the original three.
            Files.write(associations, associationRows);
            StubServer.write("apartments.tsv", "1\t101\t1\t1\tPopescu Ion", "1\t103\t3\t3\tMarin Dan");
            // Forces a reload rather than waiting for the service's own schedule. The list is then
            // polled for up to 15 seconds.
            SmsService.updateAgenda();
            assertTrue(driver.waitFor(() -> AppDriver.rows(list, R.id.list_item_ap).equals(Arrays.asList("Ap. 1 Popescu Ion", "Ap. 3 Marin Dan")), 15000));
        } finally {
            Files.write(associations, associationRows);
            Files.write(apartments, apartmentRows);
        }
    }
}
