/*
 * Drives the log-in screen against the fake backend by typing an id and password and pressing log
 * in. It then checks the toasts, dialogs, session, local member row and stored preferences. A good
 * log-in stores the member and session and closes the screen, while refusals keep it open. The
 * last test covers the button's enabling and the auto-login checkbox, with no server involved.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.dialogText;
import static com.eltavo.tintinapp.Phone.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fakebackend.FakeBackend;

/** Log in from the log-in screen against the fake backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        // Each test starts from a fresh install, so no member row or session is left over from an
        // earlier test.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    private void logIn(String id, String pw) {
        ((EditText) login.findViewById(R.id.txt_login_id)).setText(id);
        ((EditText) login.findViewById(R.id.txt_login_pw)).setText(pw);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void successStoresMemberAndSessionAndReturns() throws Exception {
        logIn("tintin01", "abc12345");
        // The screen closing marks the log-in as done; only then are the stored results read.
        await(login::isFinishing);

        assertEquals("登入成功!", lastToast());
        assertEquals("王小明", new EcmemberDao(login).getAllEcmember().getName());
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertFalse(session.getLoginUid().isEmpty());
        // A successful log-in writes 1 under PREF_IS_LOGIN_SYNC; 0 is the default read here when
        // the key is absent.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("PREF_IS_LOGIN_SYNC", 0));
    }

    @Test
    public void notActivatedMemberGetsTheDialogOtherRefusalsAToast() throws Exception {
        // enabled N marks the member as not yet activated, which gets a dialog titled 會員尚未開通.
        FakeBackend.start().find("members", "mberno", "tintin01").put("enabled", "N");
        logIn("tintin01", "abc12345");
        await(() -> "會員尚未開通".equals(dialogText("alertTitle")));

        // A wrong password gets a toast instead, and the screen stays open with no member stored.
        logIn("tintin01", "wrong999");
        await(() -> "會員帳號或密碼錯誤".equals(lastToast()));
        assertFalse(login.isFinishing());
        assertNull(new EcmemberDao(login).getAllEcmember());
    }

    @Test
    public void storedMemberIsUpdatedWhenTheServerSendsNullDates() throws Exception {
        // A member is already stored on the phone from before, and this log-in must overwrite it.
        Phone.logInOffline();
        Map<String, Object> server = FakeBackend.start().find("members", "mberno", "tintin01");
        server.put("name", "王曉明");
        // The dates come back as the string null, and the stored row is still updated.
        server.put("datetime", "null");
        server.put("datetimeup", "null");
        logIn("tintin01", "abc12345");
        await(login::isFinishing);

        assertEquals("王曉明", new EcmemberDao(login).getAllEcmember().getName());
    }

    @Test
    public void buttonWaitsForBothFieldsAndAutoLoginBoxWritesAndShowsThePref() {
        Button button = login.findViewById(R.id.btn_login);
        ((EditText) login.findViewById(R.id.txt_login_id)).setText("tintin01");
        // An id alone is not enough.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.txt_login_pw)).setText("abc12345");
        assertTrue(button.isEnabled());
        ((EditText) login.findViewById(R.id.txt_login_id)).setText("");
        // Clearing either field disables the button again.
        assertFalse(button.isEnabled());

        ((CheckBox) login.findViewById(R.id.cbox_check_autologin)).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("PREF_AUTO_LOGIN", false));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new screen shows the box checked, from the stored preference.
        assertTrue(((CheckBox) again.findViewById(R.id.cbox_check_autologin)).isChecked());
        // Tapping the label also toggles the box, which writes false.
        login.findViewById(R.id.cbox_check_autologin_label).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("PREF_AUTO_LOGIN", true));
    }
}
