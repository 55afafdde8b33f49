/*
 * Drives EpayActivity under Robolectric against the fake backend through the inherited helpers,
 * and checks what the home shows and which dialog or next screen follows from each account state.
 * Each test either logs a member in or leaves them logged out. It seeds backend rows or
 * preferences before calling open, so the screen's first replies already reflect that state. It
 * then waits with await for those asynchronous replies before asserting on views, shared
 * preferences, the local EpaycardinfoDao cache or the backend's epay rows.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.utility.CopyrightConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The e-pay home: status, primary card, activation offer, phone rebind, binding a card on the bank's page. */
@RunWith(RobolectricTestRunner.class)
public class EpayActivityTest extends EpayScreens {

    @Test
    public void homeShowsThePrimaryCardAndKeepsIt() throws Exception {
        login("tintin01");
        EpayActivity home = open(EpayActivity.class, new Intent());
        // The card number is shown masked down to its last four digits. Waiting on it means the
        // card reply has been applied before the name, the preference and the cache are checked.
        await(() -> text(home, R.id.txt_epay_cardno).equals("**** **** **** 1234"));

        assertEquals("丁丁銀行 VISA 白金卡", text(home, R.id.txt_epay_name));
        // The key is used exactly as spelled; any other spelling would read the default false and
        // fail the assertion.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_MAIL_NOFITY", false));
        // Loading the home also writes the primary card to the local cache, so its token can be
        // read back through the DAO.
        assertEquals("tok-1", new EpaycardinfoDao(app).getPriEpayCardinfo().getToken());
    }

    @Test
    public void termsUpdateAskedForIsAgreedOnce() throws Exception {
        login("tintin01");
        // commit writes synchronously, so the flag is in place before open starts the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("need_epayrule", "true").commit();
        EpayActivity home = open(EpayActivity.class, new Intent());
        // the dialog follows the health-fund account's reply (getMberAccount, the health-fund area's endpoint)
        await(() -> answered() && text(home, R.id.txt_echealth_mberno).startsWith("會員：") && dialog() != null);
        assertEquals("會員：HA20240001", text(home, R.id.txt_echealth_mberno));

        // Confirming the terms dialog records the agreement as the string "true" and leaves the
        // home open instead of finishing it.
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(app).getString("isagree_epayrule", ""));
        assertFalse(home.isFinishing());
    }

    @Test
    public void notActivatedOffersActivation() throws Exception {
        login("tintin02");
        EpayActivity home = open(EpayActivity.class, new Intent());
        // tintin02 has no activated e-pay account, so the home asks at once whether to activate.
        await(() -> dialog() != null);

        assertEquals("您尚未啟用電子支付服務, 請問是否要啟用?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        CopyRightActivity terms = next(home, CopyRightActivity.class);
        assertEquals(CopyrightConstant.EPAY, terms.getIntent().getIntExtra("CopyrightConstant", -1));
    }

    @Test
    public void accountOnAnotherPhoneOffersRebind() throws Exception {
        login("tintin01");
        // Posting to epay_otherphone marks tintin01's account as bound to another phone before the
        // home opens.
        fb.pos("epay_otherphone", Map.of("mberno", "tintin01"));
        EpayActivity home = open(EpayActivity.class, new Intent());
        await(() -> dialog() != null);

        assertEquals("此電子支付帳號已經綁定另一支手機, 請問是否要進行換機流程?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // verify_type C is the rebind path of VerifyMberActivity, beside N for activation and F
        // for a forgotten password in EpayPwdActivityTest.
        assertEquals("C", next(home, VerifyMberActivity.class).getIntent().getStringExtra("verify_type"));
    }

    @Test
    public void missingBirthIsSetBeforeRebind() throws Exception {
        login("tintin01");
        // An empty birth year makes the rebind ask for the birth date through a DatePickerDialog
        // before verification.
        fb.find("members", "mberno", "tintin01").put("year", "");
        fb.pos("epay_otherphone", Map.of("mberno", "tintin01"));
        EpayActivity home = open(EpayActivity.class, new Intent());
        await(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month; only the year is checked afterwards.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);

        // The picked year is saved to the member's backend row before VerifyMberActivity is
        // started.
        assertEquals("1990", fb.find("members", "mberno", "tintin01").get("year"));
        assertEquals("C", next(home, VerifyMberActivity.class).getIntent().getStringExtra("verify_type"));
    }

    @Test
    public void cardBoundOnTheBanksPageBecomesTheMembersAndClearsTheCache() throws Exception {
        login("tintin01");
        ((List<?>) epay("tintin01").get("cards")).clear();
        EpayActivity home = open(EpayActivity.class, new Intent());
        // With no cards, the card text is the bind prompt, and tapping the card view starts the
        // bank's binding page in WebActivity.
        await(() -> text(home, R.id.txt_epay_cardno).equals("請先綁定信用卡") && answered());
        click(home, R.id.cardview_epay);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        WebActivity page = next(home, WebActivity.class);
        assertTrue(page.getIntent().getBooleanExtra("epaybindcard", false));
        String url = page.getIntent().getStringExtra("webUrl");

        Map<String, Object> entered = new LinkedHashMap<>();
        // The order number is everything after "orderno=" (8 characters), so a URL ending
        // "?orderno=AB12" gives "AB12". This only works while orderno is the URL's last parameter.
        entered.put("orderno", url.substring(url.indexOf("orderno=") + 8));
        entered.put("cardno", "4000123412341234");
        // This does what the member would submit on the bank's page; the reply body must contain
        // the quoted code 200.
        assertTrue(fb.pos("epay_bindcard", entered).contains("\"200\""));
        // A cached card row and a sync timestamp are planted so the completion callback can be
        // seen clearing both.
        com.eltavo.tintinapp.model.EpayCardInfo cached = new com.eltavo.tintinapp.model.EpayCardInfo();
        cached.setMberno("tintin01");
        assertTrue(new EpaycardinfoDao(app).save(cached) > 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_SYNC_EPAY_INFO", 1L).commit();
        // the page's script tells the app it is done
        Object js = shadowOf((WebView) page.findViewById(R.id.base_webView)).getJavascriptInterface("android");
        // Reflection calls BindCardComplete on the object registered as "android" without naming
        // its class; setAccessible allows a non-public class or method to be invoked.
        Method done = js.getClass().getDeclaredMethod("BindCardComplete");
        done.setAccessible(true);
        done.invoke(js);

        assertTrue(page.isFinishing());
        // deleteAll returning 0 proves the callback had already emptied the card cache.
        assertEquals(0, new EpaycardinfoDao(app).deleteAll());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LAST_SYNC_EPAY_INFO"));
        // The freshly bound card is the member's only card; it is default, has card type 1 and was
        // given a token.
        Map<?, ?> card = (Map<?, ?>) ((List<?>) epay("tintin01").get("cards")).get(0);
        assertEquals("Y", card.get("isdefault"));
        assertEquals("1", card.get("cardtype"));
        assertNotNull(card.get("token"));
    }

    @Test
    public void loggingInFromTheHomeLoadsTheCardInsteadOfAskingAgain() throws Exception {
        // With no one logged in, the home starts LoginActivity straight away.
        ActivityController<EpayActivity> screen = Robolectric.buildActivity(EpayActivity.class, new Intent()).setup();
        EpayActivity home = screen.get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        login("tintin01");
        // Pausing and resuming after login makes this same instance load the card instead of
        // starting the login again.
        screen.pause().resume();
        await(() -> text(home, R.id.txt_epay_cardno).equals("**** **** **** 1234"));
        assertEquals("**** **** **** 1234", text(home, R.id.txt_epay_cardno));
    }
}
