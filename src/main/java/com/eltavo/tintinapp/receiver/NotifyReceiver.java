/*
 * Posts a ready-built Notification passed as the "notification" extra, under the id given to the
 * constructor or 12345 by default; a later post with the same id replaces the earlier one, and an
 * intent without the extra posts nothing.
 */
package com.eltavo.tintinapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyReceiver extends BroadcastReceiver {

    private static final int NOTIFICATION_DEFAULT_ID = 12345;
    public static String NOTIFICATION = "notification";

    private int notify_id;

    public NotifyReceiver(int notify_id) {
        this.notify_id = notify_id;
    }

    public NotifyReceiver() {
        notify_id = NOTIFICATION_DEFAULT_ID;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        if (notification != null) {
            nm.notify(notify_id, notification);
        }

    }



}
