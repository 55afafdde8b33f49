/*
 * Tests the contact screen and its message form against a fake backend that is reseeded before
 * each test. The call card asks for confirmation and then starts a dial intent. The mail card
 * starts an intent that wraps a mailto intent in EXTRA_INTENT. The message card opens
 * ContactUsMessageActivity. Submitting the form sends the question to the backend, and the reply
 * comes back as a toast that awaitToast waits for. The server's own text is shown for both an
 * accepted question and a rejected mail address.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.eltavo.tintinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import fakebackend.FakeBackend;

/** Contact us: call, mail and the message form, whose question the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    /**
     * Polls up to 300 times at 20 ms (about 6 s), running the main looper each time, since replies
     * arrive on other threads; it returns null if no toast appeared.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void callMailAndMessage() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.cardview_contact_us).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800-000000", dial.getDataString());

        contact.findViewById(R.id.cardview_contact_mail).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, so the checks below read
        // that inner intent.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("service@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals("丁丁藥妝APP問題反應", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        contact.findViewById(R.id.cardview_contact_message).performClick();
        assertEquals(ContactUsMessageActivity.class.getName(),
                shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills everything but the question, so each test decides whether the form becomes complete.
     */
    private static ContactUsMessageActivity form(String email) {
        ContactUsMessageActivity form = Robolectric.buildActivity(ContactUsMessageActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.edittext_message_name)).setText("王小明");
        ((EditText) form.findViewById(R.id.edittext_message_tel)).setText("0912345678");
        ((EditText) form.findViewById(R.id.edittext_message_email)).setText(email);
        return form;
    }

    @Test
    public void questionIsSentOnceTheRequiredFieldsAreFilled() throws Exception {
        ContactUsMessageActivity form = form("xiaoming@mail.example");
        // With the question empty, the submit button stays disabled.
        assertFalse(form.findViewById(R.id.btn_rateit_submit).isEnabled());
        ((EditText) form.findViewById(R.id.edittext_message_question)).setText("會員點數何時入帳?");
        assertTrue(form.findViewById(R.id.btn_rateit_submit).isEnabled());

        form.findViewById(R.id.btn_rateit_submit).performClick();
        // The expected toast quotes the number the server gave the question; after a reset, this
        // is the backend's first kept question, row 0.
        assertEquals("您的問題已送出(編號1), 客服人員將盡快與您聯繫", awaitToast());
        Map<String, Object> kept = FakeBackend.start().rows("ecquestions").get(0);
        assertEquals("會員點數何時入帳?", kept.get("question"));
        // The form sends no order, and the server keeps the order id as an empty string, not as
        // missing.
        assertEquals("", kept.get("orderid"));
    }

    @Test
    public void badMailAddressGivesTheServersReason() throws Exception {
        ContactUsMessageActivity form = form("xiaoming");
        ((EditText) form.findViewById(R.id.edittext_message_question)).setText("會員點數何時入帳?");
        form.findViewById(R.id.btn_rateit_submit).performClick();
        // The address passes the form and is rejected by the server, so the toast carries the
        // server's reason.
        assertEquals("錯誤:電子信箱格式錯誤", awaitToast());
    }
}
