/*
 * Drives the e-pay settings screen's preference rows by tapping them as the list would, then
 * checks the shared preferences, the fake backend's epay row and the switches. The mail notify
 * switch sends its change to the server. The tests wait for the switch to be enabled again before
 * reading the outcome, and a refused change must put both the switch and its stored preference
 * back off. One test leaves the screen before the reply comes, then opens a new one to check that
 * the late refusal does not upset it.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** E-pay settings: mail notify on the server (and back on refusal), touch ID, e-invoice link. */
@RunWith(RobolectricTestRunner.class)
public class EpaySettingsActivityTest extends EpayScreens {

    private static PreferenceFragment prefs(EpaySettingsActivity a) {
        // The preferences live in the fragment placed in settings_frame of the activity's own
        // fragment manager.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(com.eltavo.tintinapp.R.id.settings_frame);
    }

    private static TwoStatePreference pref(EpaySettingsActivity a, String key) {
        return (TwoStatePreference) prefs(a).findPreference(key);
    }

    /** A tap on the preference row, as the list would deliver it. */
    private static void tap(EpaySettingsActivity a, String key) {
        // performClick is handed the preference screen, the path a list click takes, so the switch
        // toggles and its listeners run.
        prefs(a).findPreference(key).performClick(prefs(a).getPreferenceScreen());
    }

    @Test
    public void mailNotifyIsKeptOnTheServer() throws Exception {
        login("tintin01");
        // Stored as on, so the tap turns it off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_MAIL_NOFITY", true).commit();
        EpaySettingsActivity settings = open(EpaySettingsActivity.class, new Intent());
        tap(settings, "PREF_MAIL_NOFITY");
        // The test treats the switch being enabled again as the reply having come back.
        await(() -> pref(settings, "PREF_MAIL_NOFITY").isEnabled());

        assertEquals("N", epay("tintin01").get("mail_notify"));
        assertFalse(pref(settings, "PREF_MAIL_NOFITY").isChecked());
    }

    @Test
    public void refusedMailNotifySwitchesBack() throws Exception {
        login("tintin01");
        epay("tintin01").put("mail_notify", "N");
        // The email on the member row is blanked, and the test expects turning notify on to be
        // refused.
        fb.find("members", "mberno", "tintin01").put("email1", "");
        EpaySettingsActivity settings = open(EpaySettingsActivity.class, new Intent());
        tap(settings, "PREF_MAIL_NOFITY");
        // Right after the tap the switch shows on, before any reply has come.
        assertTrue(pref(settings, "PREF_MAIL_NOFITY").isChecked());
        await(() -> pref(settings, "PREF_MAIL_NOFITY").isEnabled());

        assertFalse(pref(settings, "PREF_MAIL_NOFITY").isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_MAIL_NOFITY", true));
        assertEquals("N", epay("tintin01").get("mail_notify"));
    }

    @Test
    public void refusalAfterLeavingLeavesNoListenerBehind() throws Exception {
        login("tintin01");
        epay("tintin01").put("mail_notify", "N");
        fb.find("members", "mberno", "tintin01").put("email1", "");
        ActivityController<EpaySettingsActivity> left = Robolectric.buildActivity(EpaySettingsActivity.class,
                new Intent(app, EpaySettingsActivity.class)).setup();
        // the left screen's settings, held as they are until the garbage collector comes round
        PreferenceFragment leftPrefs = prefs(left.get());
        tap(left.get(), "PREF_MAIL_NOFITY");
        // The screen is torn down while its request is still out.
        left.pause().stop().destroy();
        // The late refusal still writes the stored preference back to off, and that is what the
        // test waits for.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_MAIL_NOFITY", true));

        EpaySettingsActivity again = open(EpaySettingsActivity.class, new Intent());
        tap(again, "PREF_MAIL_NOFITY");
        await(() -> pref(again, "PREF_MAIL_NOFITY").isEnabled());

        assertFalse(pref(again, "PREF_MAIL_NOFITY").isChecked());
        // The old fragment, kept reachable by leftPrefs, is not resumed.
        assertFalse(leftPrefs.isResumed());
        assertEquals("N", epay("tintin01").get("mail_notify"));
    }

    @Test
    public void touchIdSwitchAndEinvoiceLink() {
        login("tintin01");
        EpaySettingsActivity settings = open(EpaySettingsActivity.class, new Intent());
        tap(settings, "PREF_USE_TOUCH_ID");
        // The PREF_USE_TOUCH_ID row is stored under enable_touch_id, not under its own key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_touch_id", false));

        tap(settings, "PREF_EINVOICE");
        // The e-invoice row starts an activity that carries the page address in its webUrl extra.
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals("https://www.einvoice.nat.gov.tw/index", web.getStringExtra("webUrl"));
    }
}
