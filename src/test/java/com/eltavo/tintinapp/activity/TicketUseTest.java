/*
 * Drives coupon redemption through three screens. A list row opens the detail screen, the detail's
 * confirm button raises a dialog whose fields are built in code, and the dialog's OK starts the
 * barcode screen. Robolectric builds each next activity from the intent the previous one started.
 * The detail screen and the dialog are kept in fields so later helpers can reach them. Tests then
 * check what the barcode screen shows and what the backend holds for the coupon afterwards.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.ShopDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import fakebackend.FakeBackend;

/** Using a coupon: its row, 立即使用, the shop code (and a lading coupon's number), the barcode, 確認兌換. */
@RunWith(RobolectricTestRunner.class)
public class TicketUseTest {

    /**
     * Set by open and read by ok, which takes the barcode screen's intent from it, so ok must only
     * be called after open.
     */
    private TicketBeforeUseActivity detail;
    /**
     * The shop-code dialog from open; field searches it and ok presses its OK button.
     */
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        Phone.freshStore();
        Phone.logInOffline();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /** Taps the coupon's row in my coupons (once the shops are synced), then 立即使用: the shop-code dialog. */
    private void open(String coupon) throws Exception {
        TicketActivity list = Robolectric.buildActivity(TicketActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.ticket_recycler_view);
        // Rows are found among the laid-out children, so the wait needs children present. It also
        // waits for the local shop table to be filled.
        Phone.await(() -> rows.getChildCount() > 0 && !new ShopDao(list).getAllShops().isEmpty());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Matches on the title text and clicks only the first matching row; if no row matches,
            // nothing is clicked.
            if (coupon.contentEquals(((TextView) row.findViewById(R.id.txt_ticket_title)).getText())) {
                row.findViewById(R.id.llayout).performClick();
                break;
            }
        }
        // The detail screen is built from the intent the row click started, so it carries the
        // chosen coupon.
        detail = Robolectric.buildActivity(TicketBeforeUseActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btn_ticket_confirm).performClick();
        dialog = (AlertDialog) Phone.openDialog();
    }

    /** The field with this hint in the view (the dialog's fields are made in code, with no id), or null. */
    private static EditText field(View v, String hint) {
        // Searches the view tree depth-first. A matching EditText returns at once, a ViewGroup's
        // children are tried in order and the first hit wins, and any other view gives null.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    private EditText field(String hint) {
        EditText f = field(dialog.getWindow().getDecorView(), hint);
        // Fails with the hint in the message rather than with a later NullPointerException.
        assertNotNull("no field " + hint, f);
        return f;
    }

    /** OK once the shop is found: the coupon's barcode screen, once it is activated. */
    private TicketInfoActivity ok() throws Exception {
        // OK stays disabled until the typed shop code is found, so waiting for it to become
        // enabled is waiting for the lookup.
        Phone.await(dialog.getButton(AlertDialog.BUTTON_POSITIVE)::isEnabled);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click, so the barcode screen's intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TicketInfoActivity info = Robolectric.buildActivity(TicketInfoActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The countdown text is filled once the coupon is activated, so a non-empty countdown
        // marks the screen as ready.
        Phone.await(() -> !text(info, R.id.txt_ticket_countdown).isEmpty());
        return info;
    }

    private static String text(TicketInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> coupon(String eid) {
        return FakeBackend.start().find("ecoupons", "eid", eid);
    }

    @Test
    public void knownShopThenBarcodeThenRedeemed() throws Exception {
        open("滿299折50元");
        // z99 is not a known shop code, so after Phone.idle(500) the OK button must still be
        // disabled.
        field("門市代號").setText("z99");
        Phone.idle(500);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Lower-case a01 is accepted; the backend stores the shop as A01, as the last assertion
        // shows.
        field("門市代號").setText("a01");
        TicketInfoActivity info = ok();
        assertEquals("兌換門市:丁丁重慶店", text(info, R.id.txt_ticket_shopno));
        assertEquals("2900001000055", text(info, R.id.txt_ticket_barcode_no));

        info.findViewById(R.id.btn_ticket_confirm).performClick();
        ((AlertDialog) Phone.openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second dialog's OK redeems the coupon. Idling the looper runs the click's work
        // before the test waits for the screen to finish.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.await(info::isFinishing);
        assertEquals("兌換完成", Phone.lastToast());
        assertNull(Phone.openDialog()); // the "兌換中" spinner is gone
        // Status Y and shop A01 are the backend's record of the redemption.
        assertEquals("Y", FakeBackend.str(coupon("E0001"), "status"));
        assertEquals("A01", FakeBackend.str(coupon("E0001"), "shop"));
    }

    @Test
    public void editedShopCodeIsNotTakenOnTheFormerCodesLateReply() throws Exception {
        open("滿299折50元");
        field("門市代號").setText("a01");
        // The code changes from a01 to a0 while a01's lookup may still be answering. OK must stay
        // off, so a reply for the earlier code is never applied to the current text.
        field("門市代號").setText("a0");
        Phone.idle(500);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void confirmDialogClosedWithBackLetsTheCountdownRunOn() throws Exception {
        open("滿299折50元");
        field("門市代號").setText("a01");
        TicketInfoActivity info = ok();
        info.findViewById(R.id.btn_ticket_confirm).performClick();
        // Cancelling stands for closing the dialog with back. The countdown must keep running
        // afterwards, which the test checks by the text changing over two seconds of main-looper
        // time.
        Phone.openDialog().cancel();
        String before = text(info, R.id.txt_ticket_countdown);
        // idleFor moves the looper clock forward, so timed countdown ticks run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(before, text(info, R.id.txt_ticket_countdown));
    }

    @Test
    public void ladingCouponTakesItsNumberToTheServer() throws Exception {
        open("維他命C提貨券");
        field("門市代號").setText("b01");
        // A lading coupon's dialog has a second field. Its number is shown on the barcode screen
        // after the shop name and is stored in the coupon's reserve2 field.
        field("提貨券單號").setText("LD12345678");
        TicketInfoActivity info = ok();
        assertEquals("兌換門市:丁丁板橋店\n提貨券單號: LD12345678", text(info, R.id.txt_ticket_shopno));
        assertEquals("LD12345678", FakeBackend.str(coupon("E0003"), "reserve2"));
    }
}
