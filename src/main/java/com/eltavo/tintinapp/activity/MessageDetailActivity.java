/*
 * Shows one push message passed in the launching intent's "bundle" extra: its title, its body
 * rendered from HTML with tappable links, and an optional image loaded by Glide and scaled to the
 * view's width. When an unread message is opened, it lowers the launcher badge count kept in
 * default shared preferences. It also saves the message as read through FcmMsgDao on a background
 * FcmTask, which shows a blocking spinner while it works. deleteMsg runs the same task in delete
 * mode and closes the screen when it ends, and onPause cancels a running task and dismisses its
 * dialog. Back and the toolbar home arrow return to MainActivity when this screen is the only one
 * in its task.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.eltavo.library.photoview.PhotoView;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessageDetailActivity extends BaseActivity {
    private Context context;
    private static final String TAG = MessageDetailActivity.class.getSimpleName();
    private FcmMsg fcmMsg;
    private Activity activity;

    private TextView txt_msg_title;
    private TextView txt_msg_body;
    private ImageView img_msg;
    private Bitmap bitmap;
    private FcmMsgDao fcmMsgDao;
    /**
     * Last FcmTask started; updateReaded checks it so a second read-update is not started while
     * one is pending, and onPause cancels it while it runs.
     */
    private AsyncTask fcmUpdateTask;
    /**
     * Spinner shared with the current FcmTask; it is replaced each time a task is prepared and is
     * dismissed by the task, by onPause and by onDestroy.
     */
    private ProgressDialog dialog;

    private ScaleGestureDetector mScaleGestureDetector;

    private final float mScaleFactor = 1.0f;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_message_detail);
        activity = this;
        // Application context, handed to the DAO, the shared preferences and the badge calls.
        context = this.getApplicationContext();

        Fresco.initialize(this);
        try {
            Bundle b = getIntent().getBundleExtra("bundle");
            if (b != null) {
                fcmMsg = b.getParcelable("fcmMsg");
            } else {
                Toast.makeText(activity, "1 資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                // finish() does not return from this method, so the setup below still runs; any
                // exception it throws lands in the catch below.
                finish();
            }
            initSelfActionBar();
            // initObjView must run before updateReaded because it creates fcmMsgDao, which
            // updateReaded passes to the task.
            initObjView();
            if (fcmMsg != null) {
                updateReaded();
            }
        } catch (Exception e) {
            // Any failure during setup is logged, reported with a toast and closes the screen.
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = findViewById(R.id.default_toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //add back arrow to toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The back arrow is decoded at a size suited to the device and replaces the default
            // indicator; the decoded bitmap is kept in the field.
            int length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, length, length);
            //change default back arrow icon
            Drawable homeAsUpIndicator = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, " xxx getFragmentManager().getBackStackEntryCount(): " + getFragmentManager().getBackStackEntryCount());

        if (item.getItemId() == android.R.id.home) {
            // When this screen is the only one in its task, going back would leave the app, so
            // MainActivity is started and this screen closed instead.
            if (isTaskRoot()) {
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }
        }
        // The home item still falls through to the superclass after being handled above.
        return super.onOptionsItemSelected(item);
    }

    public void initObjView() throws NullPointerException {
        txt_msg_title = findViewById(R.id.txt_msg_title);
        txt_msg_body = findViewById(R.id.txt_msg_body);
        img_msg = findViewById(R.id.img_msg);

        txt_msg_title.setText(fcmMsg.getTitle());
        // The body is set only for non-empty HTML; otherwise the layout's own text stays.
        if (fcmMsg.getHtmlbody() != null && !fcmMsg.getHtmlbody().isEmpty()) {
            // 訊息內容為 html文字, 將 html轉文字顯示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //to support android 7.0 and the above version
                Log.d(TAG, "1 Html.fromHtml(fcmMsg.getHtmlbody()): " + Html.fromHtml(fcmMsg.getHtmlbody(), Html.FROM_HTML_MODE_LEGACY));
                txt_msg_body.setText(Html.fromHtml(fcmMsg.getHtmlbody(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                // Older platforms use the one-argument overload, which takes no mode flag.
                Log.d(TAG, "2 Html.fromHtml(fcmMsg.getHtmlbody()): " + Html.fromHtml(fcmMsg.getHtmlbody()));
                txt_msg_body.setText(Html.fromHtml(fcmMsg.getHtmlbody()));
            }
        }
        // Makes links in the converted HTML respond to taps instead of only showing as styled
        // text.
        txt_msg_body.setMovementMethod(LinkMovementMethod.getInstance());

        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        // Created here, so updateReaded, called after this in onCreate, has a DAO to hand to the
        // task.
        fcmMsgDao = new FcmMsgDao(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true below, so every touch reaching the activity counts as handled; the scale
        // detector only sees events once it has been set.
        if (mScaleGestureDetector != null) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }


    private void showImageDialog(Bitmap bitmap) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = getLayoutInflater();
            // Passing the content root with attachToRoot false gives the inflated view layout
            // params for that parent without adding it there.
            View dialogView = inflater.inflate(R.layout.dialog_imageview, (ViewGroup) findViewById(android.R.id.content), false);

            PhotoView photoView = dialogView.findViewById(R.id.dialog_img);
            photoView.setImageBitmap(bitmap);
            builder.setView(dialogView);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            // Failures while building or showing the dialog are only logged.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus gain and loss, so the image is requested again each time; nothing is
        // loaded when the message has no image URL.
        if (fcmMsg.getImgurl() != null && !fcmMsg.getImgurl().isEmpty()) {

            // The cache key is the current hour, so a copy loaded at 10:15 is reused at 10:50,
            // while a load at 11:05 has a new key and fetches again.
            Glide.with(this)
                    .asBitmap()
                    .load(fcmMsg.getImgurl())
                    .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.loading_placeholder)
                    .into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            img_msg.setImageBitmap(resource);
                            img_msg.setScaleType(ImageView.ScaleType.FIT_XY);

                            // Scales the bitmap to the view's current width, keeping its aspect
                            // ratio: a view 1080 px wide showing a 540x300 bitmap gives ratio 2.0,
                            // so the view is sized 1080x600.
                            double ratio = (double) img_msg.getWidth() / resource.getWidth();
                            Long width = Math.round(resource.getWidth() * ratio);
                            Long height = Math.round(resource.getHeight() * ratio);

                            // Width and height are written into the view's existing layout params
                            // rather than into new ones.
                            img_msg.getLayoutParams().width = width.intValue();
                            Log.d(TAG, " xxx NEW HEIGHT: " + resource.getHeight() * ratio);
                            img_msg.getLayoutParams().height = height.intValue();
                            img_msg.setImageBitmap(resource);
                            img_msg.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Same task-root rule as the toolbar home arrow in onOptionsItemSelected.
        if (isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void updateReaded() throws NullPointerException {
        // 若訊息尚未讀, 去扣掉 badge value, 同時更新訊息為已讀
        if (!fcmMsg.isReaded()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int notifyBadge = sharedPref.getInt("PREF_NOTIFY_BADGE", 0);
            // The badge never goes below zero: a stored 3 becomes 2, while a stored 0 or a
            // negative value becomes 0.
            if (notifyBadge > 0) {
                notifyBadge -= 1;
            } else {
                notifyBadge = 0;
            }
            // The launcher badge and the stored count get the same value, so the next decrement
            // starts from it.
            ShortcutBadger.applyCount(context, notifyBadge);
            sharedPref.edit().putInt("PREF_NOTIFY_BADGE", notifyBadge).apply();

            // Marked read in memory first; this same object is handed to FcmTask for saving.
            fcmMsg.setReaded(true);
            // Built here but shown only by the task's onPreExecute.
            dialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setMessage("載入中,請稍候...");

            // A new update starts only when no task exists or the last one has finished; while one
            // is pending or running, nothing starts and this dialog is never shown.
            if (fcmUpdateTask == null) {
                fcmUpdateTask = new FcmTask(this, dialog, fcmMsgDao, fcmMsg, false).execute((Void) null);
            } else if (fcmUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
                fcmUpdateTask = new FcmTask(this, dialog, fcmMsgDao, fcmMsg, false).execute((Void) null);
            }
        } else {
            Log.d(TAG, " MSG IS READED ");
        }

    }

    public void deleteMsg() {
        dialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("刪除中,請稍候...");
        // Replaces fcmUpdateTask whatever its state; when this task ends it closes the screen.
        fcmUpdateTask = new FcmTask(this, dialog, fcmMsgDao, fcmMsg, true).execute((Void) null);
    }

    @Override
    protected void onPause() {
        // Only a running task is cancelled, and cancel(true) may interrupt its thread; a cancelled
        // task skips onPostExecute, so its dialog is dismissed here instead.
        if (fcmUpdateTask != null && fcmUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "CANCEL TASK");
            fcmUpdateTask.cancel(true);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still attached to this window are dismissed before the activity goes away.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Updates the message as read, or deletes it, in the background.
     */
    private static class FcmTask extends AsyncTask<Void, Void, Void> {
        /**
         * The weak reference lets the activity be collected while the task is pending;
         * onPostExecute does nothing once it is gone.
         */
        private final WeakReference<MessageDetailActivity> activityReference;
        private final boolean isDelete;
        private final ProgressDialog dialog;
        private final FcmMsgDao fcmMsgDao;
        private final FcmMsg fcmMsg;

        FcmTask(MessageDetailActivity activity, ProgressDialog dialog, FcmMsgDao fcmMsgDao, FcmMsg fcmMsg, boolean isDelete) {
            this.fcmMsgDao = fcmMsgDao;
            activityReference = new WeakReference<>(activity);
            this.dialog = dialog;
            this.isDelete = isDelete;
            this.fcmMsg = fcmMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work; since it is not cancelable, it
            // blocks input until dismissed.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // A task cancelled before reaching this point does no database work; past this check
            // the update or delete runs.
            if (isCancelled()) {
                return null;
            }
            if (isDelete) {
                fcmMsgDao.delete(fcmMsg);
            } else {
                fcmMsgDao.update(fcmMsg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            MessageDetailActivity activity = activityReference.get();
            // If the activity is gone, the dialog is left as it is.
            if (activity == null) {
                return;
            }
            if (dialog != null) {
                dialog.dismiss();
            }

            // After a delete the message no longer exists, so the screen is closed; an update
            // leaves it open.
            if (isDelete) {
                activity.finish();
            }
        }

    }

}
