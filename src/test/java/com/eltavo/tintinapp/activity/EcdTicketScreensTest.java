/*
 * Walks the storage-ticket screens against FakeBackend. setUp resets the backend, restarts the
 * local store through Phone, saves member tintin01 and marks the session logged in; tearDown
 * forgets the store. show hosts a list fragment in a bare FragmentActivity and waits for its
 * adapter, and row binds one row by hand. next pops the last started intent, so each screen is
 * built from the intent the screen before it launched. Cashier payments and pickups are played
 * through FakeBackend.pos, and the tests then check what the member's screens show.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.activity.EcmrpActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.fragment.EcdTicketMyItemFragment;
import com.eltavo.tintinapp.fragment.EcdTicketResultFragment;
import com.eltavo.tintinapp.fragment.EcdTicketShopItemFragment;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import fakebackend.FakeBackend;

/** Storage tickets: the shop list to the pay barcode, the cashier's payment, and the pickup barcode. */
@RunWith(RobolectricTestRunner.class)
public class EcdTicketScreensTest {

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        BaseApplication app = Phone.restart();
        Ecmember m = new Ecmember();
        m.setMberno("tintin01");
        // The member is saved locally before the login flag is set, so screens that read either
        // one find both.
        new EcmemberDao(app).save(m);
        new SessionManager(app).setLogin(true);
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /** The fragment in a screen of its own, as its host activity shows it. */
    private static Fragment show(Fragment f) throws InterruptedException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        RecyclerView list = f.getView().findViewById(R.id.ecdt_recycler_view);
        // This poller times out silently after about 6 seconds, so a missing adapter surfaces
        // later as a failed assert or a null pointer.
        await(() -> list.getAdapter() != null);
        return f;
    }

    /** Binds row n of the fragment's list and returns its view. */
    private static View row(Fragment f, int n) {
        RecyclerView list = f.getView().findViewById(R.id.ecdt_recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Creating and binding a holder directly gives the row's view without relying on the
        // RecyclerView having laid out its children. The new FrameLayout only serves as the
        // inflation parent, and view type 0 is assumed.
        RecyclerView.ViewHolder vh = a.onCreateViewHolder(new FrameLayout(list.getContext()), 0);
        a.onBindViewHolder(vh, n);
        return vh.itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the next intent or null.
        return shadowOf(a).getNextStartedActivity();
    }

    private static ActivityController<EcdTicketBarcodeActivity> barcode(Intent intent, int filled) throws InterruptedException {
        ActivityController<EcdTicketBarcodeActivity> c = Robolectric.buildActivity(EcdTicketBarcodeActivity.class, intent).setup();
        // filled names the TextView whose text shows the reply has arrived: barcode2 for a payment
        // and barcode3 for a pickup.
        await(() -> !text(c.get(), filled).isEmpty());
        // the window gets the focus back when the spinner closes: the barcodes are drawn then
        c.windowFocusChanged(true);
        return c;
    }

    @Test
    public void shopItemLeadsToThePayBarcodeAndTheCashiersPaymentStoresAUnit() throws Exception {
        Fragment shop = show(new EcdTicketShopItemFragment());
        // The seeded shop data holds two ticket items.
        assertEquals(2, ((RecyclerView) shop.getView().findViewById(R.id.ecdt_recycler_view)).getAdapter().getItemCount());
        row(shop, 0).findViewById(R.id.rrlayout).performClick();
        // Robolectric does not launch the next activity itself, so the intent is captured here and
        // used to build the info screen.
        Intent toInfo = next(shop.getActivity());

        EcdTicketShopInfoActivity info = Robolectric.buildActivity(EcdTicketShopInfoActivity.class, toInfo).setup().get();
        await(() -> !text(info, R.id.txt_ecdticket_shop_name).isEmpty());
        // The price is shown with a thousands separator, so 1190 reads as "1,190".
        assertEquals("特價: $ 1,190", text(info, R.id.txt_ecdticket_shop_price));
        info.findViewById(R.id.btn_submit).performClick();

        EcdTikcetSubmitNotifyActivity confirm = Robolectric.buildActivity(EcdTikcetSubmitNotifyActivity.class, next(info)).setup().get();
        assertEquals("$ 1,190", text(confirm, R.id.txt_ecdticket_shop_sum));
        confirm.findViewById(R.id.btn_submit).performClick();

        EcdTicketBarcodeActivity pay = barcode(next(confirm), R.id.txt_ecdt_barcode2).get();
        String orderno = text(pay, R.id.txt_ecdt_barcode2);
        // The order number is EC, then today's date as yyyyMMdd, then a four-digit sequence; on a
        // freshly reset backend the first order of the day ends in 0001.
        assertEquals("EC" + new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date()) + "0001", orderno);
        // A non-null drawable shows the barcode image was drawn after the focus change in barcode.
        assertNotNull(((ImageView) pay.findViewById(R.id.img_ecdt_barcode2)).getDrawable());

        // This plays the cashier paying the order number the screen shows; the member's first item
        // row must then reflect the stored purchase.
        FakeBackend.start().pos("ecdtpay", Map.of("orderno", orderno));
        Fragment mine = show(new EcdTicketMyItemFragment());
        assertEquals("購買: 3, 剩餘: 2", ((TextView) row(mine, 0).findViewById(R.id.txt_ecdticket_item_remain)).getText().toString());
    }

    @Test
    public void pickupBarcodeGivesAWriteOffCodeTheCashierTakesOnce() throws Exception {
        Fragment mine = show(new EcdTicketMyItemFragment());
        row(mine, 0).findViewById(R.id.rrlayout).performClick();

        EcdTicketBarcodeActivity pickup = barcode(next(mine.getActivity()), R.id.txt_ecdt_barcode3).get();
        // The pickup screen shows the item's reference in barcode2 and a write-off code in
        // barcode3; the cashier submits the code from barcode3.
        assertEquals("G202601150001", text(pickup, R.id.txt_ecdt_barcode2));
        String code = text(pickup, R.id.txt_ecdt_barcode3);

        // The first pickup with the code succeeds and the second gets error 404, so a code can be
        // taken only once.
        assertEquals("{\"error\":\"200\",\"description\":\"取貨完成, 剩餘 0\"}",
                FakeBackend.start().pos("ecdtpickup", Map.of("writeoffcode", code)));
        assertEquals("{\"error\":\"404\",\"description\":\"無此取貨條碼或條碼已逾時\"}",
                FakeBackend.start().pos("ecdtpickup", Map.of("writeoffcode", code)));
    }

    @Test
    public void loggedOutMemberIsSentToLogIn() throws Exception {
        // Only the login flag is cleared; the member row saved in setUp stays.
        new SessionManager(BaseApplication.getInstance()).setLogin(false);
        EcdTicketActivity gate = Robolectric.buildActivity(EcdTicketActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(gate).getComponent().getClassName());
    }

    @Test
    public void gateClosesWhenItHandsOverToLogInOrToActivation() throws Exception {
        // Deleting all members as well as logging out covers the case where no member is stored
        // locally.
        new EcmemberDao(BaseApplication.getInstance()).deleteall();
        new SessionManager(BaseApplication.getInstance()).setLogin(false);
        EcdTicketActivity loggedOut = Robolectric.buildActivity(EcdTicketActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(loggedOut).getComponent().getClassName());
        assertTrue(loggedOut.isFinishing());

        // Phone.logIn replaces the member, so the gate's check against the backend decides which
        // screen comes next.
        Phone.logIn("tintin02", "abc12345"); // no e-pay yet
        EcdTicketActivity gate = Robolectric.buildActivity(EcdTicketActivity.class).setup().get();
        // The wait ends once the open dialog's alertTitle view shows the activation prompt.
        await(() -> "啟用電子支付服務".equals(Phone.dialogText("alertTitle")));
        ((AlertDialog) Phone.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handoff runs asynchronously, so the test waits for the started
        // intent before reading it.
        await(() -> shadowOf(gate).peekNextStartedActivity() != null);
        assertEquals(CopyRightActivity.class.getName(), next(gate).getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void leavingWhileTheCheckIsPendingShowsNoPromptAfterwards() throws Exception {
        new EcmemberDao(BaseApplication.getInstance()).deleteall();
        Phone.logIn("tintin02", "abc12345"); // no e-pay: the check answers 404
        // While this thread holds the FakeBackend monitor, none of its synchronized handling can
        // proceed. The cancel, back press and full teardown therefore all happen before the
        // check's reply can be delivered.
        synchronized (FakeBackend.start()) { // holds the reply until the screen is gone
            ActivityController<EcdTicketActivity> gate = Robolectric.buildActivity(EcdTicketActivity.class).setup();
            Phone.openDialog().cancel();
            gate.get().onBackPressed();
            gate.pause().stop().destroy();
        }
        // Once the monitor is released, the held reply goes out. Waiting until no request is
        // pending ensures its callback has run before checking that no dialog opened.
        await(PaySupport::noRequestPending);
        assertTrue(PaySupport.noRequestPending());
        assertNull(Phone.openDialog());
    }

    @Test
    public void recreatedGateStillSwitchesTabs() throws Exception {
        ActivityController<EcdTicketActivity> gate = Robolectric.buildActivity(EcdTicketActivity.class).setup();
        // The gate shows the member's items tab once its checks pass, and only then is it
        // recreated.
        await(() -> shown(gate.get()) instanceof EcdTicketMyItemFragment);
        // recreate rebuilds the activity as on a configuration change, and the fragment manager
        // restores the fragments. The tab click after it must still find and switch them.
        gate.recreate();
        await(() -> Phone.openDialog() == null); // both checks passed again
        gate.get().findViewById(R.id.img_btn_ecdt_shop).performClick();
        await(() -> shown(gate.get()) instanceof EcdTicketShopItemFragment);
        assertTrue(shown(gate.get()) instanceof EcdTicketShopItemFragment);
    }

    /** The list fragment the gate shows (added, not hidden), or null. */
    private static Fragment shown(FragmentActivity a) {
        // getFragments lists the fragments that are added; hidden ones are skipped, so the tab on
        // show is returned.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if ((f instanceof EcdTicketMyItemFragment || f instanceof EcdTicketShopItemFragment) && !f.isHidden()) return f;
        return null;
    }

    @Test
    public void recommendPictureKeepsItsSizeWhenTheConfirmationOpensAgain() throws Exception {
        Fragment shop = show(new EcdTicketShopItemFragment());
        row(shop, 0).findViewById(R.id.rrlayout).performClick();
        EcdTicketShopInfoActivity info = Robolectric.buildActivity(EcdTicketShopInfoActivity.class, next(shop.getActivity())).setup().get();
        await(() -> !text(info, R.id.txt_ecdticket_shop_name).isEmpty());
        info.findViewById(R.id.btn_submit).performClick();
        // The same confirm intent is reused for both openings, so the second load can hit the
        // image cache.
        Intent toConfirm = next(info);
        // the second time the picture comes from Glide's memory cache
        for (int open = 1; open <= 2; open++) {
            EcdTikcetSubmitNotifyActivity confirm = Robolectric.buildActivity(EcdTikcetSubmitNotifyActivity.class, toConfirm).setup().get();
            ImageView icon = confirm.findViewById(R.id.img_ecdticket_shop_icon);
            // The FIT_XY scale type marks the moment the loaded image has been applied to the
            // view.
            await(() -> icon.getScaleType() == ImageView.ScaleType.FIT_XY);
            // The layout size must stay 64 on both opens, whether the image loads fresh or from
            // the cache.
            assertEquals("open " + open, 64, icon.getLayoutParams().width);
            assertEquals("open " + open, 64, icon.getLayoutParams().height);
        }
    }

    @Test
    public void cashiersPaymentComesOverTheSocketAndShowsTheResult() throws Exception {
        Intent intent = new Intent(BaseApplication.getInstance(), EcdTicketBarcodeActivity.class)
                .putExtra("type", "pay").putExtra("itemid", "ECDT001");
        EcdTicketBarcodeActivity pay = barcode(intent, R.id.txt_ecdt_barcode2).get();
        // isInit is private, so it is read by reflection. The payment is posted only after the
        // flag turns true, so the screen has finished its setup before the backend reports the
        // payment.
        Field keyed = EcdTicketBarcodeActivity.class.getDeclaredField("isInit");
        keyed.setAccessible(true);
        await(() -> {
            try {
                return keyed.getBoolean(pay);
            } catch (IllegalAccessException e) {
                // BooleanSupplier cannot throw a checked exception, so an access failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });

        FakeBackend.start().pos("ecdtpay", Map.of("orderno", text(pay, R.id.txt_ecdt_barcode2)));
        // The result fragment must be added and visible once the backend reports the order as
        // paid.
        await(() -> findResult(pay) != null && findResult(pay).isVisible());
        assertTrue(findResult(pay).isVisible());
    }

    private static Fragment findResult(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof EcdTicketResultFragment) return f;
        return null;
    }
}
