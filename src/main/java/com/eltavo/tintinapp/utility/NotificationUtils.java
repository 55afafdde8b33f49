/*
 * scheduleNotification builds the Notification up front, puts it into a broadcast Intent for the
 * given receiver class and asks AlarmManager to send that broadcast at the computed time.
 * cancelReminder rebuilds a matching PendingIntent to remove it. Both must get the same receiver
 * class and request code, because those decide whether the two PendingIntents match. Each reminder
 * fires once; nothing here schedules it again.
 */
package com.eltavo.tintinapp.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.receiver.NotifyReceiver;

import java.util.Calendar;

/**
 * Reminders: a Notification handed to the receiver class by an AlarmManager broadcast at a given
 * month, day, hour and minute. The request code tells the reminders apart (1 coupons, 2 birthday).
 */
public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();
    private static final String CHANNEL_ID = "channel01";
    private static final String CHANNEL_NAME = "活動通知";

    /**
     * Schedules the reminder at the next time that month (0-based), day, hour and minute come
     * round; it replaces a reminder with the same request code.
     */
    public static void scheduleNotification(Context context, Class<?> cls, String title, String body, String message,
                                            int month, int dayOfMonth, int hourOfDay, int minute, int requestCode) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8 on; creating a channel with an id that already exists does
        // not duplicate it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_tr)
                .setAutoCancel(true);
        // Tapping the notification opens the app's launcher screen; without a launch intent the
        // notification has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The request code keeps the tap intents of different reminders apart.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();

        Intent intent = new Intent(context, cls);
        // The whole Notification travels in the extras, so its title and texts are fixed at
        // scheduling time.
        intent.putExtra(NotifyReceiver.NOTIFICATION, notification);
        // Extras do not count when matching, so FLAG_UPDATE_CURRENT reuses an existing
        // PendingIntent with the same class and code and replaces its extras; rescheduling
        // therefore changes the old reminder's content.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The calendar starts from now, so the year comes from the current date. It is lenient, so
        // day 31 in a 30-day month rolls into the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A month earlier in the year than the current one, or a time already passed today, gives
        // a past instant, which is moved a full year ahead.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // From Android 4.4 set() is inexact, so the broadcast may come somewhat late;
            // RTC_WAKEUP wakes the device for it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            Log.d(TAG, "reminder " + requestCode + " at " + calendar.getTime());
        }
    }

    /**
     * Cancels the reminder scheduled with that receiver class and request code, if any.
     */
    public static void cancelReminder(Context context, Class<?> cls, int requestCode) {
        Intent intent = new Intent(context, cls);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
        // cancelled; no extras are needed because they do not take part in matching.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup with the
            // same class and code finds nothing.
            pendingIntent.cancel();
        }
    }
}
