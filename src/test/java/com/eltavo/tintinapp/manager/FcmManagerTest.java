/*
 * Calls the FcmManager singleton with the Robolectric application and records each callback in a
 * field that await reads and clears. Registering a token needs a member the backend knows.
 * Deleting is given only the context; it succeeds after a successful registration and is refused
 * when none took place. After a successful delete the devices table is empty.
 */
package com.eltavo.tintinapp.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.callback.VolleyCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fakebackend.FakeBackend;

/** The push server's device tokens: registered for a member, deleted on log-out, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class FcmManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a reply arrives.
     */
    private String outcome;

    private final VolleyCallback callback = new VolleyCallback() {
        public void onSuccess(Object result) { outcome = "success " + result; }
        public void onFailure(String result) { outcome = "failure " + result; }
        public void on404Failure(String result) { outcome = "404 " + result; }
    };

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private String await() throws InterruptedException {
        // Clears the field after reading, so the next call waits for its own reply.
        Phone.await(() -> outcome != null);
        String o = outcome;
        outcome = null;
        return o;
    }

    @Test
    public void tokenIsRegisteredThenDeleted() throws Exception {
        FcmManager.getInstance().updateFcmDevToken(app, "tintin01", "", "token-1", "", callback);
        assertEquals("success 更新token成功: 裝置token已更新", await());

        FcmManager.getInstance().deleteFcmDevToken(app, callback);
        assertEquals("success 更新token成功: 裝置token已刪除", await());
        // The delete removes the only device row the registration created.
        assertEquals(0, FakeBackend.start().rows("devices").size());
    }

    @Test
    public void unknownMemberOrDeviceIsRefused() throws Exception {
        // An unknown member id comes back through onFailure with 404 inside the text, not through
        // on404Failure.
        FcmManager.getInstance().updateFcmDevToken(app, "nobody", "", "token-1", "", callback);
        assertEquals("failure 錯誤: 404, 原因: 查無此會員帳號", await());

        FcmManager.getInstance().deleteFcmDevToken(app, callback);
        // With no device registered, the delete is refused as well.
        assertEquals("failure 錯誤: 404, 原因: 查無此裝置", await());
    }
}
