/*
 * Follows the contacts flow from start to finish against the stub server. The agenda loads two
 * associations and the contacts tab lists three apartments. Tapping one opens its details screen
 * with its residents, the message and call buttons start the matching intents, and the back
 * control returns to the main screen with the contacts tab still selected.
 */
package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.contacts.ContactDetailsFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void theContactsTabListsTheServersApartmentsAndOpensTheirResidents() throws Exception {
        MainActivity activity = driver.startApp();
        assertTrue(driver.waitFor(() -> SmsService.getLastUpdatedAgenda() != 0, 20000));
        assertEquals("Asociația de proprietari Bloc A1", SmsService.getAgendaAsoc(0).sNume);
        // Two associations load, the first named as asserted above.
        assertEquals(2, SmsService.getAgendaAsocCount());

        driver.selectTab(2);
        RecyclerView apartments = driver.page(2).getView().findViewById(R.id.listViewLog);
        assertEquals(Arrays.asList("Ap. 1 Popescu Ion", "Ap. 2 Ionescu Maria", "Ap. 5 Georgescu Ana"), AppDriver.rows(apartments, R.id.list_item_ap));

        apartments.getChildAt(0).performClick();
        driver.idle(300);
        ContactDetailsFragment details = (ContactDetailsFragment) driver.screen();
        assertEquals("Ap. 1 Popescu Ion", ((TextView) details.getView().findViewById(R.id.actionBarText)).getText().toString());
        RecyclerView residents = details.getView().findViewById(R.id.listViewLog);
        // The first resident has a phone number and the second has none.
        assertEquals(Arrays.asList("Popescu Ion", "Popescu Elena"), AppDriver.rows(residents, R.id.list_item_nume));
        View withPhone = residents.getChildAt(0);
        View withoutPhone = residents.getChildAt(1);
        // The number is shown formatted, while the intents below carry only its digits.
        assertEquals("(0721) 123-456", ((TextView) withPhone.findViewById(R.id.list_item_telefon)).getText().toString());
        // A resident without a phone gets neither the message button nor the call button.
        assertEquals(View.GONE, withoutPhone.findViewById(R.id.sms).getVisibility());
        assertEquals(View.GONE, withoutPhone.findViewById(R.id.suna).getVisibility());

        withPhone.findViewById(R.id.sms).performClick();
        // getNextStartedActivity consumes the recorded intent, so the call intent below is read
        // fresh.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0721123456", sms.getDataString());
        withPhone.findViewById(R.id.suna).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0721123456", call.getDataString());

        // This is the details screen's own back control, not the system Back key.
        details.getView().findViewById(R.id.action_bar_back_rl).performClick();
        driver.idle(300);
        assertTrue(driver.screen() instanceof MainFragment);
        // The main screen comes back on the contacts tab, index 2, rather than on the home tab.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tablayout)).getSelectedTabPosition());
    }
}
