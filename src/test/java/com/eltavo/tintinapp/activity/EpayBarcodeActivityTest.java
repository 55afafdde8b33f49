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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The payment barcode screen (EpayBarcodeActivity) as EpayPwdActivity starts it, against the fake backend. */
@RunWith(RobolectricTestRunner.class)
public class EpayBarcodeActivityTest {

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
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<EpayBarcodeActivity> c = Robolectric.buildActivity(EpayBarcodeActivity.class, intent).setup();
        await(() -> !text(c, R.id.txt_epay_barcode).isEmpty() || c.get().isFinishing());
        return c.windowFocusChanged(true);
    }

    private static String text(ActivityController<?> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void epayBarcodeCountsDownAndOpensTheOtpPageWhenTheCashierAsks() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", "tok-1");
        String barcode = text(c, R.id.txt_epay_barcode);
        assertEquals("有效時間：01:25", text(c, R.id.txt_epay_timer));

        assertEquals("200", pos("otp", "barcode", barcode, "amount", "320").get("error"));
        pass(30);
        Intent web = await(() -> shadowOf(c.get()).getNextStartedActivity());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webUrl").contains(barcode));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void expiredBarcodeIsHiddenAndRefreshGetsANewOne() throws Exception {
        ActivityController<EpayBarcodeActivity> c = open("type", "epay", "token", "tok-1");
        String first = text(c, R.id.txt_epay_barcode);
        pass(86);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btn_refresh_barcode).getVisibility());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.img_epay_barcode).getVisibility());

        c.get().findViewById(R.id.btn_refresh_barcode).performClick();
        await(() -> !text(c, R.id.txt_epay_barcode).equals(first));
        assertNotEquals(first, text(c, R.id.txt_epay_barcode));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.img_epay_barcode).getVisibility());
    }
}
