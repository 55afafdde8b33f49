/*
 * Logs in through PaySupport before each test and drops the store afterwards, waiting on a
 * separate Outcome object for each call. The first test authorizes a mall payment with EpayManager
 * and feeds its trade into EchealthManager.ecAccStore. It checks that the trade is stored only
 * once and that an unknown trade number is refused. The second test reads the account, then clears
 * the backend's account rows and expects a 404.
 */
package com.eltavo.tintinapp.manager;

import static com.eltavo.tintinapp.PaySupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.callback.VolleyCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fakebackend.FakeBackend;

/** The health-fund calls' rules against the fake backend: storing a mall trade, opening an account. */
@RunWith(RobolectricTestRunner.class)
public class EchealthManagerTest {

    /**
     * Built from the Robolectric application and shared by both tests.
     */
    private final EchealthManager manager = new EchealthManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        PaySupport.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        PaySupport.forgetStore();
    }

    /** The outcome as "success|failure|404 " + the value handed on. */
    private static final class Outcome implements VolleyCallback {
        /**
         * Null until a callback runs; awaitOutcome polls it.
         */
        String value;

        public void onSuccess(Object result) { value = "success " + result; }
        public void onFailure(String result) { value = "failure " + result; }
        public void on404Failure(String result) { value = "404 " + result; }
    }

    private static String awaitOutcome(Outcome o) throws InterruptedException {
        // Each call gets its own Outcome, so nothing needs resetting between waits.
        return await(() -> o.value);
    }

    private static long balance() {
        // The Amount is cast to Number and read with longValue, so any numeric type stored in the
        // row compares as a long.
        return ((Number) FakeBackend.start().find("echealthaccounts", "mberno", "tintin01").get("Amount")).longValue();
    }

    @Test
    public void aMallTradeIsStoredOnceAndAnUnknownOneNot() throws Exception {
        Outcome auth = new Outcome();
        new EpayManager(RuntimeEnvironment.getApplication()).ecPayAuth("tintin01", "tok-1",
                new JSONArray("[{\"hid\":\"H002\",\"quantity\":\"2\"}]"), auth);
        // Strips the "success " prefix to parse the reply JSON; two units of H002 give an ecpoint
        // of 6000.
        JSONObject a = new JSONObject(awaitOutcome(auth).substring("success ".length()));
        assertEquals("6000", a.getString("ecpoint"));

        Outcome first = new Outcome();
        // Stores the trade using the amounts and trade number from the authorization reply.
        manager.ecAccStore("tintin01", a.getString("tradeamount"), a.getString("payamount"), a.getString("ecpoint"),
                a.getString("tradeno"), "tok-1", "1500", "0", first);
        assertTrue(awaitOutcome(first).startsWith("success "));
        Outcome again = new Outcome();
        // The same trade number again is refused with the already-stored text, even though the
        // amounts differ.
        manager.ecAccStore("tintin01", "6000", "6000", "6000", a.getString("tradeno"), "tok-1", "7500", "0", again);
        assertTrue(awaitOutcome(again).contains("此交易已完成儲值"));
        Outcome unknown = new Outcome();
        manager.ecAccStore("tintin01", "6000", "6000", "6000", "EC-NONE", "tok-1", "7500", "0", unknown);
        assertTrue(awaitOutcome(unknown).startsWith("404 "));
        // 7500 is the starting 1500, the Amount read in the second test, plus 6000 from the single
        // trade that was stored.
        assertEquals(7500, balance());
    }

    @Test
    public void theAccountIsReadUntilThereIsNone() throws Exception {
        Outcome found = new Outcome();
        manager.getAccStatus("tintin01", found);
        JSONObject account = new JSONObject(awaitOutcome(found).substring("success ".length()));
        assertEquals(1500, account.getInt("Amount"));
        assertEquals("Y", account.getString("Status"));

        // Clearing the rows leaves the member with no account, which getAccStatus reports through
        // on404Failure.
        FakeBackend.start().rows("echealthaccounts").clear();
        Outcome none = new Outcome();
        manager.getAccStatus("tintin01", none);
        assertEquals("404 尚未開通健康金帳戶", awaitOutcome(none));
    }
}
