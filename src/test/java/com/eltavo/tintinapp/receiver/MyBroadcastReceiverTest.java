/*
 * Checks MyBroadcastReceiver against a stored message and the PREF_NOTIFY_BADGE count in default
 * shared preferences. It delivers the same intent twice, so the second call meets a row that is
 * already gone and a badge that is already at zero.
 */
package com.eltavo.tintinapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A broadcast the host sends to delete a message: the row goes, the badge drops by one but not below zero. */
@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

    @Test
    public void deletesTheMessageAndLowersTheBadge() throws Exception {
        Application app = Phone.freshStore();
        FcmMsgDao dao = new FcmMsgDao(app);
        FcmMsg msg = new FcmMsg(0, "週末特賣", "全館九折", "", new Date(), false, "event", "", "M1", null, "", "");
        // The value save returns becomes the message's id before msg is put into the bundle, so
        // the intent carries the stored row's id.
        msg.setId((int) dao.save(msg));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("PREF_NOTIFY_BADGE", 1).commit();
        Bundle bundle = new Bundle();
        bundle.putParcelable("fcmMsg", msg);
        Intent intent = new Intent(app, MyBroadcastReceiver.class).putExtra("bundle", bundle);

        new MyBroadcastReceiver().onReceive(app, intent);
        assertNull(dao.getFcmMsgByMsgId("M1"));
        // The default of -1 makes a removed key fail this check instead of passing as 0.
        assertEquals(0, prefs.getInt("PREF_NOTIFY_BADGE", -1));

        // This is the second delivery. With the count already at 0, the next assertion shows the
        // count is not lowered to -1.
        new MyBroadcastReceiver().onReceive(app, intent);
        assertEquals(0, prefs.getInt("PREF_NOTIFY_BADGE", -1));
    }
}
