/*
 * Tests drive RedCardUnbindActivity: card points and number from the fake backend, unbinding, POS
 * member sync, saving the invoice carrier, and the redirect when logged out. setUp resets the
 * backend, empties the store and logs in offline. open builds the screen through setup and then
 * delivers window focus. answer presses a button on the latest dialog, of either AlertDialog kind,
 * and idles the looper so its handler's follow-up runs.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** The red card screen: points and card number, POS member sync, the invoice carrier, unbinding. */
@RunWith(RobolectricTestRunner.class)
public class RedCardUnbindActivityTest {

    private RedCardUnbindActivity activity;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        Phone.freshStore();
        Phone.logInOffline();
    }

    private void open() {
        activity = Robolectric.buildActivity(RedCardUnbindActivity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Polls up to 300 rounds of 20 ms, pumping the main looper, and returns quietly on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The screen shows both androidx and framework alert dialogs, so the cast follows the
        // actual type.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCardsPointsAndUnbindsIt() throws Exception {
        // This device's UUID without dashes is planted on the card's server row, so the card
        // counts as bound here; the stored barcode and user let the screen load it.
        String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString().replace("-", "");
        FakeBackend.start().find("redcards", "card_no", "1234567890").put("uuid", uuid);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_REDCARD_BARCODE", "1234567890").putString("PREF_REDCARD_USER", "王小明").commit();
        open();
        await(() -> !text(R.id.txt_redcard_point_total).isEmpty());
        assertEquals("350點", text(R.id.txt_redcard_point_total));
        assertEquals("1234567890", text(R.id.txt_redcard_no));

        shadowOf(activity).clickMenuItem(R.id.action_unbind_redcard);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(activity::isFinishing);
        assertEquals("解除綁定紅利卡成功", ShadowToast.getTextOfLatestToast());
        // Unbinding leaves the barcode preference as an empty string rather than removing it,
        // since the null default would come back otherwise; the server's uuid is cleared too.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_REDCARD_BARCODE", null));
        assertEquals("", FakeBackend.start().find("redcards", "card_no", "1234567890").get("uuid"));
    }

    @Test
    public void syncWithSeveralPosMembersKeepsTheChosenOne() throws Exception {
        open();
        // Tapping the card asks to sync with POS; the positive answer starts it, and the wait
        // holds until the chooser's list exists.
        activity.findViewById(R.id.img_redcard_bg).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the chooser binds P0005678 in the local member row.
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(activity::isFinishing);
        assertEquals("P0005678", new EcmemberDao(activity).getAllEcmember().getPos_mberno());
    }

    @Test
    public void carrierMustBeSlashAndSevenCharacters() throws Exception {
        open();
        activity.findViewById(R.id.img_redcard_invoice).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.txt_phonecode);
        // "ABC1234" lacks the leading slash and is refused with a toast; "/ABC1234", a slash and
        // seven characters, is saved as the member's phonecode and closes the screen.
        code.setText("ABC1234");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("必須為有效共通載具條碼", ShadowToast.getTextOfLatestToast());
        code.setText("/ABC1234");
        dialog.findViewById(R.id.btn_confirm).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("/ABC1234", new EcmemberDao(activity).getAllEcmember().getPhonecode());
    }

    @Test
    public void openedLoggedOutOpensLoginAndCloses() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        // As on the phone, a screen that finishes in onCreate is not started, resumed or focused.
        ActivityController<RedCardUnbindActivity> screen = Robolectric.buildActivity(RedCardUnbindActivity.class).create();
        activity = screen.get();
        if (!activity.isFinishing()) screen.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // Phone.started gives the class name of the activity the screen started, here
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), Phone.started(activity));
        assertTrue(activity.isFinishing());
    }
}
