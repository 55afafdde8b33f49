/*
 * Calls DMManager.unDMScribe against the reset backend and reads the callback's outcome: a prefix
 * naming the callback method that ran, followed by the value it received. One case checks that the
 * cancellation row is stored. The other sends a short phone number, which the backend refuses with
 * status 400 and a reason.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltavo.tintinapp.callback.VolleyCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fakebackend.FakeBackend;

/** Cancelling the paper DM (settings): the server keeps name and phone, or says what is wrong. */
@RunWith(RobolectricTestRunner.class)
public class DMManagerTest {

    /**
     * A one-slot array so the anonymous callback can write into it; null means no reply yet.
     */
    private final String[] outcome = new String[1];

    private final VolleyCallback callback = new VolleyCallback() {
        public void onSuccess(Object result) { outcome[0] = "success " + result; }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
    };

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private String await() throws InterruptedException {
        // Polls up to 300 times at 20 ms, about six seconds, idling the main looper each round so
        // callbacks posted there run. It returns null on timeout, which then fails the equals
        // check.
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void cancelIsKept() throws Exception {
        new DMManager().unDMScribe("王小明", "0223456789", callback);
        assertEquals("success 取消紙本DM訂閱成功", await());
        // The first dmcancels row holds the phone number that was sent.
        assertEquals("0223456789", FakeBackend.start().rows("dmcancels").get(0).get("telno"));
    }

    @Test
    public void badPhoneGivesTheReason() throws Exception {
        new DMManager().unDMScribe("王小明", "12345", callback);
        // 12345 is refused; the failure text carries both the status and the server's reason.
        assertEquals("failure 錯誤: 400, 原因: 電話格式錯誤", await());
    }
}
