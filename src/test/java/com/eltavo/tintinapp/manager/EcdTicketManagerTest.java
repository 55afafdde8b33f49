/*
 * Runs EcdTicketManager calls against the reset backend and puts each callback's result in a
 * shared slot, which await returns and clears. The order test places an order, places it again,
 * pays it directly through the backend's pos entry, and orders once more, checking the order
 * number at each step. The second test checks refused requests, the last one with the backend
 * stopped.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltavo.tintinapp.callback.JSONVolleyCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fakebackend.FakeBackend;

/** The storage-ticket rules EcdTicketManager rests on: orders, their payment, and refused requests. */
@RunWith(RobolectricTestRunner.class)
public class EcdTicketManagerTest {

    private final String[] outcome = new String[1];

    private final JSONVolleyCallback callback = new JSONVolleyCallback() {
        // On success this keeps the orderno field, or the description when there is none, so
        // replies without an order number still produce text.
        public void onSuccess(JSONObject result) { outcome[0] = result.optString("orderno", result.optString("description")); }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
    };

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private String await() throws InterruptedException {
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String o = outcome[0];
        // Cleared so the next await waits for a new reply instead of returning the last one again.
        outcome[0] = null;
        return o;
    }

    @Test
    public void openOrderIsGivenAgainUntilPaidAndSoldOutItemsAreRefused() throws Exception {
        EcdTicketManager m = new EcdTicketManager();
        m.addOrder("tintin01", "ECDT001", callback);
        String orderno = await();
        // While the first order is unpaid, ordering the same item for the same member hands back
        // that order, so the number repeats.
        m.addOrder("tintin01", "ECDT001", callback);
        assertEquals(orderno, await());

        assertEquals("{\"error\":\"200\",\"description\":\"付款完成: " + orderno + "\"}",
                FakeBackend.start().pos("ecdtpay", Map.of("orderno", orderno)));
        // The same payment a second time finds no pending order and gets 404.
        assertEquals("{\"error\":\"404\",\"description\":\"無此待付款訂單或條碼已逾時\"}",
                FakeBackend.start().pos("ecdtpay", Map.of("orderno", orderno)));
        m.addOrder("tintin01", "ECDT001", callback);
        // After payment a new order is made. Its number keeps the first ten characters of the old
        // one and ends in 0002.
        assertEquals(orderno.substring(0, 10) + "0002", await());

        m.addOrder("tintin01", "ECDT002", callback);
        // ECDT002 is refused with the generic contact-the-administrator text.
        assertEquals("failure 錯誤: 請聯絡系統管理員", await());
    }

    @Test
    public void unknownItemsAndItemsNotStoredAreRefused() throws Exception {
        EcdTicketManager m = new EcdTicketManager();
        m.getShopItemInfo("ECDT999", callback);
        assertEquals("failure 錯誤: 請聯絡系統管理員", await());
        m.getTicketBarcode("tintin01", "ECDT002", callback);
        assertEquals("failure 錯誤: 請聯絡系統管理員", await());

        // With the backend stopped, the item-list call reports the manager's own no-network text.
        FakeBackend.stop();
        m.getMyItemList("tintin01", callback);
        assertEquals("failure 請啟用網路連線取得我的寄庫商品資料", await());
    }
}
