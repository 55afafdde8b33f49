/*
 * Drives the new-member form of MemberInfoActivity under Robolectric. Each row is filled through
 * the dialog it opens, and the flow then moves on to VerifyOptionActivity and, for the OTP path,
 * to EpayPwdActivity. Each test starts from Phone.freshInstall and ends with Phone.forgetStore,
 * and the form is rebuilt in setUp. The helpers act on ShadowDialog.getLatestDialog, so a row must
 * be opened before its fields are typed into. Results are read from the next started intent,
 * toasts, dialog titles, the login callback, and the mails and rows held by FakeBackend.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.dialogText;
import static com.eltavo.tintinapp.Phone.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.LoginVolleyCallback;
import com.eltavo.tintinapp.manager.MemberManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fakebackend.FakeBackend;

/** Registering a member: the new-member form, the choice of activation, and the first log-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Built fresh for every test as a new-member form; every helper below clicks rows of this
     * instance.
     */
    private MemberInfoActivity form;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        Bundle bundle = new Bundle();
        // The flag travels inside a Bundle stored under the extra key bundle, the same shape
        // SettingsTest checks for an existing member, where the value is N instead of Y.
        bundle.putString("isNewUser", "Y");
        Intent intent = new Intent().putExtra("bundle", bundle);
        form = Robolectric.buildActivity(MemberInfoActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /**
     * This is always the most recently shown dialog, so once another dialog opens, every helper
     * acts on that newer one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The row that opens the dialog must be clicked first, or the id is looked up in whichever
     * dialog happened to open last.
     */
    private static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    private void row(int id) {
        form.findViewById(id).performClick();
    }

    /**
     * Sets the rows the submit needs, each through its own dialog and in this order: mobile,
     * password, name, birth date and email.
     */
    private void fillForm(String mobile) throws Exception {
        row(R.id.rlayout_mberinfo_mberno);
        type(R.id.txt_mobile, mobile);
        dialog().findViewById(R.id.btn_confirm).performClick();
        // The mobile confirm can wait on the server, since a taken number is refused by toast
        // after a reply. The next row is opened only once this dialog has closed, so that dialog()
        // no longer returns it.
        await(() -> !dialog().isShowing());
        row(R.id.rlayout_mberinfo_passwd);
        type(R.id.txt_newpw, "abc123");
        type(R.id.txt_newcheckpw, "abc123");
        dialog().findViewById(R.id.btn_confirm).performClick();
        row(R.id.rlayout_mberinfo_name);
        type(R.id.txt_username, "陳大文");
        dialog().findViewById(R.id.btn_confirm).performClick();
        row(R.id.rlayout_mberinfo_birth);
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(R.id.rlayout_mberinfo_email1);
        type(R.id.txt_email1, "dawen@mail.example");
        dialog().findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Calls MemberManager directly and turns the callback into a string: 200 on success, 405 from
     * on405Failure, and otherwise the failure text. It then waits until one callback has fired.
     */
    private String loginResult(String id, String pw) throws Exception {
        // A one-element array lets the anonymous callback store a result that this method reads
        // after await.
        String[] out = new String[1];
        new MemberManager().memberlogin(id, pw, new LoginVolleyCallback() {
            public void onSuccess(Object result) { out[0] = "200"; }
            public void onFailure(String result) { out[0] = result; }
            public void on404Failure(String result) { out[0] = result; }
            public void on405Failure(String result) { out[0] = "405"; }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void registeredByMailMemberLogsInWithTheMobileAfterActivation() throws Exception {
        fillForm("0955666777");
        form.findViewById(R.id.btn_confirm).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        // A new member's next screen is started with verify_type N.
        assertEquals("N", next.getStringExtra("verify_type"));

        VerifyOptionActivity option = Robolectric.buildActivity(VerifyOptionActivity.class, next).setup().get();
        option.findViewById(R.id.btn_verifyoption_submit_mail).performClick();
        await(() -> "註冊會員成功".equals(dialogText("alertTitle")));
        // After choosing mail the member exists, but logging in is refused with 405 until the
        // account is activated.
        assertEquals("405", loginResult("0955666777", "abc123"));

        // Takes mberno and code from the first mail the backend holds. The pattern needs both
        // parameters, in that order and joined by an ampersand.
        Matcher link = Pattern.compile("mberno=(\\w+)&code=(\\w+)").matcher(FakeBackend.start().mails().get(0));
        assertTrue(link.find());
        Map<String, Object> args = new HashMap<>();
        args.put("mberno", link.group(1));
        args.put("code", link.group(2));
        // Sends the pair to activate directly. After that, the same mobile and password log in
        // with 200.
        FakeBackend.start().pos("activate", args);
        assertEquals("200", loginResult("0955666777", "abc123"));
    }

    @Test
    public void otpFromTheSmsActivatesTheNewMember() throws Exception {
        fillForm("0955666777");
        form.findViewById(R.id.btn_confirm).performClick();
        VerifyOptionActivity option = Robolectric.buildActivity(VerifyOptionActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        option.findViewById(R.id.btn_verifyoption_submit_otp).performClick();
        // The OTP choice starts its next screen only after the backend replies, hence the wait
        // before taking the intent.
        await(() -> shadowOf(option).peekNextStartedActivity() != null);
        Intent otpIntent = shadowOf(option).getNextStartedActivity();
        String mberno = otpIntent.getStringExtra("newMberno");
        EpayPwdActivity otp = Robolectric.buildActivity(EpayPwdActivity.class, otpIntent).setup().get();
        // The PIN screen is built only once the backend has recorded an OTP for this member
        // number.
        await(() -> FakeBackend.start().lastOtp(mberno) != null);

        TextView pin = otp.findViewById(R.id.txt_pin_entry);
        String code = FakeBackend.start().lastOtp(mberno);
        // Picks a code sure to differ from the real one: 111111 when the real code is 000000,
        // otherwise 000000. This way the wrong-code toast must appear.
        pin.setText(code.equals("000000") ? "111111" : "000000");
        await(() -> "驗證碼錯誤, 請重新輸入".equals(lastToast()));
        // The real code activates the account, which is checked by enabled being Y in the members
        // row.
        pin.setText(code);
        await(() -> "您已成功開通帳號, 現在可以登入會員".equals(dialogText("alertTitle")));
        assertEquals("Y", FakeBackend.start().find("members", "mberno", mberno).get("enabled"));
    }

    @Test
    public void formKeepsWhatWasSetAndRefusesTakenMobileWeakPasswordAndMissingFields() throws Exception {
        row(R.id.rlayout_mberinfo_mberno);
        type(R.id.txt_mobile, "0955666777");
        dialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> !dialog().isShowing());
        // Reopening the row and confirming without typing keeps the number set before, as the form
        // field shows.
        row(R.id.rlayout_mberinfo_mberno);
        dialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> !dialog().isShowing());
        assertEquals("0955666777", ((TextView) form.findViewById(R.id.txt_mberinfo_mberno_new)).getText().toString());

        row(R.id.rlayout_mberinfo_mberno);
        // A taken number is refused by toast only after the server answers. The dialog stays open,
        // so 12345 can be typed into it next.
        type(R.id.txt_mobile, "0912345678");
        dialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> "此手機號碼已被其他會員使用".equals(lastToast()));
        type(R.id.txt_mobile, "12345");
        dialog().findViewById(R.id.btn_confirm).performClick();
        // 12345 is refused without a reply, which is why the toast is checked with no wait.
        assertEquals("無效的手機號碼", lastToast());
        dialog().findViewById(R.id.btn_cancel).performClick();

        row(R.id.rlayout_mberinfo_passwd);
        // Letters only break the letter-and-digit rule. After that, ab1 passes that rule but has
        // fewer than six characters, so each check is hit on its own.
        type(R.id.txt_newpw, "abcdef");
        type(R.id.txt_newcheckpw, "abcdef");
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("密碼必須至少包含一個英文字母和數字, 且不可使用特殊字元", lastToast());
        type(R.id.txt_newpw, "ab1");
        type(R.id.txt_newcheckpw, "ab1");
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("密碼長度不可少於6位", lastToast());
        dialog().findViewById(R.id.btn_cancel).performClick();

        row(R.id.rlayout_mberinfo_name);
        type(R.id.txt_username, "陳大文");
        ((android.widget.Spinner) dialog().findViewById(R.id.sp_sex)).setSelection(0);
        dialog().findViewById(R.id.btn_confirm).performClick();
        // Renaming keeps the earlier sex choice, so the new name gets the same title.
        row(R.id.rlayout_mberinfo_name);
        type(R.id.txt_username, "陳大武");
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("陳大武 先生", ((TextView) form.findViewById(R.id.txt_mberinfo_new_name)).getText().toString());

        // With the password dialog cancelled, submitting shows the missing-password toast and
        // starts no activity.
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("必須設定密碼", lastToast());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }
}
