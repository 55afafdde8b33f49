/*
 * Runs RedCardManager calls against the reset backend with two callbacks, one for general results
 * and one for point totals. Both write to one slot, which await returns and clears. In the backend
 * data, card 1234567890 is unbound, 2345678901 is bound and 9999999999 does not exist. The point
 * test also links a POS member number to the account partway through.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltavo.tintinapp.callback.RedPointVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.model.Ecappredcard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fakebackend.FakeBackend;

/** The red-card rules on the fake backend: whether a card is bound, who may bind it, points, unbinding. */
@RunWith(RobolectricTestRunner.class)
public class RedCardManagerTest {

    private final String[] outcome = new String[1];

    private final VolleyCallback callback = new VolleyCallback() {
        public void onSuccess(Object result) { outcome[0] = "success " + result; }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
    };

    private final RedPointVolleyCallback points = new RedPointVolleyCallback() {
        // Points arrive as an int, so a success prints just the number.
        public void onSuccess(int point) { outcome[0] = "success " + point; }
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
        String r = outcome[0];
        outcome[0] = null;
        return r;
    }

    @Test
    public void bindCheckTellsFreeBoundAndUnknownCards() throws Exception {
        RedCardManager manager = new RedCardManager();
        manager.checkRedCardBind(callback, "1234567890");
        // A result of false means the card exists and is unbound, true means it is bound, and an
        // unknown number fails.
        assertEquals("success false", await());
        manager.checkRedCardBind(callback, "2345678901");
        assertEquals("success true", await());
        manager.checkRedCardBind(callback, "9999999999");
        assertEquals("failure 錯誤:查無此紅利卡卡號", await());
    }

    @Test
    public void bindingNeedsTheHoldersNameAndBirthday() throws Exception {
        Ecappredcard card = new Ecappredcard();
        card.setCardno("1234567890");
        card.setName("王小明");
        card.setBirth("19910520");
        card.setMberno("");
        card.setUuid("00112233445566778899aabbccddeeff");
        card.setStatus("Y");
        // The backend refuses this binding because the name or birthday does not match the card's
        // record.
        new RedCardManager().updateRedCardBind(callback, card);
        assertEquals("failure 錯誤:持卡人姓名或生日與紅利卡資料不符", await());
    }

    @Test
    public void pointsComeFromTheCardOrTheLinkedPosMember() throws Exception {
        RedCardManager manager = new RedCardManager();
        manager.findPoint("tintin01", "3456789012", points);
        // A known card reports its points, 1200 here.
        assertEquals("success 1200", await());
        manager.findPoint("tintin01", "9999999999", points);
        // An unknown card goes to on404Failure here, while checkRedCardBind reported the same
        // number through onFailure.
        assertEquals("404 錯誤: 查無此紅利卡卡號", await());
        manager.findPoint("tintin01", "", points);
        // An empty card number is reported as no card bound.
        assertEquals("404 錯誤: 尚未綁定紅利卡", await());
        // Putting a POS member number on tintin01's backend row lets findPoint_Main find points
        // without a card: 120.
        FakeBackend.start().find("members", "mberno", "tintin01").put("pos_mberno", "P0001234");
        manager.findPoint_Main("tintin01", "", points);
        assertEquals("success 120", await());
    }

    @Test
    public void unbindingADeviceWithoutCardFails() throws Exception {
        new RedCardManager().unBindRedCard(callback, "00112233445566778899aabbccddeeff");
        // A device id with no bound card is refused.
        assertEquals("failure 錯誤:此裝置沒有綁定紅利卡", await());
    }
}
