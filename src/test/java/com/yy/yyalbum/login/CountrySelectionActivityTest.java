/*
 * Drives the register screen's country-code picker from end to end. A tap on the code field starts
 * the picker for a result, and the test builds the picker from that started intent. It then
 * filters the list by typing, clicks the one country row left, and feeds the picker's result back
 * to the register screen through receiveResult.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: the register screen's dialling code comes from a searchable country list. */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectionActivityTest {

    @Test
    public void searchedCountryGoesBackToRegisterScreen() {
        TestSession.server();
        final PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        reg.findViewById(R.id.register_country_code).performClick();
        // The register screen's request is taken from the queue, because its intent is needed
        // twice: to build the picker and to pass back with the result.
        final ShadowActivity.IntentForResult pick = TestSession.nextStartedForResult();
        final CountrySelectionActivity sel = Robolectric.buildActivity(CountrySelectionActivity.class, pick.intent).setup().get();
        // The ListView sits inside the custom country view and is reached through its listView()
        // accessor.
        final ListView list = ((YYCountryListView) sel.findViewById(R.id.lv_yy_country)).listView();
        // More than 100 rows shows that the full country list has loaded, not an empty or partial
        // adapter.
        assertTrue(TestSession.waitFor(() -> list.getAdapter().getCount() > 100));

        ((EditText) sel.findViewById(R.id.search_et)).setText("japa");
        // After filtering, the adapter mixes section headers with country rows. The loop records
        // the single non-section row, and the assertion inside fails if a second one appears, so
        // "japa" must match exactly one country.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final SimpleListData d = (SimpleListData) list.getAdapter().getItem(i);
            if (!d.isSection) {
                assertEquals(-1, row);
                row = i;
            }
        }
        // If nothing matched, row is still -1 here, so this lookup cannot pass.
        assertEquals("JP", ((Country) ((SimpleListData) list.getAdapter().getItem(row)).data).code);
        list.performItemClick(null, row, row);
        assertTrue(sel.isFinishing());
        // The picker's result code and intent are handed back under the register screen's own
        // request.
        shadowOf(reg).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertEquals("+81", ((TextView) reg.findViewById(R.id.register_country_code)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
    }
}
