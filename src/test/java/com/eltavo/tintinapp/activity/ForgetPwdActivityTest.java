/*
 * Drives the forgotten-password screen: it fills in email, name and captcha, presses confirm, then
 * checks the dialog, the toasts and the fake backend's sent mails. The right captcha is read out
 * of the screen by reflection, so a test can type it as a person reading the picture would.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.dialogText;
import static com.eltavo.tintinapp.Phone.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import fakebackend.FakeBackend;

/** Forgot password: the captcha, then the reset mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    private ForgetPwdActivity screen;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        // After setup the screen is also given window focus, as a phone does when it first shows.
        screen = Robolectric.buildActivity(ForgetPwdActivity.class).setup().windowFocusChanged(true).get();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /** The letters the captcha picture shows, as the person reads them. */
    private String captcha() throws Exception {
        // textCaptcha is private, and its private answer field holds the expected letters.
        Field f = ForgetPwdActivity.class.getDeclaredField("textCaptcha");
        f.setAccessible(true);
        Object c = f.get(screen);
        Field answer = c.getClass().getDeclaredField("answer");
        answer.setAccessible(true);
        return (String) answer.get(c);
    }

    private void submit(String email, String name, String captcha) {
        ((EditText) screen.findViewById(R.id.txt_forgetpwd_email)).setText(email);
        ((EditText) screen.findViewById(R.id.txt_forgetpwd_name)).setText(name);
        ((EditText) screen.findViewById(R.id.txt_captcha)).setText(captcha);
        screen.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void matchingCaptchaSendsTheResetMail() throws Exception {
        submit("xiaoming@mail.example", "王小明", captcha());
        // Success shows a dialog titled 密碼重設信寄送成功, whose message names the address.
        await(() -> "密碼重設信寄送成功".equals(dialogText("alertTitle")));

        assertTrue(dialogText("message").contains("xiaoming@mail.example"));
        assertEquals(1, FakeBackend.start().mails().size());
        assertTrue(FakeBackend.start().mails().get(0).startsWith("To: xiaoming@mail.example"));
    }

    @Test
    public void wrongCaptchaOrUnknownMemberSendsNoMail() throws Exception {
        // ABCDEF is typed unless it happens to be the answer, in which case GHJKMN is typed, so
        // the captcha is wrong whatever was drawn.
        submit("xiaoming@mail.example", "王小明", captcha().equals("ABCDEF") ? "GHJKMN" : "ABCDEF");
        // A wrong captcha is caught on the phone, so the toast is there at once with no wait for
        // the server.
        assertEquals("驗證碼輸入錯誤", lastToast());

        submit("nobody@mail.example", "王小明", captcha());
        // The right captcha with an unknown email reaches the server, which refuses with a toast
        // starting 查無.
        await(() -> lastToast().startsWith("查無"));
        assertTrue(FakeBackend.start().mails().isEmpty());
    }
}
