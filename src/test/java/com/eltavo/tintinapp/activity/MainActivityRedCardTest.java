/*
 * Checks how the home screen handles the red card bound to this device at start-up, plus its
 * points and coupons tiles once logged in. Cards live in the fake backend's redcards rows, whose
 * uuid field ties a card to a device. Each test sets or leaves the card's binding and the phone's
 * stored card number, builds MainActivity, and waits for the preferences, tiles or dialog to
 * settle.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** The home screen's red card check at start, its points tile and its unused coupons tile. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRedCardTest {

    private SharedPreferences prefs;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The device's uuid with hyphens removed, the form stored in a card's uuid field.
        uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString().replace("-", "");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms with the main looper idled; on timeout it returns quietly.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String title(Dialog d) {
        // A null dialog, or a dialog without an appcompat title, reads as empty, so callers can
        // compare without null checks.
        TextView t = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void loggedInHomeShowsPointsAndUnusedCoupons() throws Exception {
        Phone.freshStore();
        Phone.logInOffline();
        // Binding the card to this device and storing its number lets the tiles load for it.
        FakeBackend.start().find("redcards", "card_no", "1234567890").put("uuid", uuid);
        prefs.edit().putString("PREF_REDCARD_BARCODE", "1234567890").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView points = main.findViewById(R.id.txt_unused_redcardpnt);
        TextView coupons = main.findViewById(R.id.txt_ticketstatus);
        // Both tiles must show their values before the wait ends.
        await(() -> points.getText().toString().equals("350點") && coupons.getText().toString().equals("3張"));
        assertEquals("350點", points.getText().toString());
        assertEquals("3張", coupons.getText().toString());
    }

    @Test
    public void startRestoresTheDevicesCardAndShowsTheNotice() throws Exception {
        // No card number is stored on the phone, so start-up finds the card bound to the device
        // and restores its number and holder name.
        FakeBackend.start().find("redcards", "card_no", "3456789012").put("uuid", uuid);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> prefs.contains("PREF_REDCARD_BARCODE"));
        assertEquals("3456789012", prefs.getString("PREF_REDCARD_BARCODE", ""));
        assertEquals("陳美麗", prefs.getString("PREF_REDCARD_USER", ""));
        // The notice dialog comes after the restore.
        await(() -> title(ShadowDialog.getLatestDialog()).equals("紅利點數加倍送"));
        assertEquals("紅利點數加倍送", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void startDropsACardNoLongerBoundToTheDevice() throws Exception {
        // A stored card whose backend row this test does not bind to the device's uuid.
        prefs.edit().putString("PREF_REDCARD_BARCODE", "1234567890").putString("PREF_REDCARD_USER", "王小明").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title names the card being unbound.
        assertEquals("紅利卡\"1234567890\"解除綁定", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming leaves an empty string rather than an absent key, since the null default is
        // not returned.
        assertEquals("", prefs.getString("PREF_REDCARD_BARCODE", null));
    }
}
