/*
 * Tests fill and submit the store-rating form against the fake backend's "ratings" table, and
 * check the login redirect and the fall-back to stored shops. logIn writes a member row and sets
 * the session flag directly, with no server round trip. filled waits out the shop download and
 * then fills every field. The wait loops pump the main looper every 20 ms for at most 300 rounds.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import fakebackend.FakeBackend;

/** Rating a store visit: a member's form post is kept by the server; no member is sent to log in. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    /**
     * Empties the Ecmember table and saves one member that has only mberno tintin01; that mberno
     * is what the server later keeps as proposer.
     */
    private static void logIn() {
        EcmemberDao dao = new EcmemberDao(RuntimeEnvironment.getApplication());
        dao.deleteall();
        Ecmember member = new Ecmember();
        member.setMberno("tintin01");
        dao.save(member);
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
    }

    /**
     * Returns the latest toast's text, or null if none appears within about six seconds.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The form filled in: the second shop, "滿意", an assistant, a visit day. */
    private static RateActivity filled(String day) throws InterruptedException {
        logIn();
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        // the shops arrive behind a progress dialog
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rate.findViewById(R.id.edittext_rateit_shop).performClick();
        AlertDialog shops = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 2 is "(B01)丁丁板橋店"; the code in brackets reaches the server as grpno "B01".
        shops.getListView().performItemClick(null, 2, 2);
        shops.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(B01)丁丁板橋店", ((EditText) rate.findViewById(R.id.edittext_rateit_shop)).getText().toString());
        ViewGroup faces = rate.findViewById(R.id.smile_rating);
        // Faces are found by their label, and "滿意" arrives on the server as score 3.
        for (int i = 0; i < faces.getChildCount(); i++) {
            if ("滿意".contentEquals(((TextView) faces.getChildAt(i)).getText())) faces.getChildAt(i).performClick();
        }
        ((EditText) rate.findViewById(R.id.edittext_rateit_shop_assistant)).setText("林小姐");
        ((EditText) rate.findViewById(R.id.edittext_rateit_occurdate)).setText(day);
        return rate;
    }

    @Test
    public void memberRatingIsKeptByTheServer() throws Exception {
        RateActivity rate = filled(LocalDate.now().toString());
        // Submit is enabled only once the form is complete.
        assertTrue(rate.findViewById(R.id.btn_rateit_submit).isEnabled());
        rate.findViewById(R.id.btn_rateit_submit).performClick();
        assertEquals("評價成功", awaitToast());
        assertTrue(rate.isFinishing());
        Map<String, Object> kept = FakeBackend.start().rows("ratings").get(0);
        assertEquals("tintin01", kept.get("proposer"));
        assertEquals("B01", kept.get("grpno"));
        assertEquals(3L, kept.get("score"));
        assertEquals("林小姐", kept.get("stakeholder"));
    }

    @Test
    public void visitDayAfterTodayIsRefused() throws Exception {
        // Tomorrow's date is refused with a toast, and no rating row is written.
        RateActivity rate = filled(LocalDate.now().plusDays(1).toString());
        rate.findViewById(R.id.btn_rateit_submit).performClick();
        assertEquals("錯誤:消費日期不可晚於今天", awaitToast());
        assertEquals(0, FakeBackend.start().rows("ratings").size());
    }

    @Test
    public void noMemberIsSentToLogIn() {
        // Logged out, the screen starts LoginActivity and finishes itself.
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rate.isFinishing());
    }

    @Test
    public void storedShopsAreOfferedWhenANewDaysFetchFails() throws Exception {
        // The first run downloads and stores the shops while the backend is up. A last-sync value
        // of 1 is older than any day, so the next screen tries a new download. With the backend
        // stopped that download fails, and awaitToast waits for its failure toast.
        filled(LocalDate.now().toString()).finish();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("PREF_LAST_SYNC_SHOP", 1L).apply();
        FakeBackend.stop();
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        awaitToast();

        rate.findViewById(R.id.edittext_rateit_shop).performClick();
        // The picker still offers more than one shop, taken from the stored list.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 1);
    }
}
