/*
 * Calls EcmrpManager against the reset backend. Each callback flattens its result into a string in
 * one shared slot, which await returns and clears. Gift lists are written as id-and-name pairs,
 * shop lists as name and remaining stock, and redemption replies as the text given. The redemption
 * test sends four requests in order, so each later refusal depends on the backend state the
 * earlier ones left.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltavo.tintinapp.callback.EcmrpVolleyCallback;
import com.eltavo.tintinapp.callback.EcmrpshopVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.model.Ecmrpshop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import fakebackend.FakeBackend;

/** The gift rules EcmrpManager rests on: what is on offer today, each shop's stock, and when a redemption is refused. */
@RunWith(RobolectricTestRunner.class)
public class EcmrpManagerTest {

    /**
     * Shared by every callback below; null means no reply yet.
     */
    private final String[] outcome = new String[1];

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private String await() throws InterruptedException {
        // Up to 300 rounds of 20 ms, idling the main looper each round so callbacks posted there
        // run.
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String o = outcome[0];
        outcome[0] = null;
        return o;
    }

    private final EcmrpVolleyCallback gifts = new EcmrpVolleyCallback() {
        public void onSuccess(List<Ecmrp> result) {
            StringBuilder s = new StringBuilder();
            // Each gift becomes "rpid name;", so gift 1 alone gives one such entry.
            for (Ecmrp e : result) s.append(e.getRpid()).append(' ').append(e.getName()).append(';');
            outcome[0] = s.toString();
        }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
    };

    private final VolleyCallback redeem = new VolleyCallback() {
        public void onSuccess(Object result) { outcome[0] = result.toString(); }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
    };

    @Test
    public void todayOffersRunningGiftsOnlyWithEachShopsStock() throws Exception {
        new EcmrpManager().getTodayEcmrpList(gifts);
        // Today's list holds only gift 1; the full list adds gift 2.
        assertEquals("1 丁丁保溫杯;", await());
        new EcmrpManager().getAllEcmrpList(gifts);
        assertEquals("1 丁丁保溫杯;2 環保購物袋;", await());

        // Per-shop stock for gift 1.
        new EcmrpManager().getTodayEcmrpshopList(1, new EcmrpshopVolleyCallback() {
            public void onSuccess(List<Ecmrpshop> result) {
                StringBuilder s = new StringBuilder();
                // Remaining stock is num minus regnum. The second shop's 0 is why the B01 request
                // below is refused.
                for (Ecmrpshop e : result) s.append(e.getName()).append(' ').append(e.getNum() - e.getRegnum()).append(';');
                outcome[0] = s.toString();
            }
            public void onFailure(String result) { outcome[0] = "failure " + result; }
            public void on404Failure(String result) { outcome[0] = "404 " + result; }
        });
        assertEquals("丁丁重慶店 27;丁丁板橋店 0;", await());
    }

    @Test
    public void redemptionIsRefusedOverTheCardLimitWithoutStockOrAfterTheEvent() throws Exception {
        EcmrpManager m = new EcmrpManager();
        // The first request takes 2 sets, which reaches this card's limit of 2, so the next
        // request on the same card is refused.
        m.sendEcmrpReq("XXXXXXXX11112222", "0911222333", "A01", 2, 1, 2, redeem);
        assertEquals("兌換成功", await());
        m.sendEcmrpReq("XXXXXXXX11112222", "0911222333", "A01", 1, 1, 2, redeem);
        assertEquals("failure 錯誤:一卡限兌2組, 此卡已兌換2組", await());
        // A different card at B01, where the stock left is 0.
        m.sendEcmrpReq("XXXXXXXX33334444", "0911222333", "B01", 1, 1, 2, redeem);
        assertEquals("failure 錯誤:此分店庫存不足", await());
        // Gift 2, which is not in today's list, is refused as outside its redemption period.
        m.sendEcmrpReq("XXXXXXXX33334444", "0911222333", "A01", 1, 2, 2, redeem);
        assertEquals("failure 錯誤:此兌換禮品不在兌換期間內", await());
    }
}
