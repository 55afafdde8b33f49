/*
 * Tests open MessageDetailActivity the way a notification or the list does: with a "bundle" extra
 * that holds the FcmMsg parcelable under "fcmMsg". They then check the shown title, the read flag
 * in the store and the "PREF_NOTIFY_BADGE" count. Messages arrive through
 * MessageActivityTest.push, so the push service both stores them and posts their notifications.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fakebackend.FakeBackend;

/** One message opened from its notification or the list: shown, marked read, the badge one lower. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {

    private FcmMsgDao dao;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        dao = new FcmMsgDao(Phone.freshStore());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void notificationOpensTheMessageAndMarksItRead() throws Exception {
        // Two unread pushes put the badge at 2, so opening one must leave 1.
        MessageActivityTest.push("/topics/event", "M1", "");
        MessageActivityTest.push("/topics/event", "M2", "");
        // Recovers the Intent wrapped by the first posted notification's PendingIntent, so the
        // screen starts with exactly what a tap would deliver; the msgid is read from that intent
        // instead of assuming M1 or M2.
        Intent open = shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        String msgid = ((FcmMsg) open.getBundleExtra("bundle").getParcelable("fcmMsg")).getMsgid();

        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();

        assertEquals("標題" + msgid, ((TextView) detail.findViewById(R.id.txt_msg_title)).getText().toString());
        assertEquals(1, prefs.getInt("PREF_NOTIFY_BADGE", 0));
        // The read flag is polled because it may be written after setup returns.
        Phone.await(() -> dao.getFcmMsgByMsgId(msgid).isReaded());
        assertTrue(dao.getFcmMsgByMsgId(msgid).isReaded());
    }

    @Test
    public void aMessageAlreadyReadLeavesTheBadge() throws Exception {
        // One push gives a badge of 1. The message is marked read in the store and passed in
        // directly, so opening it must not lower the badge to 0.
        MessageActivityTest.push("/topics/event", "M1", "");
        FcmMsg read = dao.getFcmMsgByMsgId("M1");
        read.setReaded(true);
        dao.update(read);
        Bundle bundle = new Bundle();
        bundle.putParcelable("fcmMsg", read);

        Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("bundle", bundle)).setup();

        assertEquals(1, prefs.getInt("PREF_NOTIFY_BADGE", 0));
    }
}
