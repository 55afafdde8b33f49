/*
 * Undoes one delivered message: deletes the FcmMsg carried in the intent's "bundle" extra through
 * FcmMsgDao, then lowers by one the launcher badge count stored under PREF_NOTIFY_BADGE, the same
 * preference NotifyFcmReceiver raises, and writes the new value back.
 */
package com.eltavo.tintinapp.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";

    private FcmMsg fcmMsg;

    public MyBroadcastReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle  = intent.getBundleExtra("bundle");
        fcmMsg = bundle.getParcelable("fcmMsg");

        FcmMsgDao dao = new FcmMsgDao(context);
        if(fcmMsg != null)
            dao.delete(fcmMsg);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int badgeCount = prefs.getInt("PREF_NOTIFY_BADGE", 0);

        // Decrements but never goes below zero, so a stored 0 stays 0 and a stored 3 becomes 2.
        badgeCount = (badgeCount > 0)? badgeCount -1  : 0;

        Notification notification = new Notification();
        // On Xiaomi the count is attached to a Notification object; on other makers it is set on
        // the launcher directly.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            ShortcutBadger.applyNotification(context, notification, badgeCount);
        }
        else {
            ShortcutBadger.applyCount(context, badgeCount);
        }

        prefs.edit().putInt("PREF_NOTIFY_BADGE", badgeCount).apply();

    }
}
