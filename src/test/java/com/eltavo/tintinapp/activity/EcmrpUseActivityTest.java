/*
 * Redeems a gift through EcmrpUseActivity and then finds the new record with EcmrpActivityTest's
 * search. setUp resets the backend and reuses that test's setUp for the store and shops.
 * filledForm builds the screen from an intent carrying shop A01, a remaining count of 27 and a
 * parcelled Ecmrp whose maxlimit each test chooses, then fills the card and phone fields. With
 * maxlimit 0 nothing is sent. With 2, the success dialog's OK leads to EcmrpActivity, where the
 * record appears under the card.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.Ecmrp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import fakebackend.FakeBackend;

/** Redeeming a gift at a shop (EcmrpUseActivity): the server registers it and the records then show it. */
@RunWith(RobolectricTestRunner.class)
public class EcmrpUseActivityTest {

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        // Calling the other test's setUp reuses its seeding; the backend reset inside it simply
        // runs a second time.
        new EcmrpActivityTest().setUp();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /** The gift screen of 丁丁保溫杯 at A01, with at most maxlimit to pick, its card and phone fields filled. */
    private static EcmrpUseActivity filledForm(int maxlimit) throws Exception {
        // Dates are parsed as yyyy-MM-dd; the validity window runs from 2026-01-01 to 2099-12-31.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ecmrp", new Ecmrp(1, "丁丁保溫杯", day.parse("2026-01-01"), day.parse("2099-12-31"),
                35, 8, 500, maxlimit, "cup_s.png", "cup_b.png", ""));
        // The Ecmrp travels inside a Bundle under "bundle", and the shop id, shop name and
        // remaining count are plain extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EcmrpUseActivity.class)
                .putExtra("myshop_id", "A01").putExtra("myshop_name", "丁丁重慶店").putExtra("remain", 27)
                .putExtra("bundle", bundle);
        EcmrpUseActivity use = Robolectric.buildActivity(EcmrpUseActivity.class, intent).setup().get();
        ((EditText) use.findViewById(R.id.txt_rec_cardno1)).setText("8765");
        ((EditText) use.findViewById(R.id.txt_rec_cardno3)).setText("4321");
        ((EditText) use.findViewById(R.id.txt_rec_tel)).setText("0911222333");
        return use;
    }

    @Test
    public void giftWithNoCountToPickSendsNothing() throws Exception {
        EcmrpUseActivity use = filledForm(0);
        use.findViewById(R.id.btn_submit).performClick();
        // No open dialog means no request was started.
        assertNull(Phone.openDialog());
    }

    @Test
    public void redeemedGiftShowsInTheCardsRecords() throws Exception {
        EcmrpUseActivity use = filledForm(2);
        // onSubmitClick is called directly with the button view, not through performClick.
        use.onSubmitClick(use.findViewById(R.id.btn_submit));
        // The wait ends when the latest dialog is no longer the progress dialog, that is, when the
        // reply's alert has replaced it.
        EcmrpActivityTest.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("於丁丁重慶店兌換贈品成功!!", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the OK button's work, so the started intent is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EcmrpActivity.class.getName(), shadowOf(use).getNextStartedActivity().getComponent().getClassName());

        EcmrpActivity records = Robolectric.buildActivity(EcmrpActivity.class).setup().get();
        // The new record carries today's date as yyyy-MM-dd, so the expected row is built when the
        // test runs.
        assertEquals(List.of("丁丁保溫杯|丁丁重慶店 (0911222333)|兌換: 1組|" + new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(new Date()) + "兌換"),
                EcmrpActivityTest.search(records, "87", "654321"));
    }
}
