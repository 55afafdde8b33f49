/*
 * Tests the terms screen opened with the ECHEALTH constant against the fake backend.
 * PaySupport.loggedIn prepares a logged-in member before each test, and forgetStore clears the
 * stored state afterwards. agree ticks the box, presses confirm and returns the text of the alert
 * that follows. The tests then read the echealthaccounts rows to see whether a row was added for
 * tintin01. The second test relies on the backend's seeded data already holding one account row.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.PaySupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.CopyrightConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import fakebackend.FakeBackend;

/** The health-fund terms (CopyRightActivity ECHEALTH): agreeing opens the member's account. */
@RunWith(RobolectricTestRunner.class)
public class CopyRightActivityTest {

    @Before
    public void setUp() throws Exception {
        PaySupport.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        PaySupport.forgetStore();
    }

    /** Agrees to the terms and returns the message of the dialog that follows. */
    private static String agree(CopyRightActivity terms) throws Exception {
        // The checkbox is clicked before confirm so the box is ticked by the time the confirm
        // handler runs.
        terms.findViewById(R.id.cbox_check_agree).performClick();
        terms.findViewById(R.id.btn_confirm).performClick();
        // The lambda yields null until the latest shown dialog is an AlertDialog, so an earlier
        // dialog of another kind keeps the wait going.
        Dialog d = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static CopyRightActivity terms() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CopyRightActivity.class)
                .putExtra("CopyrightConstant", CopyrightConstant.ECHEALTH);
        return Robolectric.buildActivity(CopyRightActivity.class, intent).setup().get();
    }

    @Test
    public void agreeingOpensAnEmptyAccountAndOkCloses() throws Exception {
        // Clearing the table first means the only row found afterwards is the one the screen
        // created, with Amount 0.
        FakeBackend.start().rows("echealthaccounts").clear();
        CopyRightActivity terms = terms();
        assertEquals("開戶成功", agree(terms));
        Map<String, Object> account = FakeBackend.start().find("echealthaccounts", "mberno", "tintin01");
        assertNotNull(account);
        assertEquals(0L, account.get("Amount"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, so isFinishing reflects
        // what the button did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aMemberWithAnAccountIsToldSoAndKeepsIt() throws Exception {
        // No clear here: the seeded row with Amount 1500 must still be the only row and keep its
        // amount after a second agreement.
        assertEquals("你已經有開戶過了", agree(terms()));
        assertEquals(1, FakeBackend.start().rows("echealthaccounts").size());
        assertEquals(1500L, FakeBackend.start().rows("echealthaccounts").get(0).get("Amount"));
    }
}
