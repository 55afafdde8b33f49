/*
 * Starts each health-fund screen directly from an intent with string extras, with a logged-in
 * member from PaySupport and the store cleared after each test. The list screen shows the balance
 * and the backend's items, and a row click passes the row's hid and the card token to
 * EchealthStoreActivity. The detail screen shows both prices and sends a purchase to
 * EpayPwdActivity as a JSON item list. The cash top-up screen hands its amount to the same
 * password screen and closes.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.PaySupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The health-fund screens as the host starts them: the items, an item's detail and buying it, top-up by cash. */
@RunWith(RobolectricTestRunner.class)
public class EchealthActivityTest {

    @Before
    public void setUp() throws Exception {
        PaySupport.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        PaySupport.forgetStore();
    }

    private static <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras are taken in key/value pairs, and a trailing odd key is dropped by the i + 1
        // bound: ("hid", "H001", "x") puts only hid.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void itemsOnSaleAreListedWithTheBalanceAndARowOpensItsDetail() throws Exception {
        EchealthActivity list = start(EchealthActivity.class, "amount", "1500", "bonus", "0", "cardtoken", "tok-1");
        RecyclerView rows = list.findViewById(R.id.epay_echealth_recycler_view);
        // The wait covers both the adapter and laid-out children, since the row click below uses
        // getChildAt(0).
        await(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        // The amount extra "1500" is shown with a separator as "$ 1,500".
        assertEquals("$ 1,500", text(list, R.id.txt_echealth_value));
        assertEquals(2, rows.getAdapter().getItemCount());
        // This discards any intent started while the list loaded, so the next read returns the one
        // from the row click.
        shadowOf(list).getNextStartedActivity();

        rows.getChildAt(0).findViewById(R.id.rrlayout_epay_bg).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(EchealthStoreActivity.class.getName(), detail.getComponent().getClassName());
        // H001 is the id of the first seeded item.
        assertEquals("H001", detail.getStringExtra("hid"));
        assertEquals("tok-1", detail.getStringExtra("cardtoken"));
    }

    @Test
    public void anItemsDetailShowsItsPricesAndBuyingAsksForThePaymentPassword() throws Exception {
        EchealthStoreActivity item = start(EchealthStoreActivity.class, "hid", "H001", "cardtoken", "tok-1",
                "amount", "1500", "bonus", "0");
        await(() -> !text(item, R.id.txt_echealth_name).isEmpty());
        assertEquals("原價: $ 1,000", text(item, R.id.txt_echealth_price_o));
        assertEquals("特價: $ 950", text(item, R.id.txt_echealth_price_d));

        item.findViewById(R.id.btn_submit).performClick();
        Intent pwd = shadowOf(item).getNextStartedActivity();
        assertEquals(EpayPwdActivity.class.getName(), pwd.getComponent().getClassName());
        // A default of -1 tells a missing extra apart from the expected constant.
        assertEquals(BarcodeSrcConstant.ECPAY_AUTH_STORE, pwd.getIntExtra("BarcodeSrcConstant", -1));
        // The purchase is a JSON array holding the hid and a quantity of 1 written as a string.
        assertEquals("[{\"hid\":\"H001\",\"quantity\":\"1\"}]", pwd.getStringExtra("item"));
        assertEquals("tok-1", pwd.getStringExtra("token"));
    }

    @Test
    public void withoutAnItemTheDetailSaysSoAndCloses() {
        // With no extras the detail screen has no hid, so it finishes during setup and shows the
        // toast.
        assertTrue(start(EchealthStoreActivity.class).isFinishing());
        assertEquals("錯誤: 找不到此商品的資訊", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topUpByCashAsksForThePaymentPasswordAndCloses() {
        EchealthStoreMethodActivity method = start(EchealthStoreMethodActivity.class, "amount", "1500", "bonus", "0");
        method.findViewById(R.id.cardview_echealth_cash).performClick();
        Intent pwd = shadowOf(method).getNextStartedActivity();
        assertEquals(EpayPwdActivity.class.getName(), pwd.getComponent().getClassName());
        // Cash top-up uses ECHEALTH_STORE, while buying an item uses ECPAY_AUTH_STORE, so the
        // password screen can tell the two flows apart.
        assertEquals(BarcodeSrcConstant.ECHEALTH_STORE, pwd.getIntExtra("BarcodeSrcConstant", -1));
        assertEquals("1500", pwd.getStringExtra("amount"));
        // The method screen finishes right after starting the password screen, so it is not on the
        // back stack to return to.
        assertTrue(method.isFinishing());
    }
}
