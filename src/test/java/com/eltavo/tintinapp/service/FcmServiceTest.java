/*
 * Feeds RemoteMessages, built from a sender and key/value pairs, to a freshly created FcmService.
 * It then reads the resulting rows through FcmMsgDao, the posted notifications through
 * Robolectric's shadow, and the PREF_NOTIFY_BADGE count. The token tests check the fcm_token
 * preference and FakeBackend's devices table. setUp resets the backend and the store so every
 * count starts at zero.
 */
package com.eltavo.tintinapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import fakebackend.FakeBackend;

/** Push messages and token refreshes as the messaging service hands them to FcmService. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private FcmMsgDao dao;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        Application app = Phone.freshStore();
        dao = new FcmMsgDao(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static FcmService service() {
        // Each call builds a new service, so nothing held by one instance carries over into the
        // next push.
        return Robolectric.buildService(FcmService.class).create().get();
    }

    private static void push(String from, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // keyValues alternates key and value. An odd count would throw
        // ArrayIndexOutOfBoundsException when the last key looks for its value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // from is either a /topics/ path or a sender id. The assertions read the stored topic from
        // it.
        service().onMessageReceived(new RemoteMessage(from, data));
    }

    @Test
    public void pushIsStoredNotifiedAndCounted() {
        // Sent to /topics/event, so the stored row's topic is expected to be "event".
        push("/topics/event", "title", "週末特賣", "body", "全館九折", "msgid", "M001", "htmlbody", "全館<b>九折</b>");

        FcmMsg stored = dao.getFcmMsgByMsgId("M001");
        assertEquals("event", stored.getTopic());
        assertFalse(stored.isReaded());
        assertEquals(1, notifications.size());
        assertEquals(1, prefs.getInt("PREF_NOTIFY_BADGE", 0));
        // the notification opens that stored row
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        FcmMsg shown = open.getBundleExtra("bundle").getParcelable("fcmMsg");
        // Matching ids show the notification carries the saved row, with its database id, and not
        // just the push as it arrived.
        assertEquals(stored.getId(), shown.getId());
    }

    @Test
    public void pushRules() {
        push("/topics/event", "title", "", "body", "沒有標題", "msgid", "M1");
        push("/topics/ecoupon", "title", "折價券", "body", "新券到了", "msgid", "M2");
        push("1000000000", "title", "你好", "body", "會員通知", "msgid", "M3", "mberno", "tintin01");
        // The same M3 push a second time: the member's row count below stays at one.
        push("1000000000", "title", "你好", "body", "會員通知", "msgid", "M3", "mberno", "tintin01");

        assertNull("no title: dropped", dao.getFcmMsgByMsgId("M1"));
        assertEquals("ecoupon", dao.getFcmMsgByMsgId("M2").getTopic());
        assertEquals("a direct send has no topic", "", dao.getFcmMsgByMsgId("M3").getTopic());
        assertEquals("one row per msgid", 1, dao.getFcmMsgsByMberno("tintin01").size());
        assertEquals(3, notifications.size());
        assertEquals("coupon topics leave the badge", 2, prefs.getInt("PREF_NOTIFY_BADGE", 0));
    }

    @Test
    public void newTokenIsStoredAndRegisteredForTheMember() throws Exception {
        Phone.logInOffline();
        // logInOffline makes tintin01 the current member, whom the device row is expected to name.
        service().onNewToken("token-1");

        assertEquals("token-1", prefs.getString("fcm_token", ""));
        // The device row reaches the backend after onNewToken returns, so the test polls for it.
        Phone.await(() -> FakeBackend.start().find("devices", "token", "token-1") != null);
        Map<String, Object> device = FakeBackend.start().find("devices", "token", "token-1");
        assertEquals("tintin01", device.get("mberno"));
        assertEquals("android", device.get("platform"));
    }

    @Test
    public void newTokenWithoutMemberIsOnlyStored() throws Exception {
        service().onNewToken("token-2");
        // With no member there is no row to wait for, so the test just idles before checking that
        // the devices table is still empty.
        Phone.idle(300);

        assertEquals("token-2", prefs.getString("fcm_token", ""));
        assertTrue(FakeBackend.start().rows("devices").isEmpty());
    }

    @Test
    public void pushWhoseImageDoesNotLoadIsStillNotified() throws Exception {
        // This image URL does not load, and the notification is expected anyway.
        push("/topics/event", "title", "週末特賣", "body", "全館九折", "msgid", "M001", "imgurl", "https://api.store.example/img/none");

        // The notification is posted after the image attempt ends, so the count is polled.
        Phone.await(() -> notifications.size() == 1);
        assertEquals(1, notifications.size());
    }
}
