/*
 * Opens SalesInfoActivity with a SalesItem parcel and checks several things: the detail shown once
 * the backend answers, the login intent started when buying without a session, the server's reason
 * for an unknown product code, and SalesManager refusing a detail that lacks fields. FakeBackend
 * is reset before each test. Waits use the same poll of up to 300 rounds of 20 ms that drains the
 * main looper.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.manager.SalesManager;
import com.eltavo.tintinapp.model.SalesItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** Sale item detail: the parcel's item with its items_info record; buying asks a logged-out user to log in. */
@RunWith(RobolectricTestRunner.class)
public class SalesInfoActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only prdtcode varies. Of the fixed values, 650 and 490 reappear on screen as the original
     * and the special price.
     */
    private static SalesInfoActivity open(String prdtcode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SalesItem", new SalesItem("1002", 2, "綜合維他命 60錠", "s.jpg", "b.jpg",
                "<p>多種維生素與礦物質</p>", "", 650, 490, prdtcode));
        // An explicit intent for the activity, with the item in a Bundle under the extra key
        // bundle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesInfoActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(SalesInfoActivity.class, intent).setup().get();
    }

    @Test
    public void itemIsShownAndBuyingAsksForLogin() throws Exception {
        SalesInfoActivity info = open("A1002");
        TextView name = info.findViewById(R.id.txt_sales_name);
        // The name appears only after the detail arrives. The space in the parcel's name shows as
        // a line break.
        await(() -> name.getText().length() > 0);
        assertEquals("綜合維他命\n60錠", name.getText().toString());
        assertEquals("原價: $ 650", ((TextView) info.findViewById(R.id.txt_sales_price_old)).getText().toString());
        assertEquals("特價: $ 490", ((TextView) info.findViewById(R.id.txt_sales_price)).getText().toString());

        // The handler is called directly, so the view passed is null. With no login it starts
        // LoginActivity with goToSalesWeb, a web URL and a post body whose uid is empty and whose
        // target ends with code=A1002.
        info.onSubmitClick(null);
        Intent login = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("goToSalesWeb", false));
        assertEquals("https://www.shop.example/app/UuidAction.do", login.getStringExtra("webUrl"));
        assertEquals("uid=&target=https://www.shop.example/app/ECproductInfoAction.do?code=A1002",
                login.getStringExtra("postbody"));
    }

    @Test
    public void buyingWithNoItemStillAsksForLogin() {
        // An empty bundle carries no SalesItem, yet the screen still sets up and buying still
        // leads to login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesInfoActivity.class).putExtra("bundle", new Bundle());
        SalesInfoActivity info = Robolectric.buildActivity(SalesInfoActivity.class, intent).setup().get();
        info.onSubmitClick(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownItemGivesTheServersReason() throws Exception {
        // The backend holds no Z9999, and the reason in its reply comes back as a toast.
        open("Z9999");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("查無此商品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailMissingAFieldIsNotParsed() {
        // Only prdtcode and prdtname are given, so the parser returns null rather than a partial
        // item.
        assertNull(new SalesManager().JSONgetSalesItemInfo("{\"prdtcode\":\"A1002\",\"prdtname\":\"x\"}"));
    }
}
