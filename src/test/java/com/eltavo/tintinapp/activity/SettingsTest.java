/*
 * Exercises SettingsActivity and its PrefFragment from a fresh install logged in as tintin01.
 * Items are clicked by calling the fragment's click handler with a preference key. Protected items
 * first open a password dialog; once it passes, a next screen is started, which the test then
 * builds itself. Outcomes are read from toasts, dialog titles, started intents, SessionManager,
 * EcmemberDao, default preferences and FakeBackend rows, and Phone.forgetStore runs after each
 * test.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.dialogText;
import static com.eltavo.tintinapp.Phone.lastToast;
import static com.eltavo.tintinapp.Phone.openDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.fragment.PrefFragment;
import com.eltavo.tintinapp.manager.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import fakebackend.FakeBackend;

/** The settings screen: change password, paper DM, log out, the push switches and the plain items. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;
    private PrefFragment prefs;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        Phone.logIn("tintin01", "abc12345");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is found through the framework fragment manager in the settings_frame
        // container.
        prefs = (PrefFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /**
     * Calls the click handler directly with the preference found by key, so no preference list has
     * to be laid out.
     */
    private void tap(String key) {
        prefs.onPreferenceClick(((PreferenceFragment) prefs).findPreference(key));
    }

    /**
     * Acts on the dialog Phone.openDialog returns, so the item must have been tapped first.
     */
    private static void type(int id, String text) {
        ((TextView) openDialog().findViewById(id)).setText(text);
    }

    /** The open dialog's positive button; its click is handed on through the main looper. */
    private static void positive() {
        ((AlertDialog) openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void changedPasswordLogsOutAndTheNewOneLogsIn() throws Exception {
        // Passes the check with the current password. After the server accepts, settings starts
        // MemberChangePwdActivity.
        tap("PREF_CHANGE_MBERPWD");
        type(R.id.txt_pw, "abc12345");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        MemberChangePwdActivity change = Robolectric.buildActivity(MemberChangePwdActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((TextView) change.findViewById(R.id.txt_newpw)).setText("xyz789");
        ((TextView) change.findViewById(R.id.txt_newcheckpw)).setText("xyz789");
        change.findViewById(R.id.btn_confirm).performClick();
        await(() -> "密碼變更完成".equals(dialogText("alertTitle")));
        // Confirming the done dialog ends the session, removes the stored member and starts
        // MainActivity. The new password then logs in and the old one is no longer needed.
        positive();

        assertFalse(new SessionManager(change).isLoggedIn());
        assertNull(new EcmemberDao(change).getAllEcmember());
        assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        Phone.logIn("tintin01", "xyz789");
        assertTrue(new SessionManager(change).isLoggedIn());
    }

    @Test
    public void newPasswordMustMatchAndFollowTheRules() {
        // Built without an intent. Each case below is refused by a toast before any request, so
        // the stored password stays abc12345.
        MemberChangePwdActivity change = Robolectric.buildActivity(MemberChangePwdActivity.class).setup().get();
        // Each case breaks one rule: the two fields differ, four characters are too short, and
        // letters only lack a digit. The trailing spaces are part of the expected length toast.
        String[][] cases = {{"xyz789", "xyz788", "新密碼與確認密碼不相同"}, {"xy78", "xy78", "密碼長度不可少於6位    "},
                {"xyzxyz", "xyzxyz", "密碼必須至少包含一個英文字母和數字, 且不可使用特殊字元"}};
        for (String[] c : cases) {
            ((TextView) change.findViewById(R.id.txt_newpw)).setText(c[0]);
            ((TextView) change.findViewById(R.id.txt_newcheckpw)).setText(c[1]);
            change.findViewById(R.id.btn_confirm).performClick();
            assertEquals(c[2], lastToast());
        }
        assertEquals("abc12345", FakeBackend.start().find("members", "mberno", "tintin01").get("passwd"));
    }

    @Test
    public void profileBehindThePasswordCheck() throws Exception {
        tap("PREF_CHANGE_MBERINFO");
        // A wrong password gives a toast and starts nothing. The dialog stays open, so the right
        // password can be typed into it next.
        type(R.id.txt_pw, "wrong999");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> "會員密碼驗證失敗, 請重試".equals(lastToast()));
        assertNull(shadowOf(settings).getNextStartedActivity());
        type(R.id.txt_pw, "abc12345");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MemberInfoActivity.class.getName(), next.getComponent().getClassName());
        // An existing member's profile form gets isNewUser N, where registration uses Y.
        assertEquals("N", next.getBundleExtra("bundle").getString("isNewUser"));
    }

    @Test
    public void logOutClearsMemberSessionAndCards() throws Exception {
        tap("PREF_LOGOUT_MBERNO");
        // Confirming logout shows a toast, ends the session, clears member rows, resets the sync
        // flag and finishes the screen.
        positive();

        assertEquals("登出成功", lastToast());
        assertFalse(new SessionManager(settings).isLoggedIn());
        assertNull(new EcmemberDao(settings).getAllEcmember());
        // The -1 default tells a missing key apart from the 0 the logout must write.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(settings).getInt("PREF_IS_LOGIN_SYNC", -1));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void paperDmCancelTakesNameAndPhone() throws Exception {
        tap("PREF_UNSUBSCRIBE_DM");
        type(R.id.txt_undm_username, "王小明");
        // A two-digit number is sent and refused by the server. The wait matches only the 400
        // error prefix of the toast.
        type(R.id.txt_undm_usertel, "12");
        openDialog().findViewById(R.id.btn_undm_confirm).performClick();
        await(() -> lastToast() != null && lastToast().startsWith("錯誤: 400"));

        type(R.id.txt_undm_usertel, "0223456789");
        openDialog().findViewById(R.id.btn_undm_confirm).performClick();
        await(() -> "取消紙本DM訂閱成功".equals(lastToast()));
        // The accepted number is stored as telno in the first dmcancels row.
        assertEquals("0223456789", FakeBackend.start().rows("dmcancels").get(0).get("telno"));
    }

    @Test
    public void plainItemsAndTheEventSwitch() {
        tap("PREF_CLEAN_CACHE");
        assertEquals("快取已清除完成", lastToast());
        tap("PREF_APP_PRIVACY");
        assertEquals("服務條款", dialogText("alertTitle"));
        openDialog().findViewById(R.id.btn_confirm).performClick();
        // The rate item shows a toast when no store app can be opened, which is checked here under
        // Robolectric.
        tap("PREF_APP_RATE");
        assertEquals("您的手機沒有安裝Google Play", lastToast());

        tap("PREF_REBINDPHONE");
        Intent rebind = shadowOf(settings).getNextStartedActivity();
        assertEquals(VerifyMberActivity.class.getName(), rebind.getComponent().getClassName());
        // Rebinding the phone starts VerifyMberActivity with verify_type C.
        assertEquals("C", rebind.getStringExtra("verify_type"));

        // The switch is turned off by writing its preference with commit, not by a tap. Its effect
        // is checked only through a log entry tagged FirebaseMessaging.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("PREF_EVENT_FCM_ENABLE", false).commit();
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(l -> l.msg.startsWith("unsubscribed event")));
    }
}
