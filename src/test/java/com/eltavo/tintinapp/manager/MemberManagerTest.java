/*
 * Calls MemberManager.memberlogin against the reset backend and waits by polling a one-slot
 * outcome while idling the main looper. The callback has a fourth branch, on405Failure, and each
 * branch prefixes its text so the assertions show which one ran. The last test stops the backend,
 * so tearDown starts it again for the tests that follow.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltavo.tintinapp.callback.LoginVolleyCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fakebackend.FakeBackend;

/** MemberManager's log-in against the fake backend: success, refusal, and no network. */
@RunWith(RobolectricTestRunner.class)
public class MemberManagerTest {

    private final String[] outcome = new String[1];

    private final LoginVolleyCallback callback = new LoginVolleyCallback() {
        // A success result is JSON, and only its name field is kept.
        public void onSuccess(Object result) { outcome[0] = "success " + ((JSONObject) result).optString("name"); }
        public void onFailure(String result) { outcome[0] = "failure " + result; }
        public void on404Failure(String result) { outcome[0] = "404 " + result; }
        public void on405Failure(String result) { outcome[0] = "405 " + result; }
    };

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    @After
    public void tearDown() {
        // Restarts the backend that the no-network test stopped; start is called only for that
        // effect.
        FakeBackend.start();
    }

    private String await() throws InterruptedException {
        // Returns null if nothing arrives within about six seconds. It does not clear the slot,
        // since each test waits only once.
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void rightPasswordGivesTheMembersData() throws Exception {
        new MemberManager().memberlogin("tintin01", "abc12345", callback);
        assertEquals("success 王小明", await());
    }

    @Test
    public void wrongPasswordGivesTheServersDescription() throws Exception {
        new MemberManager().memberlogin("tintin01", "wrong999", callback);
        // A wrong password comes back through onFailure with the server's description and no
        // status code.
        assertEquals("failure 會員帳號或密碼錯誤", await());
    }

    @Test
    public void noServerGivesTheNetworkText() throws Exception {
        // With no server, the manager's own network text is reported instead of a server reply.
        FakeBackend.stop();
        new MemberManager().memberlogin("tintin01", "abc12345", callback);
        assertEquals("failure 請啟用網路連線進行會員登入", await());
    }
}
