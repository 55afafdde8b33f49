/*
 * Checks the home screen with a member logged in through Phone and the fake backend. server is the
 * members row the backend answers from, so put() changes its answers and get() reads what it
 * stored. The e-invoice carrier button asks for a carrier code in a dialog, or opens the barcode
 * screen when the member already has one. At start the home screen also re-syncs the member,
 * asking for a missing name or logging out when the server refuses.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.dialogText;
import static com.eltavo.tintinapp.Phone.lastToast;
import static com.eltavo.tintinapp.Phone.openDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import java.time.Duration;
import java.util.Map;

import fakebackend.FakeBackend;

/** The home screen with a member logged in: the e-invoice carrier and the member's re-sync. */
@RunWith(RobolectricTestRunner.class)
public class HomeMemberTest {

    private Map<String, Object> server;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        server = FakeBackend.start().find("members", "mberno", "tintin01");
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the home buttons drop taps within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return main;
    }

    /**
     * Writes into a field of whichever dialog is open now.
     */
    private static void type(int id, String text) {
        ((TextView) openDialog().findViewById(id)).setText(text);
    }

    @Test
    public void carrierIsCheckedSavedAndShown() throws Exception {
        Phone.logIn("tintin01", "abc12345");
        MainActivity main = home();
        // With no carrier on file, the button opens the carrier dialog.
        main.findViewById(R.id.img_btn_event).performClick();
        // /AB12, five characters, is refused by a check on the phone, so the toast follows at
        // once.
        type(R.id.txt_phonecode, "/AB12");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("必須為有效共通載具條碼", lastToast());
        // /AB12+-., eight characters including +, - and ., passes and is sent to the server.
        type(R.id.txt_phonecode, "/AB12+-.");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        // Waits until the next started activity is the barcode screen, peeking so the intent stays
        // for the read below.
        await(() -> shadowOf(main).peekNextStartedActivity() != null
                && InvoiceActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));

        // The code ends up in three places: the intent, the server row and the local member row.
        assertEquals("/AB12+-.", shadowOf(main).getNextStartedActivity().getStringExtra("invoice"));
        assertEquals("/AB12+-.", server.get("phonecode"));
        assertEquals("/AB12+-.", new EcmemberDao(main).getAllEcmember().getPhonecode());
    }

    @Test
    public void setCarrierOpensTheBarcodeAtOnce() throws Exception {
        // Set before log-in, so the member row fetched at log-in already carries a carrier.
        server.put("phonecode", "/XYZ7890");
        Phone.logIn("tintin01", "abc12345");
        MainActivity main = home();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The loop above drains the activities started while the home screen came up, so the next
        // one read comes from this tap.
        main.findViewById(R.id.img_btn_event).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/XYZ7890", next.getStringExtra("invoice"));
    }

    @Test
    public void memberWithoutANameIsAskedForIt() throws Exception {
        Phone.logIn("tintin01", "abc12345");
        // Blanked after log-in, so only the home screen's re-sync sees the empty name.
        server.put("name", "");
        MainActivity main = home();
        await(() -> "會員需要補姓名".equals(dialogText("alertTitle")));
        ((AlertDialog) openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This text goes into the name dialog that the positive button opened.
        type(R.id.txt_username, "王曉明");
        openDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> "王曉明".equals(server.get("name")));
        // Two waits are needed: the server row updates first, the local member row after it.
        await(() -> "王曉明".equals(new EcmemberDao(main).getAllEcmember().getName()));
    }

    @Test
    public void refusedResyncLogsOutLocally() throws Exception {
        Phone.logIn("tintin01", "abc12345");
        // The stored password no longer matches, so the re-sync at start is refused.
        server.put("passwd", "changed1");
        MainActivity main = home();
        await(() -> "會員登入失敗, 請重新登入".equals(lastToast()));

        assertFalse(new SessionManager(main).isLoggedIn());
        // A refused re-sync clears both the session and the local member row.
        assertNull(new EcmemberDao(main).getAllEcmember());
    }
}
