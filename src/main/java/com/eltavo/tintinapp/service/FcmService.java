/*
 * Turns Firebase Cloud Messaging data messages and locally scheduled messages into stored records
 * and system notifications, and keeps the device token in sync with the server. A pushed message
 * flows from onMessageReceived, and a local one from doSendLocalNotification, into
 * sendDataNotification, which saves it to the database first. Pushed messages then go to
 * setupNotification and doNotifyIt to be posted at once. Local ones go to setupNotification_Local,
 * which arms an alarm that later fires NotifyFcmReceiver. onNewToken stores the token in default
 * shared preferences and pushes it to the server through FcmManager only when it has changed and a
 * member number exists.
 */
package com.eltavo.tintinapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.MessageDetailActivity;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.receiver.NotifyFcmReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "MAX_" + FcmService.class.getSimpleName();

    private final String NOTIFY_TAG = "tintin";
    private final int MAX_LIMIT_NOTIFY = 1000;

    private static final int MSG_NOTIFY = 1;

    /**
     * Application context, filled lazily by onMessageReceived and doUpdateToken;
     * doSendLocalNotification uses the context passed to it instead.
     */
    Context context;

    /**
     * Overwritten by every sendDataNotification call, so these hold only the most recently saved
     * message.
     */
    FcmMsgDao fcmMsgDao;
    FcmMsg fcmMsg;

    private final Bitmap fcm_bitmap = null;

    public FcmService() {
    }

    @Override
    public void onNewToken(String pToken) {
        super.onNewToken(pToken);

        Log.d(TAG, "TOKEN: " + pToken);
        // An empty token is logged but never stored or sent.
        if (!pToken.isEmpty()) {
            doUpdateToken(pToken);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage pRemoteMsg) {
        Log.d(TAG, " xxxxoooo REMOTE MSG: " + pRemoteMsg.toString());

        // The service can receive a message before any other method has set the context, so it is
        // fetched here on first use.
        if (null == context) {
            context = getApplicationContext();
        }

        // Messages with no sender are dropped silently; the topic is needed later to decide
        // whether the badge count changes.
        if (null != pRemoteMsg.getFrom()) {
            String topic = pRemoteMsg.getFrom();
            // A topic sender such as "/topics/news" becomes "news"; any sender without "/topics/"
            // leaves the topic empty.
            if (!topic.isEmpty() && topic.contains("/topics/")) {
                topic = topic.replace("/topics/", "");
            } else {
                topic = "";
            }

            // Only the data payload is read; each missing key becomes an empty string, so
            // sendDataNotification never receives null from this path.
            if (pRemoteMsg.getData().size() > 0) {
                String title = (null != pRemoteMsg.getData().get("title")) ? pRemoteMsg.getData().get("title") : "";
                String body = (null != pRemoteMsg.getData().get("body")) ? pRemoteMsg.getData().get("body") : "";
                String imgUrl = (null != pRemoteMsg.getData().get("imgurl")) ? pRemoteMsg.getData().get("imgurl") : "";
                String link_url = (null != pRemoteMsg.getData().get("linkurl")) ? pRemoteMsg.getData().get("linkurl") : "";
                String msgId = (null != pRemoteMsg.getData().get("msgid")) ? pRemoteMsg.getData().get("msgid") : "";
                String htmlbody = (null != pRemoteMsg.getData().get("htmlbody")) ? pRemoteMsg.getData().get("htmlbody") : "";
                String mberno = (null != pRemoteMsg.getData().get("mberno")) ? pRemoteMsg.getData().get("mberno") : "";

                // A null notify time and pIsLocal false send the message down the
                // immediate-notification path.
                sendDataNotification(context, topic, title, body, imgUrl, link_url, msgId, null, false, htmlbody, mberno);

            } else {
                Log.w(TAG, " XXXX Message data is empty ");
            }
        }
    }


    /**
     * 更新firebase token
     */
    private void doUpdateToken(final String pToken) {
        if (null == context) {
            context = getApplicationContext();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default means a first run counts as a changed token.
        String oldToken = sp.getString("fcm_token", "");

        if (null != oldToken) {
            // The new token is saved before the server call and whatever its outcome, so a later
            // call with the same token skips the update.
            if (oldToken.isEmpty() || !oldToken.equals(pToken)) {
                //Save current token
                sp.edit().putString("fcm_token", pToken).apply();

                EcmemberDao ecmemberDao = new EcmemberDao(context);
                // The member number comes from the stored member record, or is empty when there is
                // none; without it the token is only saved locally.
                String ecMberNo = null != ecmemberDao.getAllEcmember() ? ecmemberDao.getAllEcmember().getMberno() : "";

                //If ecmember exists
                if (null != ecMberNo && !ecMberNo.isEmpty()) {
                    //Register token onto server
                    FcmManager.getInstance().updateFcmDevToken(context, ecMberNo, oldToken, pToken, "", new VolleyCallback() {
                        @Override
                        public void onSuccess(Object pResult) {
                            Log.d(TAG, "MAIN, doUpdateToken SUCCESS: " + pResult.toString());
                        }

                        @Override
                        public void onFailure(String pError) {
                            Log.e(TAG, "MAIN, doUpdateToken FAILED: " + pError);
                        }

                        @Override
                        public void on404Failure(String pErrMsg) {
                            // A 404 is handled exactly like any other failure: it is only logged.
                            onFailure(pErrMsg);
                        }
                    });
                } else {
                    Log.d(TAG, "mberno is empty, do not update token");
                }
            }
        }
    }


    /**
     * 發送本地通知
     */
    public void doSendLocalNotification(Context ctx, FcmMsg pFcmMsg, Date pNotifyDt) {
        // A null message does nothing. The message's own fields are reused, but the notify time
        // comes from pNotifyDt, which setupNotification_Local needs to be non-null.
        if (null != pFcmMsg) {
            String title = pFcmMsg.getTitle();
            String body = pFcmMsg.getBody();
            String imgUrl = pFcmMsg.getImgurl();
            String linkUrl = pFcmMsg.getLinkurl();
            String msgId = pFcmMsg.getMsgid();
            String htmlBody = pFcmMsg.getHtmlbody();
            String mberNo = pFcmMsg.getMberno();

            sendDataNotification(ctx, pFcmMsg.getTopic(), title, body, imgUrl, linkUrl, msgId, pNotifyDt, true, htmlBody, mberNo);
        }
    }


    /**
     * Persists the message, then dispatches it; pIsLocal chooses between an alarm for later and a
     * notification now.
     */
    private void sendDataNotification(Context pContext, String pTopic, String pTitle, String pBody, String pImgUrl, String pLinkUrl, String pMsgId, Date pNotifyDt, boolean pIsLocal, String pHtmlBody, String pMberNo) {
        // A message lacking a title or body is neither saved nor shown.
        if (pTitle.isEmpty() || pBody.isEmpty()) {
            Log.w(TAG, "title.isEmpty() || body.isEmpty()");
            return;
        }

        //Save to DB firstly
        fcmMsgDao = new FcmMsgDao(pContext);

        fcmMsg = new FcmMsg();
        fcmMsg.setTitle(pTitle);
        fcmMsg.setBody(pBody);
        fcmMsg.setTopic(pTopic);
        fcmMsg.setImgurl(pImgUrl);
        fcmMsg.setLinkurl(pLinkUrl);
        fcmMsg.setMsgid(pMsgId);
        fcmMsg.setHtmlbody(pHtmlBody);
        fcmMsg.setMberno(pMberNo);
        Date recvDate = new Date();
        fcmMsg.setRecvDateTime(recvDate);
        fcmMsg.setReaded(false);
        fcmMsg.setNotifyDateTime(pNotifyDt);

        // The generated row id is cast to int and set before the message is parcelled, so the
        // detail screen and receiver get the database id.
        fcmMsg.setId((int) fcmMsgDao.save(fcmMsg));

        if (pIsLocal) {
            setupNotification_Local(fcmMsg, pContext, pNotifyDt);

        } else {
            setupNotification(fcmMsg, pContext, pTopic, pTitle, pBody, pImgUrl, pLinkUrl, pNotifyDt);
        }
    }


    /**
     * 本地推播通知設定
     */
    private void setupNotification_Local(FcmMsg pFcmMsg, Context ctx, Date pNotifyDt) {
        Log.d(TAG, " xxxx DO setupNotification_Local");

        // The random request code keeps this PendingIntent apart from others, so extras from one
        // message do not overwrite another's.
        int requestID = generateRandom();

        Bundle mBundle = new Bundle();
        mBundle.putParcelable("fcmMsg", pFcmMsg);


        Intent intent = new Intent(ctx, NotifyFcmReceiver.class);
        intent.putExtra("bundle", mBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A broadcast to NotifyFcmReceiver carries the parcelled message under "fcmMsg" inside the
        // "bundle" extra; FLAG_ONE_SHOT lets the PendingIntent fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestID, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (null != manager) {
            Log.d(TAG, "SET ALARMTIME: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(pNotifyDt));
            long alarmTime = pNotifyDt.getTime();
            // RTC_WAKEUP uses wall-clock time and wakes the device, so the alarm fires at the
            // stored notify time even when asleep.
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        Log.d(TAG, " xxxx DONE setupNotification_Local");

    }


    private void setupNotification(FcmMsg pFcmMsg, Context pContext, String pTopic, String pTitle, String pBody, String pImageUrl, String pUrl, Date pNotifyDt) {
        // The same random number serves as the PendingIntent request code and as the notification
        // id passed to doNotifyIt.
        int requestID = generateRandom();

        Bundle mBundle = new Bundle();
        mBundle.putParcelable("fcmMsg", pFcmMsg);

        Intent intent = new Intent(pContext, MessageDetailActivity.class);
        intent.putExtra("bundle", mBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens MessageDetailActivity in a fresh task with the saved
        // message; FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent.
        PendingIntent pending_intent = PendingIntent.getActivity(pContext, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d(TAG, " IMG_URL: " + pImageUrl);
        // With an image URL, posting waits for Glide to load it asynchronously; all three
        // callbacks post the notification, so a failed or cleared load still shows it without the
        // picture.
        if (null != pImageUrl && !pImageUrl.isEmpty()) {
            Glide.with(pContext)
                    .asBitmap()
                    .load(pImageUrl)
                    .override(-1, -1)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap pResource, @Nullable Transition<? super Bitmap> pTransition) {
                            doNotifyIt(pContext, pTopic, pTitle, pBody, pImageUrl, requestID, pNotifyDt, pending_intent, pResource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable pPlaceholder) {
                            doNotifyIt(pContext, pTopic, pTitle, pBody, pImageUrl, requestID, pNotifyDt, pending_intent, null);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable pErrorDrawable) {
                            doNotifyIt(pContext, pTopic, pTitle, pBody, pImageUrl, requestID, pNotifyDt, pending_intent, null);
                        }
                    });
        } else {
            doNotifyIt(pContext, pTopic, pTitle, pBody, pImageUrl, requestID, pNotifyDt, pending_intent, null);
        }
    }


    private void doNotifyIt(Context ctx, String pTopic, String pTitle, String pBody, String imgUrl, int requestID, Date pNotifyDt, PendingIntent pending_intent, @Nullable Bitmap resource) {
        Log.d(TAG, "  xxxx  DO SEND Notification()");
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .setSummaryText(pBody);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .setSummaryText(pBody);

        // The large icon is always the bundled push drawable; a downloaded image only ever appears
        // as the expanded big picture.
        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.push);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        long when = new Date().getTime();

        if (null != resource) {
            bigPictureStyle.bigPicture(resource);
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the builder's "channel01" must exist before notify, so it is
        // created, with high importance, before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel01", "活動通知", NotificationManager.IMPORTANCE_HIGH);
            Log.d(TAG, " xxxxxx CREATE CHANNEL ");
            if (null != notificationManager) {
                Log.d(TAG, " xxxxxx DO CREATE CHANNEL ");
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "channel01")
                .setContentTitle(pTitle)
                .setContentText(pBody)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pending_intent)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSmallIcon(R.drawable.ic_tr)
                .setLargeIcon(largeIcon);

        // A scheduled message shows its notify time as the timestamp; an immediate one shows the
        // moment it was built.
        if (null != pNotifyDt) {
            builder.setWhen(pNotifyDt.getTime());
        } else {
            builder.setWhen(when);
        }

        // Big-picture style is chosen whenever a URL was given, even if the bitmap failed to load;
        // otherwise the inbox style shows the body as summary.
        if (null != imgUrl) {
            if (!imgUrl.isEmpty()) {
                builder.setStyle(bigPictureStyle);
            } else {
                builder.setStyle(inboxStyle);
            }
        } else {
            builder.setStyle(inboxStyle);
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // The three coupon topics, compared ignoring case, are left out of the badge count; every
        // other topic adds one to the stored count.
        if (!pTopic.equalsIgnoreCase("ecoupon") && !pTopic.equalsIgnoreCase("ecoupon_test") && !pTopic.equalsIgnoreCase("my_test_ecoupon")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            int badge = sp.getInt("PREF_NOTIFY_BADGE", 0);
            badge++;

            //Setup badge
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                ShortcutBadger.applyNotification(ctx, notification, badge);

            } else {
                ShortcutBadger.applyCount(ctx, badge);
            }

            sp.edit().putInt("PREF_NOTIFY_BADGE", badge).apply();
        }

        //Send out notification
        if (null != notificationManager) {
            // The tag plus the random id identify the notification; one posted with the same pair
            // replaces the earlier one.
            notificationManager.notify(NOTIFY_TAG, requestID, notification);
        } else {
            Log.e(TAG, "SEND NOTIFY FAILED");
        }

        Log.d(TAG, "  xxxx  DONE SEND Notification()");
    }


    /**
     * Returns a value from 1000 to 9998: nextInt(8999) gives 0 to 8998, and adding 1000 shifts it,
     * e.g. 0 becomes 1000 and 8998 becomes 9998.
     */
    private int generateRandom() {
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

}
