/*
 * Tests drive RedCardBindActivity. fill types a name and card number and picks a birthday through
 * the date picker, and submit runs the check and the bind against the fake backend. Success stores
 * the card number and user name in the default preferences, shows a toast and starts MainActivity.
 * Scan results are fed straight into onActivityResult with the zxing request code, so no scanner
 * runs.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.eltavo.tintinapp.R;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fakebackend.FakeBackend;

/** Binding a red card: name, card number, birthday, then the check and the bind on the fake backend. */
@RunWith(RobolectricTestRunner.class)
public class RedCardBindActivityTest {

    private RedCardBindActivity activity;

    @Before
    public void setUp() {
        FakeBackend.start().reset();
        activity = Robolectric.buildActivity(RedCardBindActivity.class).setup().get();
    }

    /**
     * Month is 1-based here and DatePicker's is 0-based, so May is passed as 5 and set as 4. The
     * idle lets the picker's listener fill the birth field and recheck the submit button.
     */
    private void fill(String name, String cardno, int year, int month, int day) {
        ((EditText) activity.findViewById(R.id.txt_bind_name)).setText(name);
        ((EditText) activity.findViewById(R.id.txt_bind_cardno)).setText(cardno);
        activity.findViewById(R.id.txt_bind_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 rounds of 20 ms, pumping the main looper, until the screen finishes; it
     * returns silently on timeout.
     */
    private void awaitFinish() throws InterruptedException {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bindingStoresTheCardAndReturnsHome() throws Exception {
        fill("王小明", "1234567890", 1990, 5, 20);
        activity.findViewById(R.id.btn_bind_sumbit).performClick();
        awaitFinish();
        assertEquals("1234567890", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_REDCARD_BARCODE", ""));
        assertEquals("王小明", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_REDCARD_USER", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("會員綁定紅利卡成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitNeedsNameCardOfTenAndBirthday() {
        // A one-character name or a nine-digit card keeps submit disabled; a three-character name,
        // ten digits and a birthday enable it. Each fill picks the birthday again.
        fill("王", "1234567890", 1990, 5, 20);
        assertFalse(activity.findViewById(R.id.btn_bind_sumbit).isEnabled());
        fill("王小明", "123456789", 1990, 5, 20);
        assertFalse(activity.findViewById(R.id.btn_bind_sumbit).isEnabled());
        fill("王小明", "1234567890", 1990, 5, 20);
        assertTrue(activity.findViewById(R.id.btn_bind_sumbit).isEnabled());
    }

    @Test
    public void scannedCardBarcodeGivesItsTenDigitsOtherCodesAreRefused() {
        // The first code is refused for its digits and the second for its CODE_128 format. The
        // accepted EAN_13 5812345678906 fills the card field with the ten digits after the leading
        // 58, dropping the final 6.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan("4712345678903", "EAN_13"));
        assertEquals("掃描條碼非有效紅利卡條碼, 請重試", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan("5812345678906", "CODE_128"));
        assertEquals("掃描條碼非有效紅利卡條碼, 請重試", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan("5812345678906", "EAN_13"));
        assertEquals("1234567890", ((EditText) activity.findViewById(R.id.txt_bind_cardno)).getText().toString());
    }

    /**
     * Builds the extras zxing's IntentIntegrator reads a scan result from: the contents and the
     * barcode format.
     */
    private static Intent scan(String contents, String format) {
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }
}
