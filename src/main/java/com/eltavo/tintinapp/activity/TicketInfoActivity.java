/*
 * Shows one activated e-coupon as an EAN-13 barcode with a countdown, and reports the coupon's
 * final status to the server. onCreate reads the coupon from the intent and requires a logged-in
 * member number. If the coupon is not already "P", it marks it "P" with a deadline ten minutes
 * ahead, then asks TicketManager to activate it. On success, activateTicket starts a pausable
 * countdown to that deadline. Confirming through the dialog or letting the timer run out both lead
 * to doSetTicket and sendInfo, whose server callback ends in updateTicketStatus, which toasts and
 * finishes. Lifecycle hooks pause the timer and switch window brightness between the saved system
 * value and a fixed higher level.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.TicketVolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.TicketManager;
import com.eltavo.tintinapp.model.Ececoupon;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.model.cache.FileCache;
import com.eltavo.tintinapp.model.cache.MemoryCache;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CountDownTimerPausable;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class TicketInfoActivity extends BaseActivity {

    private static final String TAG = TicketInfoActivity.class.getSimpleName();
    private final static boolean ENABLE_FIREBASE_EVENT = true;

    // Present to user first activate, update, and error status
    private static final int MSG_UPDATE_INFO = 0;
    /**
     * Message codes read by the handler below; the negative values are the failure cases.
     */
    private static final int MSG_EXPIRED_INFO = 1;
    private static final int MSG_ERROR_INFO = -1;
    private static final int MSG_ACTIVATE_SUCCESS = 2;
    private static final int MSG_ACTIVATE_FAILED = -2;

    /**
     * 1000 ms × 10 × 60 = 600000 ms, which is ten minutes. It is both the validity window stamped
     * on a fresh coupon and the countdown length used when no deadline is set.
     */
    private static final int TIME_LIMIT_MSEC = 1000 * 10 * 60;
    /**
     * Opaque ARGB colours used by encodeAsBitmap: set barcode modules become BLACK and all other
     * pixels WHITE.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    // coupon type that carries a lading number
    private static final String ECECOUPON_LADING = "C";


    private Activity activity;
    private Button btn_ticket_confirm;
    private MyCountDownTimer myCountDownTimer;

    /**
     * Last window brightness written by setBrightness, as a fraction of 255.
     */
    float BackLightValue = 0.5f;
    /**
     * System brightness captured in initViewObj and written back to the window in onPause and
     * onStop; it is -1 when the setting cannot be read.
     */
    private int cur_brightness;
    private TextView txt_ticket_barcode_no, txt_ticket_countdown, txt_ticket_title, txt_ticket_shopno;

    private Context context;
    private EcmemberDao ecmemberDao;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SessionManager session;
    private Ecmember ecmember;
    private Ececoupon ececoupon;
    private ShopDao shopDao;
    private ImageView img_ticket, img_ticket_barcode;
    private Bitmap bitmap = null;
    private ProgressDialog pDialog;
    /**
     * mymberno is the member number from the login check and is sent with every status update;
     * shopname stays "" when the shop lookup finds nothing.
     */
    private String shopname = "", mymberno = "";
    /**
     * Last millisUntilFinished seen by onTick; it is only logged, on back press.
     */
    private long remain_timer = 0;

    /**
     * Dispatches on msg.what: MSG_ACTIVATE_SUCCESS starts the countdown, and every other listed
     * code shows a toast and closes the screen.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_INFO) {
                Toast.makeText(TicketInfoActivity.this, "兌換完成", Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == MSG_EXPIRED_INFO) {
                Toast.makeText(TicketInfoActivity.this, "此券已過期作廢", Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == MSG_ERROR_INFO) {
                Toast.makeText(TicketInfoActivity.this, "發生錯誤, 請聯絡門市人員", Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == MSG_ACTIVATE_SUCCESS) {
                activateTicket();
            } else if (msg.what == MSG_ACTIVATE_FAILED) {
                Toast.makeText(TicketInfoActivity.this, "啟用折價券失敗, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Scans for the first character above 0xFF, beyond the Latin-1 range, and returns "UTF-8"
     * there. Otherwise it returns null so that no character-set hint is passed; a digits-only
     * EAN-13 string such as "4710000000000" gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE ");
        super.onCreate(savedInstanceState);
        // Paired with disableSnapshot(false) in onDestroy.
        disableSnapshot(true);

        setContentView(R.layout.activity_ticket_info);
        try {
            activity = this;
            context = getApplicationContext();
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);

            Intent intent = getIntent();
            // The coupon must arrive as a Parcelable "ececoupon" inside a Bundle extra named
            // "bundle". If either is missing, the screen finishes before any views or network work
            // are set up.
            Bundle bundle = intent.getBundleExtra("bundle");
            // check if ececoupon missing !!
            if (bundle == null) {
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            ececoupon = bundle.getParcelable("ececoupon");
            if (ececoupon == null) {
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // get memberno by login info.
            mymberno = Utility.checkIsLogin(session, ecmemberDao);
            // An empty member number means no login, so the user is sent to LoginActivity and
            // nothing else in onCreate runs.
            if (mymberno.isEmpty()) {
                switchToLogin();
                return;
            }

            shopDao = new ShopDao(context);

            try {
                // A coupon already in status "P" keeps its stored deadline, so reopening it
                // resumes the countdown from that time instead of granting a new ten minutes.
                if (ececoupon.getStatus().equalsIgnoreCase("P")) {
                    // 啟用中的折價券 -->加載完畢後, 重算倒數時間
                    Log.d(TAG, "ececoupon.getUsevalidtime(): " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(ececoupon.getUsevalidtime()));
                } else {
                    Date temp = new Date();
                    // 10 mins
                    temp.setTime(temp.getTime() + TIME_LIMIT_MSEC);
                    ececoupon.setStatus("P");
                    Log.d(TAG, " 2 REMAIN TIME: " + temp);
                    ececoupon.setUsevalidtime(temp);
                }
                pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                pDialog.setMessage("啟用折價券中 請稍後...");
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog is not cancelable, so the coupon cannot be used while activation is
                // still pending.
                pDialog.setCancelable(false);
                pDialog.show();

                TicketManager ticketManager = new TicketManager(context);
                // Sends the coupon id, type, reserve2 and deadline. Only onSuccess starts the
                // countdown; failure shows the server's message, error shows a generic one, and
                // both close the screen.
                ticketManager.activateTicket(ececoupon.getEid(), ececoupon.getTypeid(), ececoupon.getReserve2(), ececoupon.getUsevalidtime(), new TicketVolleyCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        if (pDialog != null) pDialog.dismiss();
                        activateTicket();
                    }

                    @Override
                    public void onFailure(String msg) {
                        if (pDialog != null) pDialog.dismiss();
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        if (pDialog != null) pDialog.dismiss();
                        Toast.makeText(activity, "啟用折價券失敗, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

            } catch (Exception e) {
                if (pDialog != null) pDialog.dismiss();
                Toast.makeText(activity, "發生錯誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                finish();
            }

            // Views are filled here while the activation request may still be in flight;
            // initViewObj relies on ececoupon and shopDao being set above.
            initViewObj();
            initSelfActionBar();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            try {
                // Falls back to an empty member number when no member record is stored.
                String mberno = (ecmemberDao.getAllEcmember() != null) ? ecmemberDao.getAllEcmember().getMberno() : "";
                // Logs a usage analytics event with the member number, local time and coupon type.
                // Failures here are only logged, so they cannot stop the screen from showing.
                final Bundle params = new Bundle();
                params.putString("mberno", mberno);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.TAIWAN);
                Date curDate = new Date();
                String strDate = sdf.format(curDate);
                params.putString("event_time", strDate);
                params.putString("typeid", ececoupon.getTypeid());
                if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("event_using_ecoupon", params);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }

        } catch (Exception e) {
            // Any exception escaping the setup above ends the screen with a load-error toast.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void activateTicket() {
        Intent intent = getIntent();
        if (ececoupon.getUsevalidtime() != null) {
            // Remaining time is the deadline minus now. For example, a deadline of 12:10:00 opened
            // at 12:03:30 gives 390000 ms, so ticks start near 390 seconds.
            long remain_timer = ececoupon.getUsevalidtime().getTime() - new Date().getTime();
            myCountDownTimer = new MyCountDownTimer(remain_timer, 1000);
        } else {
            // Without a stored deadline, the full ten-minute window is counted.
            myCountDownTimer = new MyCountDownTimer(TIME_LIMIT_MSEC, 1000);
        }
        // recalculate remain time !!
        myCountDownTimer.start();
    }

    private void switchToLogin() {

        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        // finish() after starting LoginActivity removes this screen, so pressing back from login
        // does not return to the coupon.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the up indicator with ic_back_arrow, decoded at a size from
     * Utility.getSuitableIconLength. The decoded image goes into the shared bitmap field, which
     * the barcode later replaces.
     */
    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int suitable = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, suitable, suitable);
            BitmapDrawable ic_back_arrow = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(ic_back_arrow);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String ean13str = ececoupon.getBarcode();
        try {
            bitmap = encodeAsBitmap(ean13str, BarcodeFormat.EAN_13, img_ticket_barcode.getWidth(), img_ticket_barcode.getHeight());
        } catch (WriterException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
        img_ticket_barcode.setImageBitmap(bitmap);
    }

    private void initViewObj() throws NullPointerException {
        img_ticket = (ImageView) findViewById(R.id.img_ticket);

        txt_ticket_title = (TextView) findViewById(R.id.txt_ticket_title);
        txt_ticket_shopno = (TextView) findViewById(R.id.txt_ticket_shopno);

        img_ticket_barcode = (ImageView) findViewById(R.id.img_ticket_barcode);
        txt_ticket_barcode_no = (TextView) findViewById(R.id.txt_ticket_barcode_no);
        txt_ticket_countdown = (TextView) findViewById(R.id.txt_ticket_countdown);

        btn_ticket_confirm = (Button) findViewById(R.id.btn_ticket_confirm);

        // The title comes from the coupon type's name, and the shop name is resolved locally
        // through ShopDao by the coupon's shop id.
        txt_ticket_title.setText(ececoupon.getEcecoupontype().getName());

        ShopLocForm shop = shopDao.getShopsById(ececoupon.getShop());
        if (shop != null) {
            shopname = shop.getShop_name();
        }
        String usedby = getResources().getString(R.string.txt_ticketinfo_shopno) + shopname;
        // lading-type coupons also show the lading number
        if (ececoupon.getEcecoupontype().getCtype().equalsIgnoreCase("C")) {
            usedby += "\n提貨券單號: " + ececoupon.getReserve2();
        }
        txt_ticket_shopno.setText(usedby);

        String ean13str = ececoupon.getBarcode();
        txt_ticket_barcode_no.setText(ean13str);

        // brightness.
        cur_brightness = getDefaultBrightness();
        // 啟用折價券
        btn_ticket_confirm.setEnabled(true);
    }

    /**
     * Returns null for null text, and also when ZXing rejects the text or format with
     * IllegalArgumentException. A WriterException propagates to the caller. The result matrix may
     * be larger than the requested size, so the bitmap takes the matrix's own dimensions.
     */
    private Bitmap encodeAsBitmap(String barcodeText, BarcodeFormat barcodeFormat, int desiredWidth,
                                  int desiredHeight) throws WriterException {

        if (barcodeText == null) {

            return null;
        }
        // Use guess format.
        String encoding = guessAppropriateEncoding(barcodeText);
        // setup hints
        Map<EncodeHintType, Object> hints;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        } else {
            hints = null;
        }

        // encode ...
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix result;
        try {
            // hints stays null unless guessAppropriateEncoding found a character above 0xFF.
            result = multiFormatWriter.encode(barcodeText, barcodeFormat, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            Log.w(TAG, " UNSUPPORT BARCODE FORMAT");
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major layout: pixel (x, y) sits at index y * width + x. For example, with width 300,
        // pixel (5, 2) is at index 605.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button pops one fragment when the back stack has entries; otherwise it behaves
        // like the back key.
        if (id == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                this.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, " DO BACK PRESSED ");
        Log.d(TAG, "2 ecoupon_time: " + remain_timer);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, " xxx DESTROY TICKETINFO ACTIVITY ");
        // The barcode bitmap is recycled and the timer is cancelled, so onFinish cannot send an
        // "E" status after the screen is gone.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
        // A dialog still showing when the activity is destroyed would outlive its window, so it is
        // dismissed here.
        if (pDialog != null) pDialog.dismiss();

        disableSnapshot(false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismiss the progress dialog if it is still showing.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        super.onPause();
        // set back brightness.
        setBrightness(cur_brightness);
        if (myCountDownTimer != null && !myCountDownTimer.isPaused()) myCountDownTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset brightness for scanner view !!
        setBrightness(204);
        // Calls start() on resume, the same call used to resume the timer after the confirm
        // dialog.
        if (myCountDownTimer != null)
            myCountDownTimer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause restore and pause, so both still hold if onStop is reached without
        // them.
        setBrightness(cur_brightness);
        if (myCountDownTimer != null && !myCountDownTimer.isPaused()) myCountDownTimer.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // pause the countdown when the power key is pressed
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            if (myCountDownTimer != null && !myCountDownTimer.isPaused())
                myCountDownTimer.pause();
            // Returning true consumes the key, so super.onKeyDown is not called for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onSubmitClick(View v) {
        // The countdown is paused while the confirm dialog is up, so the coupon cannot expire in
        // the middle of confirming. Cancel or closing the dialog restarts the timer. Confirm submits status "Y".
        if (myCountDownTimer != null && !myCountDownTimer.isPaused()) myCountDownTimer.pause();
        // The timer is paused for any view, but only the confirm button opens the dialog.
        if (v.getId() == R.id.btn_ticket_confirm) {

            final AlertDialog aDialog = new AlertDialog.Builder(activity).create();
            aDialog.setTitle(context.getResources().getString(R.string.txt_ticketinfo_voucher_title));
            aDialog.setMessage(context.getResources().getString(R.string.txt_ticketinfo_voucher_description));
            aDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (myCountDownTimer != null && myCountDownTimer.isPaused())
                        myCountDownTimer.start();
                    aDialog.dismiss();
                }
            });

            aDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.btn_commit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirm leaves the timer paused and submits "Y"; the screen then closes
                    // through sendInfo's callback.
                    doSetTicket("Y");
                    aDialog.dismiss();

                }
            });
            aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (myCountDownTimer != null && myCountDownTimer.isPaused())
                        myCountDownTimer.start();
                }
            });
            aDialog.show();
        }
    }

    // countdown timer ..
    private class MyCountDownTimer extends CountDownTimerPausable {
        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remain_timer = millisUntilFinished;
            // Whole seconds are taken before the cast. For example, 599400 ms becomes 599 seconds,
            // and the fractional part is dropped.
            txt_ticket_countdown.setText(Utility.getDurationString((int) (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // finished all counting, expire the ticket
            doSetTicket("E");
        }
    }

    /**
     * Updates the coupon's local status and, for "Y" only, stamps the use time with the current
     * moment before sending. Called with "Y" from the confirm dialog and with "E" from the timer's
     * onFinish.
     */
    private void doSetTicket(String status) {
        ececoupon.setStatus(status);
        ececoupon.setShop(ececoupon.getShop());

        if (status.equalsIgnoreCase("Y"))
            ececoupon.setUsetime(new Date());
        sendInfo(status);
    }

    /**
     * Maps a final status to a toast: "Y" is completed, "E" is expired, "X" is an error, and any
     * other value gets a generic status-error text. Every path then closes the screen.
     */
    public void updateTicketStatus(String status) {
        String msg = "";
        if (status.equalsIgnoreCase("Y")) {
            msg += "兌換完成";

        } else if (status.equalsIgnoreCase("E")) {
            msg += "此券已過期作廢";

        } else if (status.equalsIgnoreCase("X")) {
            msg += "發生錯誤, 請聯絡門市人員";

        } else {
            msg += "折價券狀態錯誤, 請聯絡門市人員";
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    private void sendInfo(final String status) {
        // Replaces the pDialog reference held from activation, so onPause and onDestroy dismiss
        // this newer dialog.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        if (status.equalsIgnoreCase("Y")) {
            pDialog.setMessage("兌換中 請稍後...");
            ececoupon.setStatus("Y");
        } else if (status.equalsIgnoreCase("E")) {
            pDialog.setMessage("逾時作廢中 請稍後...");
        } else if (status.equalsIgnoreCase("X")) {
            pDialog.setMessage("折價券錯誤作廢中 請稍後...");
        } else {
            pDialog.setMessage("作廢中, 狀態:\"" + status + "\", 請稍後...");
        }

        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        Context context = getApplicationContext();

        TicketManager ticketManager = new TicketManager(context);
        // Reports the status with the coupon id, type, shop and member number. Success reports the
        // requested status; failure and error both mark the local coupon "X" with reserve2 set to
        // "error" and report "X".
        ticketManager.setTicketStatus(ececoupon.getEid(), ececoupon.getTypeid(), ececoupon.getShop(),
                mymberno, status, null, new TicketVolleyCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        if (pDialog != null) pDialog.dismiss();
                        updateTicketStatus(status);
                    }

                    @Override
                    public void onFailure(String msg) {
                        // error message
                        if (pDialog != null) pDialog.dismiss();
                        ececoupon.setReserve2("error");
                        ececoupon.setStatus("X");
                        updateTicketStatus("X");
                    }

                    @Override
                    public void onError(String error) {
                        if (pDialog != null) pDialog.dismiss();
                        ececoupon.setReserve2("error");
                        ececoupon.setStatus("X");
                        updateTicketStatus("X");
                    }
                });
    }

    // brightness.
    private void setBrightness(int brightness) {
        // constrain the value of brightness
        if (brightness < 1)
            brightness = 1;
        else if (brightness > 255)
            brightness = 255;
        // After clamping to 1..255, the value is scaled to a window fraction. For example, 300
        // becomes 255, giving 1.0, and -1 becomes 1, giving about 0.0039.
        BackLightValue = brightness / (float) 255;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = BackLightValue;
        getWindow().setAttributes(lp);
    }

    private int getDefaultBrightness() {
        // Returns -1 when the brightness setting is not found.
        return Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Override
    public void onLowMemory() {
        // Clears the app's file and memory caches. Glide's disk cache is cleared on a background
        // thread because Glide forbids that call on the main thread, while its memory cache is
        // cleared on the main thread.
        super.onLowMemory();
        // in here FileCache and MemoryCache 
        new FileCache(this).clear();
        new MemoryCache().clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(TicketInfoActivity.this).clearDiskCache();
                Log.d(TAG, " CLEAR GLIDE CACHE AND MEMORY ");
            }
        }).start();
        Glide.get(this).clearMemory();
        System.gc();
    }
}
