/*
 * Exercises EpayBarcodeActivity for the four kinds chosen by the type extra: epay card payment,
 * echealthpay, echealthstore top-up and ecpay mall purchase, all against FakeBackend through
 * PaySupport. A simulated cashier acts through PaySupport.pos by posting otp, pay or topup for the
 * barcode on screen. The screen learns each outcome by polling, which the tests make due with pass
 * by moving the main looper's clock. open returns only after the first poll's reply has been
 * handled. Every test is bracketed by PaySupport.loggedIn and PaySupport.forgetStore.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.PaySupport.await;
import static com.eltavo.tintinapp.PaySupport.pos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EpayResultFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import fakebackend.FakeBackend;

/** The payment barcode screen (EpayBarcodeActivity) as EpayPwdActivity starts it, against the fake backend. */
@RunWith(RobolectricTestRunner.class)
public class EpayBarcodeActivityTest {

    /** The member's default card in the fake backend's "epay" state. */
    private static final String CARD = "tok-1";

    @Before
    public void setUp() throws Exception {
        PaySupport.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        PaySupport.forgetStore();
    }

    /** Starts the screen and gives its window focus once the barcode is there, as the window manager does. */
    private ActivityController<EpayBarcodeActivity> open(String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpayBarcodeActivity.class);
        // Extras come as key, value pairs; the bound i + 1 < length drops an unpaired trailing
        // key, so open("type") adds no extra.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<EpayBarcodeActivity> c = Robolectric.buildActivity(EpayBarcodeActivity.class, intent).setup();
        // Waits until either the barcode text is filled or the screen is finishing, which is how
        // an unknown card or a missing health-fund account ends.
        await(() -> !text(c, R.id.txt_epay_barcode).isEmpty() || c.get().isFinishing());
        // Focus is given only after the barcode is shown, since the first poll is sent with it.
        c.windowFocusChanged(true);
        // the first poll goes out with the focus; its reply cancels what is pending under the shared tag, so let it come
        for (int i = 0; i < 25; i++) {
            // 25 rounds of 20 ms real sleep, about half a second, let the background reply arrive;
            // idling then runs its main-thread callback.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c;
    }

    private static String text(ActivityController<?> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private static void pass(long seconds) {
        // Moves the main looper's clock forward by the given seconds, firing any countdown ticks
        // and polls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void epayBarcodeCountsDownAndOpensTheOtpPageWhenTheCashierAsks() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", CARD);
        String barcode = text(c, R.id.txt_epay_barcode);
        assertEquals("卡號：4311 9500 **** ****", text(c, R.id.txt_epay_cardno));
        // The card barcode lives 01:25, that is 85 seconds, which is why
        // expiredBarcodeIsHiddenAndRefreshGetsANewOne passes 86.
        assertEquals("有效時間：01:25", text(c, R.id.txt_epay_timer));

        // The cashier requests an OTP for 320 and gets 200; the screen only sees this on a later
        // poll, which pass(30) brings due.
        assertEquals("200", pos("otp", "barcode", barcode, "amount", "320").get("error"));
        pass(30);
        Intent web = await(() -> shadowOf(c.get()).getNextStartedActivity());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webUrl").contains(barcode));
        // Having started the OTP page, the barcode screen finishes itself.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void theOtpPageOpensWhenItsAddressComesAfterTheMemberHasLeftTheScreen() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", CARD);
        String barcode = text(c, R.id.txt_epay_barcode);
        pos("otp", "barcode", barcode, "amount", "320");
        pass(30);
        // The member leaves and the activity is destroyed before the poll reply is handled; the
        // OTP page must still be started from the destroyed instance.
        c.get().onBackPressed();
        c.pause().stop().destroy();

        await(PaySupport::noRequestPending);
        Intent web = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webUrl").contains(barcode));
    }

    @Test
    public void aCardTheMemberHasNotBoundGetsNoBarcode() throws Exception {
        // Token 0000 is not among tintin01's cards, so the backend's error is toasted and the
        // screen finishes without a barcode.
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", "0000");
        assertTrue(c.get().isFinishing());
        assertEquals("錯誤:查無此信用卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredBarcodeIsHiddenAndRefreshGetsANewOne() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", CARD);
        String first = text(c, R.id.txt_epay_barcode);
        // 86 seconds is one past the 85-second lifetime shown as 01:25, so the barcode image hides
        // and the refresh button appears.
        pass(86);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btn_refresh_barcode).getVisibility());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.img_epay_barcode).getVisibility());

        await(PaySupport::noRequestPending);
        c.get().findViewById(R.id.btn_refresh_barcode).performClick();
        await(() -> !text(c, R.id.txt_epay_barcode).equals(first));
        assertNotEquals(first, text(c, R.id.txt_epay_barcode));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.img_epay_barcode).getVisibility());
    }
    private static String pollResult(ActivityController<EpayBarcodeActivity> c) throws Exception {
        pass(30);
        // Yields null until txt_epay_result exists, so await keeps retrying until the result is
        // shown.
        return await(() -> c.get().findViewById(R.id.txt_epay_result) == null ? null : text(c, R.id.txt_epay_result));
    }

    private static long balance() {
        // Reads tintin01's health-fund balance directly from FakeBackend as a whole number.
        return ((Number) FakeBackend.start().find("echealthaccounts", "mberno", "tintin01").get("Amount")).longValue();
    }

    @Test
    public void healthFundPayBarcodeShowsTheResultOnceTheCashierHasPaid() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthpay", "amount", "1500", "bonus", "0");
        assertEquals("HA20240001，餘額：$ 1,500", text(c, R.id.txt_epay_cardno));
        // The health-fund barcode shows the account with a thousands-separated balance and lives
        // 02:30, that is 150 seconds.
        assertEquals("有效時間：02:30", text(c, R.id.txt_epay_timer));
        Map<String, Object> paid = pos("pay", "barcode", text(c, R.id.txt_epay_barcode), "amount", "300");

        assertEquals("扣款成功", pollResult(c));
        // 1,500 minus the 300 paid leaves 1,200 shown as cash.
        assertEquals("$ 1,200", text(c, R.id.txt_epay_result_cash));
        assertEquals("$ 300", text(c, R.id.txt_epay_result_pay));
        String transdt = (String) FakeBackend.start().find("transactions", "transid", (String) paid.get("transid")).get("transdt");
        // The shown time is the first 16 characters of the backend's transdt for this payment.
        assertEquals(transdt.substring(0, 16), text(c, R.id.txt_epay_result_time));
        assertEquals(1200, balance());
    }

    @Test
    public void leavingTheResultAndComingBackAsksForNoNewBarcodeAndShowsOneResult() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthpay", "amount", "1500", "bonus", "0");
        pos("pay", "barcode", text(c, R.id.txt_epay_barcode), "amount", "300");
        assertEquals("扣款成功", pollResult(c));
        // The count of barcodes issued so far; coming back to the screen must not add one.
        int issued = FakeBackend.start().rows("barcodes").size();

        // Losing focus and stopping, then restarting and regaining focus with 30 more seconds
        // passed, must request no new barcode and add no second EpayResultFragment.
        c.windowFocusChanged(false).pause().stop();
        await(PaySupport::noRequestPending);
        c.restart().resume().windowFocusChanged(true);
        pass(30);
        await(PaySupport::noRequestPending);
        assertEquals(issued, FakeBackend.start().rows("barcodes").size());
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EpayResultFragment).count());
    }

    @Test
    public void payingMoreThanTheBalanceShowsTheFailureAndKeepsTheBalance() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthpay", "amount", "1500", "bonus", "0");
        // 2,000 exceeds the 1,500 balance, so the payment fails with the reason in the note and
        // nothing is deducted.
        pos("pay", "barcode", text(c, R.id.txt_epay_barcode), "amount", "2000");

        assertEquals("扣款失敗", pollResult(c));
        assertEquals("餘額不足", text(c, R.id.txt_epay_result_note));
        assertEquals(1500, balance());
    }

    @Test
    public void aBarcodeIsPaidOnceAndOnlyWhileValidAndOnlyForItsKind() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthpay", "amount", "1500", "bonus", "0");
        String barcode = text(c, R.id.txt_epay_barcode);
        // A topup on a pay barcode is refused with 400; the first pay succeeds with 200; repeating
        // it on the used barcode gives 403.
        assertEquals("400", pos("topup", "barcode", barcode, "amount", "100").get("error"));
        assertEquals("200", pos("pay", "barcode", barcode, "amount", "100").get("error"));
        assertEquals("403", pos("pay", "barcode", barcode, "amount", "100").get("error"));

        pass(2);
        c.get().findViewById(R.id.btn_refresh_barcode).performClick();
        String next = await(() -> barcode.equals(text(c, R.id.txt_epay_barcode)) ? null : text(c, R.id.txt_epay_barcode));
        // Backdating expires by one millisecond makes the new barcode expired without waiting out
        // its 150 seconds.
        FakeBackend.start().find("barcodes", "barcode", next).put("expires", System.currentTimeMillis() - 1);
        assertEquals("403", pos("pay", "barcode", next, "amount", "100").get("error"));
        // Only the single successful payment of 100 was taken: 1,500 minus 100 is 1,400.
        assertEquals(1400, balance());
    }

    @Test
    public void withoutAHealthFundAccountTheBarcodeScreenSaysSoAndCloses() throws Exception {
        // Clearing every health-fund account leaves tintin01 with none, so the screen toasts that
        // fact and finishes instead of showing a barcode.
        FakeBackend.start().rows("echealthaccounts").clear();
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthpay", "amount", "", "bonus", "");
        assertTrue(c.get().isFinishing());
        assertEquals("尚未開通健康金帳戶", ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void healthFundTopUpBarcodeShowsTheResultOnceTheCashierHasToppedUp() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "echealthstore", "amount", "1500", "bonus", "0");
        assertEquals("HA20240001，餘額：$ 1,500", text(c, R.id.txt_epay_cardno));
        pos("topup", "barcode", text(c, R.id.txt_epay_barcode), "amount", "500");

        assertEquals("儲值成功", pollResult(c));
        // 1,500 plus the 500 topped up gives 2,000, and the paid-amount label switches to the
        // top-up wording.
        assertEquals("$ 2,000", text(c, R.id.txt_epay_result_cash));
        assertEquals("儲值金額:", text(c, R.id.txt_epay_result_pay_label));
        assertEquals("$ 500", text(c, R.id.txt_epay_result_pay));
        assertEquals(2000, balance());
    }
    private static ActivityController<EpayBarcodeActivity> ecpay(String item) {
        // The mall purchase needs no cashier, so this starts the screen directly with setup,
        // giving no focus and not waiting; the tests only await the result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpayBarcodeActivity.class)
                .putExtra("type", "ecpay").putExtra("item", item).putExtra("token", CARD)
                .putExtra("amount", "1500").putExtra("bonus", "0");
        return Robolectric.buildActivity(EpayBarcodeActivity.class, intent).setup();
    }

    private static String resultOf(ActivityController<EpayBarcodeActivity> c) {
        View v = c.get().findViewById(R.id.txt_epay_result);
        // Treats a missing result view and an empty text alike as null, so await keeps waiting for
        // actual text.
        return v == null || ((TextView) v).getText().length() == 0 ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void ecMallPurchaseAuthorisesTheCardThenStoresTheHealthFund() throws Exception {
        ActivityController<EpayBarcodeActivity> c = ecpay("[{\"hid\":\"H001\",\"quantity\":\"1\"}]");
        // Item H001 authorises the card and stores 1,000 into the fund: 1,500 becomes 2,500, and
        // the paid amount is hidden for this kind.
        assertEquals("儲值成功", await(() -> resultOf(c)));
        assertEquals("帳戶餘額: ", text(c, R.id.txt_epay_result_cash_label));
        assertEquals("$ 2,500", text(c, R.id.txt_epay_result_cash));
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.txt_epay_result_pay).getVisibility());
        assertEquals(2500, balance());
    }

    @Test
    public void aRefusedAuthorisationShowsItsReasonAndStoresNothing() throws Exception {
        ActivityController<EpayBarcodeActivity> c = ecpay("[{\"hid\":\"H404\",\"quantity\":\"1\"}]");
        // H404 is not a known health-fund product, so authorisation fails with that reason and the
        // balance stays 1,500.
        assertEquals("扣款失敗", await(() -> resultOf(c)));
        assertEquals("查無此健康金商品", text(c, R.id.txt_epay_result_note));
        assertEquals(1500, balance());
    }
}
