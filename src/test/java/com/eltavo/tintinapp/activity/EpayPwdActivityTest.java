/*
 * Walks the identity form VerifyMberActivity and the PIN screen EpayPwdActivity through activation
 * (verify_type N), forgotten password (F) and phone rebind (C), as well as paying with, changing
 * and locking the payment password. The PWDMODE extra picks what the PIN screen asks for. Setting
 * the PIN text alone sends it, so pin sets the text and then waits for the reply. Flows pass from
 * screen to screen with next, which gives the activity a screen started. Results are read from
 * notices, dialogs and the backend's epay row, and SMS codes from fb.lastOtp.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Identity check, payment password (set, check, lock, change, forgotten) and the phone rebind. */
@RunWith(RobolectricTestRunner.class)
public class EpayPwdActivityTest extends EpayScreens {

    private static Intent pwd(EpayPwdActivity.PWDMODE mode) {
        // NONE is the default barcode source; the paying test replaces it with EPAY so that a
        // right password starts the barcode screen.
        return new Intent().putExtra("PWDMODE", mode).putExtra("BarcodeSrcConstant", BarcodeSrcConstant.NONE);
    }

    private static void pin(EpayPwdActivity a, String digits) throws InterruptedException {
        ((EditText) a.findViewById(R.id.txt_pin_entry)).setText(digits);
        await(EpayScreens::answered);
    }

    private static void type(VerifyMberActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Fills the identity form (birth through the date picker) and sends it. */
    private static void verify(VerifyMberActivity a, String mobile, String id6, String answer) throws Exception {
        await(EpayScreens::answered);
        type(a, R.id.edittext_verifymber_mobile, mobile);
        // Birth date and email are filled only when the birth field is enabled; otherwise the form
        // goes straight to ID digits and answer.
        if (a.findViewById(R.id.txt_verifymber_birth).isEnabled()) {
            a.findViewById(R.id.txt_verifymber_birth).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(1990, 4, 20);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the picker's date callback reach the form before the
            // email is typed.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            type(a, R.id.edittext_verifymber_email, "xiaoming@mail.example");
        }
        type(a, R.id.edittext_verifymber_id6, id6);
        type(a, R.id.edittext_verifymber_sec_answer, answer);
        a.findViewById(R.id.btn_verifymber_submit).performClick();
        // Returns once the form has either started its next screen or shown a dialog, as a
        // mismatch does.
        await(() -> shadowOf(a).peekNextStartedActivity() != null || dialog() != null);
    }

    private String lastCode() {
        // The latest OTP sent to 0912345678, the mobile the tintin01 tests enter on the form.
        return fb.lastOtp("0912345678");
    }

    @Test
    public void activationChecksTheMemberThenSetsThePassword() throws Exception {
        login("tintin02");
        VerifyMberActivity form = open(VerifyMberActivity.class, new Intent().putExtra("verify_type", "N"));
        MaterialSpinner question = form.findViewById(R.id.sp_verifymber_sec_question);
        question.expand();
        question.getListView().performItemClick(null, 2, 2); // 您的出生地? (the list leaves out the chosen one)
        verify(form, "0933123456", "456789", "板橋");

        EpayPwdActivity set = next(form, EpayPwdActivity.class);
        // The new PIN is entered twice; after the first entry the label asks for confirmation.
        pin(set, "246810");
        assertEquals("再確認一次密碼", text(set, R.id.txt_epaypwd_label));
        pin(set, "246810");

        assertEquals("電子支付密碼設定成功", dialogText());
        Map<String, Object> e = epay("tintin02");
        // Activation stores status Y, the PIN, the chosen question's text and the mobile entered
        // on the form.
        assertEquals("Y", e.get("status"));
        assertEquals("246810", e.get("password"));
        assertEquals("您的出生地?", e.get("sec_question"));
        assertEquals("0933123456", e.get("tel"));
    }

    @Test
    public void identityCheckNamesTheFieldThatDoesNotMatch() throws Exception {
        login("tintin01");
        VerifyMberActivity form = open(VerifyMberActivity.class, new Intent().putExtra("verify_type", "F"));
        verify(form, "0912345678", "456789", "高雄");

        // Mobile and ID digits match, but the answer 高雄 differs from the 台北 that passes in the
        // other tintin01 tests, so the dialog names the security answer.
        assertEquals("安全問題的答案不符", dialogText());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void rightPasswordOpensThePaymentBarcode() throws Exception {
        login("tintin01");
        EpayPwdActivity pay = open(EpayPwdActivity.class, pwd(EpayPwdActivity.PWDMODE.PASSWORD)
                .putExtra("BarcodeSrcConstant", BarcodeSrcConstant.EPAY).putExtra("token", "tok-1"));
        await(EpayScreens::answered);
        pin(pay, "135790");

        Intent barcode = shadowOf(pay).getNextStartedActivity();
        assertEquals(EpayBarcodeActivity.class.getName(), barcode.getComponent().getClassName());
        assertEquals("epay", barcode.getStringExtra("type"));
        assertEquals("tok-1", barcode.getStringExtra("token"));
    }

    @Test
    public void wrongPasswordsAreCountedAndTheThirdLocks() throws Exception {
        login("tintin01");
        EpayPwdActivity pay = open(EpayPwdActivity.class, pwd(EpayPwdActivity.PWDMODE.PASSWORD));
        await(EpayScreens::answered);
        pin(pay, "111111");
        // After one wrong PIN, the notice says two tries remain and pref_retry holds 1.
        assertEquals("支付密碼錯誤, 再錯2次將會暫停使用", text(pay, R.id.txt_paypwd_notice));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_retry", 0));
        pin(pay, "222222");
        pin(pay, "333333");
        // The third wrong PIN locked the password, so even the right PIN 135790 starts nothing.
        pin(pay, "135790");
        assertNull(shadowOf(pay).getNextStartedActivity());

        EpayPwdActivity again = open(EpayPwdActivity.class, pwd(EpayPwdActivity.PWDMODE.PASSWORD));
        await(EpayScreens::answered);
        // A new screen reads the lock, disables the entry and tells the member to reset through
        // the forgotten-password flow.
        assertFalse(again.findViewById(R.id.txt_pin_entry).isEnabled());
        assertEquals("支付密碼錯誤已達3次, 暫停使用, 請以忘記密碼重設", text(again, R.id.txt_paypwd_notice));
    }

    @Test
    public void changeNeedsTheOldPasswordAndANewOne() throws Exception {
        login("tintin01");
        EpayPwdActivity change = open(EpayPwdActivity.class, pwd(EpayPwdActivity.PWDMODE.OLD_PASSWORD));
        await(EpayScreens::answered);
        // The old PIN followed by a new PIN equal to it, entered twice, is refused with a notice.
        pin(change, "135790");
        pin(change, "135790");
        pin(change, "135790");
        assertEquals("新密碼不可與舊密碼一樣", text(change, R.id.txt_paypwd_notice));

        // A wrong old PIN is reported only after the new PIN has been entered twice, and the flow
        // starts again at the old-PIN step.
        pin(change, "999999");
        pin(change, "246802");
        pin(change, "246802");
        assertEquals("設定電子支付密碼失敗, 原因: 舊支付密碼錯誤", text(change, R.id.txt_paypwd_notice));
        assertEquals("請輸入舊密碼", text(change, R.id.txt_epaypwd_label));

        pin(change, "135790");
        pin(change, "246802");
        pin(change, "246802");
        assertEquals("電子支付密碼設定成功", dialogText());
        assertEquals("246802", epay("tintin01").get("password"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        login("tintin01");
        // A retry count of 3 puts the account in the locked state; a successful reset brings it
        // back to 0.
        epay("tintin01").put("retry", 3L);
        VerifyMberActivity form = open(VerifyMberActivity.class, new Intent().putExtra("verify_type", "F"));
        verify(form, "0912345678", "456789", "台北");
        VerifyOptionActivity option = next(form, VerifyOptionActivity.class);
        option.findViewById(R.id.btn_verifyoption_submit_otp).performClick();
        EpayPwdActivity otp = next(option, EpayPwdActivity.class);
        await(() -> lastCode() != null && answered());

        // Chooses a six-digit code that is certain to differ from the one just sent.
        pin(otp, "000000".equals(lastCode()) ? "000001" : "000000");
        assertEquals("認證碼錯誤, 請重新輸入", text(otp, R.id.txt_paypwd_notice));
        pin(otp, lastCode());
        assertEquals("請輸入新密碼", text(otp, R.id.txt_epaypwd_label));
        pin(otp, "864200");
        pin(otp, "864200");

        assertEquals("電子支付密碼設定成功", dialogText());
        assertEquals("864200", epay("tintin01").get("password"));
        assertEquals(0L, epay("tintin01").get("retry"));
    }

    @Test
    public void forgottenPasswordIsResetThroughTheMailsLink() throws Exception {
        login("tintin01");
        VerifyMberActivity form = open(VerifyMberActivity.class, new Intent().putExtra("verify_type", "F"));
        verify(form, "0912345678", "456789", "台北");
        VerifyOptionActivity option = next(form, VerifyOptionActivity.class);
        option.findViewById(R.id.btn_verifyoption_submit_mail).performClick();
        await(() -> !fb.mails().isEmpty());

        // Pulls the endpoint name, mberno and code out of the link in the first mail sent.
        Matcher link = Pattern.compile("_pos/(\\w+)\\?mberno=(\\w+)&code=(\\w+)").matcher(fb.mails().get(0));
        assertTrue(link.find());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("mberno", link.group(2));
        page.put("code", link.group(3));
        page.put("password", "753159");
        assertTrue(fb.pos(link.group(1), page).contains("\"200\""));
        assertEquals("753159", epay("tintin01").get("password"));
        // Posting the same link again gives 401, so a mailed code resets the password only once.
        assertTrue(fb.pos(link.group(1), page).contains("\"401\""));
    }

    @Test
    public void rebindWithTheSmsCodeBindsThisPhone() throws Exception {
        login("tintin01");
        fb.pos("epay_otherphone", Map.of("mberno", "tintin01"));
        VerifyMberActivity form = open(VerifyMberActivity.class, new Intent().putExtra("verify_type", "C"));
        verify(form, "0912345678", "456789", "台北");
        VerifyOptionActivity option = next(form, VerifyOptionActivity.class);
        option.findViewById(R.id.btn_verifyoption_submit_otp).performClick();
        EpayPwdActivity otp = next(option, EpayPwdActivity.class);
        await(() -> lastCode() != null && answered());
        pin(otp, lastCode());

        assertEquals("重新綁定電子支付手機已完成", dialogText());
        // The backend's uuid must equal this device's UUID with the dashes removed.
        String thisPhone = new com.eltavo.tintinapp.utility.DeviceUuidFactory(app).getDeviceUuid().toString().replace("-", "");
        assertEquals(thisPhone, epay("tintin01").get("uuid"));
        // Rebinding keeps the member's bound cards.
        assertTrue(((List<?>) epay("tintin01").get("cards")).size() > 0);
    }
}
