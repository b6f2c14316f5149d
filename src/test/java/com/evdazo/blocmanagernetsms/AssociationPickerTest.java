/*
 * Checks the association picker opened from the action bar. Once the stub server's data has
 * loaded, the contacts tab starts on all associations. Choosing one association narrows both the
 * title and the list to it, and choosing the first entry brings back every apartment.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AssociationPickerTest {
    private final AppDriver driver = new AppDriver();

    private AlertDialog openPicker(MainActivity activity) {
        // Clicking the action bar's layout opens the picker, and the latest shown dialog is taken
        // to be the picker.
        activity.findViewById(R.id.topActionBarRl).performClick();
        driver.idle(200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void choosingAnAssociationFiltersTheContactsAndAllShowsThemAll() throws Exception {
        MainActivity activity = driver.startApp();
        // A nonzero update time means SmsService has loaded the agenda from the stub server.
        assertTrue(driver.waitFor(() -> SmsService.getLastUpdatedAgenda() != 0, 20000));
        driver.selectTab(2);
        TextView title = activity.findViewById(R.id.actionBarTitleTv);
        RecyclerView list = driver.page(2).getView().findViewById(R.id.listViewLog);
        assertEquals("Toate asocia\u0163iile", title.getText().toString());

        AlertDialog picker = openPicker(activity);
        // There are three entries: the all-associations entry at 0, then the two associations the
        // server lists.
        assertEquals(3, picker.getListView().getCount());
        assertEquals("Asociația de proprietari Bloc C3", picker.getListView().getItemAtPosition(2));
        shadowOf(picker).clickOnItem(2);
        driver.idle(300);
        assertEquals("Asociația de proprietari Bloc C3", title.getText().toString());
        // Only apartment 5 belongs to that association, so the list keeps just that row.
        assertEquals(Collections.singletonList("Ap. 5 Georgescu Ana"), AppDriver.rows(list, R.id.list_item_ap));

        shadowOf(openPicker(activity)).clickOnItem(0);
        driver.idle(300);
        assertEquals("Toate asocia\u0163iile", title.getText().toString());
        // Choosing entry 0 restores the three rows shown before filtering.
        assertEquals(Arrays.asList("Ap. 1 Popescu Ion", "Ap. 2 Ionescu Maria", "Ap. 5 Georgescu Ana"), AppDriver.rows(list, R.id.list_item_ap));
    }
}
