/*
 * Turns an FcmMsg from the intent's "bundle" extra into a system notification. onReceive loads the
 * message's image with Glide when it has an image URL and hands the bitmap, or null, to doNotify;
 * without a URL it calls doNotify at once. doNotify builds a tap intent that opens
 * MessageDetailActivity with the same message and registers the channel on Android O and later. It
 * then raises the shared PREF_NOTIFY_BADGE count that MyBroadcastReceiver lowers, and posts under
 * the tag "tintin" with a random id from generateRandom.
 */
package com.eltavo.tintinapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.MessageDetailActivity;
import com.eltavo.tintinapp.model.FcmMsg;

import java.util.Date;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotifyFcmReceiver extends BroadcastReceiver {

    public static final String TAG = "NotifyFcmReceiver";
    private final String NOTIFY_TAG = "tintin";
    /**
     * Set in onReceive and read again by the Glide callbacks, which run after onReceive has
     * returned.
     */
    private FcmMsg fcmMsg;

    public NotifyFcmReceiver() {}

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(TAG, "  xxxx  DO SEND Notification()");

        Bundle bundle  = intent.getBundleExtra("bundle");
        // Without a bundle the field keeps its previous value, which is null on a fresh instance,
        // so the check below returns.
        if(bundle != null) {
            fcmMsg = bundle.getParcelable("fcmMsg");
        }

        /* ---  if fcmMsg not exist, do nothing */
        if(fcmMsg == null)
            return;

        String url = fcmMsg.getImgurl();
        if(url != null && !url.isEmpty()) {
            // When there is an image, the notification is posted from the Glide callback, after
            // onReceive has returned; goAsync keeps the broadcast open until the callback finishes it.
            final PendingResult pendingResult = goAsync();
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .override(-1, -1)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            doNotify(fcmMsg, resource, context);
                            pendingResult.finish();
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            doNotify(fcmMsg, null, context);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            doNotify(fcmMsg, null, context);
                            pendingResult.finish();
                        }
                    });
        }
        else {
            // No image to load, so the notification is posted straight away and gets the inbox
            // style.
            doNotify(fcmMsg, null, context);
        }
    }


    private void doNotify(FcmMsg fcmMsg, Bitmap bitmap, Context context) {

        //generate random int for PendingIntent id / Notification id

        int random = generateRandom();
        Bundle bundle = new Bundle();
        bundle.putParcelable("fcmMsg", fcmMsg);

        Intent result = new Intent(context, MessageDetailActivity.class);
        result.putExtra("bundle", bundle);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK makes the
        // detail screen open in a fresh task.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, random, result,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);


        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                .setSummaryText(fcmMsg.getBody());
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .setSummaryText(fcmMsg.getBody());

        // Decoded on every call and used as the large icon whatever the message contains.
        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.push);
        Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        long when = new Date().getTime();

        if(bitmap != null) {
            pictureStyle.bigPicture(bitmap);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification is only shown through a channel, so "channel01" is
        // created here and the builder below must name the same id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //通知渠道的id
            String CHANNEL_ONE_ID = "channel01";
            //通知渠道的名称
            String CHANNEL_ONE_NAME = "活動通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            android.app.NotificationChannel mChannel = null;
            mChannel = new android.app.NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, importance);
            Log.d(TAG, " xxxxxx CREATE CHANNEL ");
            if (notificationManager != null) {
                Log.d(TAG, " xxxxxx DO CREATE CHANNEL ");
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context , "channel01")
                .setContentTitle(fcmMsg.getTitle())
                .setContentText(Html.fromHtml(fcmMsg.getBody()))
                .setAutoCancel(true)
                .setSound(notifySound)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSmallIcon(R.drawable.ic_tr)
                .setLargeIcon(largeBitmap);

        builder.setWhen(when);

        // The style choice follows the URL, not the loaded bitmap: after a failed image load the
        // big-picture style is still used, with no picture set.
        if(fcmMsg.getImgurl() != null && !fcmMsg.getImgurl().isEmpty())
                builder.setStyle(pictureStyle);
        else
            builder.setStyle(inboxStyle);

        Notification notification = builder.build();
        // Assigns the field outright, leaving only the auto-cancel flag set.
        notification.flags = Notification.FLAG_AUTO_CANCEL;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read, add one, apply, then store: with a stored 4 the badge shows 5 and 5 is saved.
        int badgeCount = prefs.getInt("PREF_NOTIFY_BADGE", 0);
        badgeCount++;

        // attach badger number
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            // On Xiaomi the count rides on this notification, so this has to happen before notify
            // below posts it.
            ShortcutBadger.applyNotification(context, notification, badgeCount);
        }
        else {
            ShortcutBadger.applyCount(context, badgeCount);
        }

        prefs.edit().putInt("PREF_NOTIFY_BADGE", badgeCount).apply();


        if (notificationManager != null) {
            // The tag together with the random id identifies this notification; posting again with
            // both would replace it.
            notificationManager.notify(NOTIFY_TAG, random, notification);
        }
        else {
            Log.e(TAG, "SEND NOTIFY FAILED");
        }

        Log.d(TAG, " xxxx  DONE SEND Notification()");

    }

    private int generateRandom(){
        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so ids fall between 1000 and 9998 inclusive.
        return random.nextInt(8999) + 1000;
    }


}
