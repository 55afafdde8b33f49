/*
 * Shows a payment or top-up barcode for one of three modes (echealthpay, echealthstore, epay),
 * keeps it alive on a countdown, and polls a server until the barcode has been used. onResume
 * fetches a new barcode through the matching get...Barcode method, which stores the code in
 * barcode and its lifetime in duration. The window-focus listener draws the CODE_128 bitmap and
 * starts the two pausable timers. MyCountDownTimer marks the barcode expired through the handler.
 * PoolCountDownTimer calls poolNotify, or poolNotify_ReqOTP for epay, and a server result either
 * swaps in the result screen or opens a web page and finishes the activity.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.WebActivity;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.EpayrecManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.CommonDialog;
import com.eltavo.tintinapp.utility.CountDownTimerPausable;
import com.eltavo.tintinapp.utility.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs ctx from onAttach before onCreate runs. The barcode, duration, needOTP and the two timers
 * are shared between the lifecycle callbacks, the focus listener, the network callbacks and the
 * handler, all of which read or replace them.
 */
public class EpayBarcodeFragment extends BaseFragment {
    private static final String TAG = EpayBarcodeFragment.class.getSimpleName();

    /**
     * Values of Message.what read by handler; only MSG_EXPIRED_INFO is posted here, by both
     * timers' onFinish.
     */
    private static final int MSG_SUCCESS_INFO = 0;
    private static final int MSG_EXPIRED_INFO = 1;
    private static final int MSG_ERROR_INFO = -1;

    /**
     * Barcode lifetimes in seconds, stored as text in duration and multiplied by 1000 in the focus
     * listener: 150 gives 2:30 for both echealth modes, 85 gives 85000 ms for epay.
     */
    private static final int DEFAULT_ECHEALTH_DURATION = 150;
    private static final int DEFAULT_EPAY_DURATION = 85;
    /**
     * Poll every 30000 ms for at most 10*60000 = 600000 ms, so roughly 20 status checks before
     * PoolCountDownTimer finishes and the barcode is shown as expired.
     */
    private static final int DEFAULT_POOLING_DURATION = 30000;
    private static final int DEFAULT_POOLING_TIMEOUT = 10*60000;
    private static final int DEFAULT_PERIOD = 3*60000;
    /**
     * Replaces the last eight digits of a 16-digit card number in getEpayBarcode.
     */
    private static final String DEFAULT_CARDNO_MASK = "**** ****";
    /**
     * Taps on the refresh button closer together than 1000 ms of elapsedRealtime are ignored.
     */
    private static final double DEFAULT_MIN_CLICKTIME = 1000;
    /**
     * Sent to getPayBarcode when bonusIdendify has not been set to anything else.
     */
    private static final String DEFAULT_BONUSIDENDIFY = "0";

    /**
     * Opaque ARGB colours used for set and unset modules when the BitMatrix is turned into pixels.
     */
    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;

    private EcmemberDao ecmemberDao;
    private EpayrecManager epayrecManager;

    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private Fragment mcontent;

    private Context ctx;

    private ProgressDialog pDialog;

    private SessionManager session;

    /**
     * Mode taken from the "type" argument; each branch that compares it handles only
     * "echealthpay", "echealthstore" and "epay", and any other value fetches nothing.
     */
    private String mytype ="";
    private String amount_str = "";
    private String bonus_str = "";
    private String bonusIdendify = "";

    private RelativeLayout rrlayout, rrlayout_barcode;
    private ImageView img_epay_barcode, img_epay_card;
    private TextView txt_epay_cardno, txt_epay_timer, txt_epay_barcode, txt_epay_info;
    private Button btn_refresh_barcode;
    /**
     * barcode is null until a fetch succeeds; duration holds seconds as a string; pkCardToken is
     * required by getEpayBarcode, which finishes the activity when it is empty.
     */
    private String barcode, duration, pkCardToken;
    private View view;

    private Bitmap bitmap;
    /**
     * Created lazily in the focus listener and reused while time remains, so lifecycle callbacks
     * can pause and restart them without losing the countdown.
     */
    private MyCountDownTimer myCountDownTimer;
    private PoolCountDownTimer poolCountDownTimer;


    /**
     * Time in elapsedRealtime milliseconds of the last accepted refresh tap; 0 lets the first tap
     * through.
     */
    private double lastClickTime = 0;
    /**
     * Chooses which poll the pool timer runs: true after onResume starts an epay fetch, false
     * again once the OTP poll returns a page to open.
     */
    private boolean needOTP = false;

    public EpayBarcodeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ctx is set in onAttach, which runs before onCreate, so both helpers get the attached
        // context.
        session = new SessionManager(ctx);

        ecmemberDao = new EcmemberDao(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (getArguments() != null) {
            // Each value falls back to "" when the argument is missing, so later equals and
            // isEmpty calls on these strings do not meet null.
            mytype = getArguments().getString("type", "");
            amount_str = getArguments().getString("amount", "");
            bonus_str = getArguments().getString("bonus", "");
            pkCardToken = getArguments().getString("token", "");
        }

        view = inflater.inflate(R.layout.frg_epay_barcode, container, false);

        rrlayout = view.findViewById(R.id.rrlayout);
        rrlayout_barcode = view.findViewById(R.id.rrlayout_barcode);
        img_epay_barcode = view.findViewById(R.id.img_epay_barcode);
        txt_epay_cardno = view.findViewById(R.id.txt_epay_cardno);
        txt_epay_timer = view.findViewById(R.id.txt_epay_timer);
        txt_epay_barcode = view.findViewById(R.id.txt_epay_barcode);
        txt_epay_info = view.findViewById(R.id.txt_epay_info);
        img_epay_card = view.findViewById(R.id.img_epay_card);
        btn_refresh_barcode = view.findViewById(R.id.btn_refresh_barcode);

        // Window focus comes back, for example, when a fetch's progress dialog is dismissed, so
        // this is where a barcode set by a fetch gets drawn and where the timers are created or
        // restarted.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {

                // Hidden behind the result screen, the fragment builds no new timers, so polling
                // for a paid barcode does not start again.
                if (isHidden()) {
                    return;
                }

                try {
                    // Caps the barcode area's width at the parent's height: with a parent 600 px
                    // tall and a barcode area 900 px wide, the width becomes 600.
                    if (rrlayout.getHeight() < rrlayout_barcode.getWidth()) {
                        rrlayout_barcode.getLayoutParams().width = rrlayout.getHeight();
                    }

                    // Renders at the image view's current size; with barcode still null
                    // encodeAsBitmap returns null, and setImageBitmap below then clears the image.
                    bitmap = encodeAsBitmap(barcode, img_epay_barcode.getWidth(), img_epay_barcode.getHeight());


                } catch (WriterException e) {
                    e.printStackTrace();
                    Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");

                }

                img_epay_barcode.setImageBitmap(bitmap);

                // Falls back to 180000 ms when no fetch has set duration yet.
                int miliseconds = 180000;
                if (duration == null) {
                    duration = Integer.toString(miliseconds);
                } else {
                    // duration is in seconds here: "85" from an epay fetch gives 85000 ms.
                    miliseconds = Integer.parseInt(duration) * 1000;
                }

                // A timer that still has time left keeps running across focus changes, so
                // refocusing does not extend the barcode's life; only a finished timer (0
                // remaining) is replaced with a fresh one.
                if (myCountDownTimer == null) {
                    myCountDownTimer = new MyCountDownTimer(miliseconds, 1000);
                    myCountDownTimer.start();
                } else {
                    if (myCountDownTimer.getMillisRemaining() <= 0) {
                        Log.d(TAG, "RESET");
                        myCountDownTimer.cancel();
                        myCountDownTimer = new MyCountDownTimer(miliseconds, 1000);
                        myCountDownTimer.start();
                    } else {
                        Log.d(TAG, "Keep running: " + myCountDownTimer.getMillisRemaining());
                    }
                }

                int pool_timeout = DEFAULT_POOLING_TIMEOUT;

                // Same reuse rule as the barcode timer: a running poll keeps its remaining time
                // and is replaced only after it has run out.
                if (poolCountDownTimer == null) {

                    poolCountDownTimer = new PoolCountDownTimer(pool_timeout, DEFAULT_POOLING_DURATION);
                    poolCountDownTimer.start();
                } else {
                    if (poolCountDownTimer.getMillisRemaining() <= 0) {
                        Log.d(TAG, "RESET");
                        poolCountDownTimer.cancel();
                        poolCountDownTimer = new PoolCountDownTimer(pool_timeout, DEFAULT_POOLING_DURATION);
                        poolCountDownTimer.start();
                    } else {
                        Log.d(TAG, "Keep running: " + poolCountDownTimer.getMillisRemaining());
                    }
                }
            }
        });

        btn_refresh_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounce: with lastClickTime 5000 and a tap at 5600, the 600 ms gap is under
                // 1000, so the tap is dropped.
                if ((SystemClock.elapsedRealtime() - lastClickTime) < DEFAULT_MIN_CLICKTIME) {

                    //取小的時間間格，ex:1000是一秒
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                // Fetches a new barcode of the same mode; the fetch hides this button again on
                // success, and the expired branch of handler shows it.
                if (mytype.equals("echealthpay")) {
                    getEchealthPayBarcode();
                } else if (mytype.equals("echealthstore")) {
                    getEchealthStoreBarcode();
                } else if (mytype.equals("epay")) {
                    getEpayBarcode();
                }
            }
        });

        // Created here rather than in onCreate, but before any poll can run, because the pool
        // timer only starts once the view receives window focus.
        epayrecManager = new EpayrecManager(ctx);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {

        // A progress dialog still shown by a pending fetch is closed so it does not outlive the
        // pause.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onPause();

        // Both timers are paused rather than cancelled so onResume can continue them with the time
        // they had left.
        if (myCountDownTimer != null) {
            if(!myCountDownTimer.isPaused()){
                myCountDownTimer.pause(); // pause it ,if anyone want to use it later
            }
        }

        if (poolCountDownTimer != null) {
            if(!poolCountDownTimer.isPaused()){
                poolCountDownTimer.pause(); // pause it ,if anyone want to use it later
            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Once the result screen is shown this fragment stays hidden behind it: it fetches no new
        // barcode and its timers stay paused.
        if (isHidden()) {
            return;
        }

        // Only a logged-in member gets a new barcode; every resume fetches a fresh one, which
        // replaces barcode when the fetch succeeds.
        if (!Utility.checkIsLogin(session, ecmemberDao).isEmpty()) {
            if (mytype.equals("echealthpay")) {
                getEchealthPayBarcode();
            } else if (mytype.equals("echealthstore")) {
                getEchealthStoreBarcode();
            } else if (mytype.equals("epay")) {
                getEpayBarcode();
                // Set after the epay fetch is started, so from here on the pool timer's ticks use
                // the OTP request poll instead of poolNotify.
                needOTP = true;
            }

            // Restarts any timer that onPause or onStop paused; a timer not yet created is built
            // later by the focus listener.
            if (myCountDownTimer != null) {

                    myCountDownTimer.start();
            }

            if (poolCountDownTimer != null) {
                poolCountDownTimer.start();
            }

        } else {
            // Without a login the activity is closed after the message, so no barcode is
            // requested.
            Toast.makeText(ctx, "請先登入會員", Toast.LENGTH_LONG).show();

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        // Same pausing as onPause, in case onStop is reached with a timer still running.
        if (myCountDownTimer != null) {
            if(!myCountDownTimer.isPaused()){
                myCountDownTimer.pause(); // pause it ,if anyone want to use it later
            }
        }

        if (poolCountDownTimer != null) {
            if(!poolCountDownTimer.isPaused()){
                poolCountDownTimer.pause(); // pause it ,if anyone want to use it later
            }

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    @Override
    public void onDestroyView() {

        // Frees the pixel memory of the last drawn barcode and stops both timers, so no tick or
        // poll touches views after they are gone.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }

        if (poolCountDownTimer != null) {
            poolCountDownTimer.cancel();
        }

        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Encodes contents as CODE_128 at the requested size, returns null for null contents or when
     * the writer rejects them with IllegalArgumentException, and lets WriterException reach the
     * caller.
     */
    private Bitmap encodeAsBitmap(String contents, int w, int h) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is added only when some character is above 0xFF; otherwise hints
        // stays null and the writer uses its own default.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(contents, BarcodeFormat.CODE_128, w, h, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            Log.w(TAG, " UNSUPPORT BARCODE FORMAT");
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are row-major: for a 400-pixel-wide matrix, module (3, 2) lands at index 2*400+3
        // = 803.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 holds the opaque BLACK and WHITE values exactly as written.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    //Find the appropriate encoding for the parameters into the barcode
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Scans every character; "A1B2" returns null, while any character past Latin-1 returns
        // "UTF-8" at once.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Counts down the barcode's life once per second, showing the remaining time and posting
     * MSG_EXPIRED_INFO when it ends.
     */
    private class MyCountDownTimer extends CountDownTimerPausable {

        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division, so 84500 ms becomes 84 seconds before
            // getDurationString formats it.
            String strDuration = "有效時間：" + Utility.getDurationString((int) millisUntilFinished / 1000);
            txt_epay_timer.setText(strDuration);

        }

        @Override
        public void onFinish() {
            Log.d(TAG, "REMAIN running: " + myCountDownTimer.getMillisRemaining());

             // Cancels the finished timer, which is then replaced in the focus listener because
             // its remaining time is 0 or less.
             myCountDownTimer.cancel();

            Log.d(TAG, "AFTER CANCEL REMAIN running: " + myCountDownTimer.getMillisRemaining());

            // The expiry is sent through handler, which hides the barcode and shows the refresh
            // button.
            Message message = new Message();
            message.what = MSG_EXPIRED_INFO;

            handler.sendMessage(message);

        }
    }


    /**
     * Drives polling: each tick, every 30000 ms, asks the server whether the current barcode has
     * been used.
     */
    private class PoolCountDownTimer extends CountDownTimerPausable {

        PoolCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

            // needOTP picks the epay OTP poll; other modes, and epay once an OTP poll has
            // succeeded, use poolNotify.
            if (needOTP) {
                poolNotify_ReqOTP();
            } else {
                poolNotify();
            }
        }

        @Override
        public void onFinish() {
            // When the polling window ends, the barcode countdown is cancelled as well and the
            // barcode is shown as expired, even if the barcode timer still had time left.
            Log.d(TAG, "REMAIN running: " + myCountDownTimer.getMillisRemaining());

            myCountDownTimer.cancel();

            Log.d(TAG, "AFTER CANCEL REMAIN running: " + myCountDownTimer.getMillisRemaining());

            Message message = new Message();
            message.what = MSG_EXPIRED_INFO;

            handler.sendMessage(message);

        }
    }

    /**
     * Sends the member number, flags and current barcode; a success reply stops polling and builds
     * the result screen, while a failure is only logged, so the next tick tries again.
     */
    private void poolNotify(){
        // Stays "" when no member record exists, and the request is still sent with it.
        String mberno = "";

        String pay_flag="";

        Ecmember ecmember = ecmemberDao.getAllEcmember();
        if (ecmember != null) {
            mberno = ecmember.getMberno();
        }

        // Mapping: echealthpay gives pay_flag "H" and type "P", echealthstore gives "H" and "S",
        // epay gives "P" and "P"; any other mode sends both as "".
        if (mytype.equals("echealthpay") || mytype.equals("echealthstore")) {
            pay_flag = "H";
        } else if (mytype.equals("epay")) {
            pay_flag = "P";
        }

        String type = "";
        if (mytype.equals("echealthpay") || mytype.equals("epay")) {
            type = "P";
        } else if (mytype.equals("echealthstore")) {
            type = "S";
        }
        // Copied to a final local because the anonymous callback can only capture effectively
        // final variables.
        String finalPay_flag = pay_flag;
        epayrecManager.doPoolNotify(mberno, pay_flag,type, barcode, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "doPoolNotify RESULT: " + result.toString());

                // Polling stops as soon as any success reply arrives, before its body is parsed;
                // if parsing or doPrepareResult throws, the error is only logged and no further
                // polls follow.
                poolCountDownTimer.cancel();

                try {

                    JSONObject jsonObject = new JSONObject(result.toString());

                    doPrepareResult(finalPay_flag, jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "doPoolNotify  ERROR RESULT: " + error);
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }

        });

    }

    /**
     * OTP variant of the poll: a success reply is treated as the address of a web page, which is
     * opened before this activity finishes.
     */
    private void poolNotify_ReqOTP(){

        // Captured as a local so the callback still has a context to start the activity with, even
        // if onDetach later sets ctx to null.
        Context context = ctx;

        String mberno = "";

        String pay_flag="";

        Ecmember ecmember = ecmemberDao.getAllEcmember();
        if (ecmember != null) {
            mberno = ecmember.getMberno();
        }

        // Without a member number no OTP request is sent; the tick passes and the next one tries
        // again.
        if(mberno.isEmpty()){
            return;
        }
        if (mytype.equals("echealthpay") || mytype.equals("echealthstore")) {
            pay_flag = "H";
        } else if (mytype.equals("epay")) {
            pay_flag = "P";
        }

        epayrecManager.doPoolNotify_ReqOtp(mberno, pay_flag, barcode, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "doPoolNotify_ReqOtp RESULT: " + result.toString());

                String webUrl = result.toString();
                // Polling stops, the barcode is hidden and needOTP is cleared before leaving for
                // the web page.
                poolCountDownTimer.cancel();

                doPrepareOTPResult();
                needOTP = false;

                Intent intent = new Intent();
                intent.setClass(context, WebActivity.class);
                intent.putExtra("webUrl", webUrl);
                context.startActivity(intent);

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "doPoolNotify_ReqOtp  ERROR RESULT: " + error);
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }

        });

    }

    /**
     * Hides the barcode, collects the transaction fields for an "H" reply into a Bundle and hands
     * it to EpayResultFragment; for "P" every field is sent as "" except type. JSONException and
     * ParseException go to poolNotify's catch.
     */
    private void doPrepareResult(String pay_flag, JSONObject jsonObject) throws JSONException, ParseException {
        img_epay_barcode.setVisibility(View.INVISIBLE);
        txt_epay_barcode.setVisibility(View.INVISIBLE);

        // ctx is null after onDetach, so the text is set only while attached.
        if(ctx != null){
            if (mytype.equals("epay")) {

                txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_note_req3dotp));
            }

        }

        JSONObject jresult = new JSONObject();

        String transdate = "";
        String transtime = "";

        String amount = "";
        String payAmount = "";
        String redeemAmt = "";
        String result_code = "";
        String result_msg = "";
        String tradetype = "";
        String balanceAcctTradeAmount = "";

        // Only echealth results ("H") are parsed here; epay ("P") results skip straight to the
        // result screen.
        if (pay_flag.equalsIgnoreCase("P") == false) {
            if (pay_flag.equalsIgnoreCase("H")) {

                Log.d(TAG, " jsonObject: " + jsonObject);

                if (jsonObject.has("rectradetype")) {
                    tradetype = jsonObject.getString("rectradetype");

                }

                //使用金額
                if (jsonObject.has("payamount")) {
                    // getInt accepts numbers or numeric strings, and the value is passed on as
                    // decimal text: 1500 becomes "1500".
                    payAmount = Integer.toString(jsonObject.getInt("payamount"));
                }

                //優惠點數
                if (jsonObject.has("bonus")) {
                    redeemAmt = Integer.toString(jsonObject.getInt("bonus"));
                }

                //交易結果代碼
                if (jsonObject.has("transresultcode")) {
                    result_code = jsonObject.getString("transresultcode");
                }

                //交易結果訊息
                if (jsonObject.has("transresultmsg")) {
                    result_msg = jsonObject.getString("transresultmsg");
                }
                //交易金額
                if (jsonObject.has("amount")) {
                    amount = Integer.toString(jsonObject.getInt("amount"));
                }

                //交易日期時間
                String transdt = "";
                if (jsonObject.has("transdt")) {
                    transdt = jsonObject.getString("transdt");
                }

                // cal starts at the current time; with a missing transdt, parsing "" throws
                // ParseException, so no result screen is shown.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat interformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                Date interDate = interformat.parse(transdt);
                if (interDate != null) {
                    cal.setTime(Objects.requireNonNull(interformat.parse(transdt)));
                }

                // The server's "yyyy-MM-dd HH:mm:ss" value is split into an eight-digit date and a
                // six-digit time; a time part of 14:05:09 becomes "140509".
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                SimpleDateFormat timeformat = new SimpleDateFormat("HHmmss", Locale.TAIWAN);

                transdate = dateformat.format(cal.getTime());
                transtime = timeformat.format(cal.getTime());

            }
        }

        // Without an activity there is no fragment manager, so no result screen appears.
        if (getActivity() != null) {


            Fragment frg = getActivity().getSupportFragmentManager().findFragmentById(R.id.epaybarcode_frame);

            EpayBarcodeFragment fragment = null;
            if (frg instanceof EpayBarcodeFragment) {
                fragment = (EpayBarcodeFragment) frg;
            }

            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            mcontent = this;

            fragmentTransaction.add(R.id.epaybarcode_frame, this);

            Bundle bundle = new Bundle();
            bundle.putString("result_code", result_code);
            bundle.putString("result_msg", result_msg);
            bundle.putString("tradedate", transdate);
            bundle.putString("tradetime", transtime);
            bundle.putString("amount", amount);
            bundle.putString("payAmount", payAmount);
            bundle.putString("redeemAmt", redeemAmt);
            bundle.putString("tradetype", tradetype);
            bundle.putString("type", pay_flag);
            bundle.putString("balanceAcctTradeAmount", balanceAcctTradeAmount);

            // The result screen gets every field as a string, with "" for each one the reply
            // lacked.
            EpayResultFragment ldf = EpayResultFragment.newInstance();
            ldf.setArguments(bundle);
            switchContent(this, ldf);

        }
    }

    /**
     * Hides from and shows to in the epaybarcode_frame container; mcontent records the fragment
     * now in front, so switching to the fragment already in front does nothing.
     */
    private void switchContent(Fragment from, Fragment to) {
        if (getActivity() == null || mcontent == to)
            return;

        mcontent = to;
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // A fragment that is not yet added is added to the frame; one already added is only shown,
        // so it is never added twice.
        if (!to.isAdded()) {
            // 先判斷是否被add過
            fragmentTransaction.hide(from).add(R.id.epaybarcode_frame, to).commit();
            // 隐藏当前的fragment，add下一个到Activity中
        } else {
            fragmentTransaction.hide(from).show(to).commit();
            // 隐藏当前的fragment，显示下一个
        }
    }


    /**
     * Hides the barcode and shows the OTP note while the web page opens; the ctx check covers a
     * detached fragment.
     */
    private void doPrepareOTPResult() {


        img_epay_barcode.setVisibility(View.INVISIBLE);
        txt_epay_barcode.setVisibility(View.INVISIBLE);
        if(ctx != null){
                txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_note_req3dotp));
        }


    }

    /*indnetify 不填*/
    private void getEchealthStoreBarcode() {

        // Store-mode fetch: no card picture, and on success the label shows the account and
        // balance; any failure ends the activity.
        img_epay_card.setVisibility(View.GONE);

        Context context = ctx;

        Ecmember ecmember = ecmemberDao.getAllEcmember();
        // getAllEcmember is assumed to return a member here; onResume fetches only after the login
        // check.
        final String mberno = ecmember.getMberno();

        // Non-cancelable, so the user cannot dismiss it while the request is pending; every
        // callback path closes it.
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);

        pDialog.setMessage("取得儲值條碼中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        EchealthManager echealthManager;

        echealthManager = new EchealthManager(ctx);

        echealthManager.getStoreBarcode(mberno, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    pDialog.dismiss();

                    if (Utility.isJSONValid(result.toString())) {

                        JSONObject jsonObject = new JSONObject(result.toString());
                        barcode = jsonObject.getString("BarCode");
                        // The server gives no lifetime here, so the fixed 150 seconds is used.
                        duration = Integer.toString(DEFAULT_ECHEALTH_DURATION);

                        String cardno = "";

                        if (jsonObject.has("AccountId")) {
                            cardno = jsonObject.getString("AccountId");
                        }

                        // When the reply has no Amount, the "amount" argument given to this
                        // fragment is shown as the balance instead.
                        String amount="";
                        if (jsonObject.has("Amount")) {
                            amount = jsonObject.getString("Amount");
                        }else{

                            amount = amount_str;
                        }

                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setGroupingSeparator(',');
                        symbols.setDecimalSeparator('.');

                        // Explicit symbols keep ',' grouping whatever the device locale: 12345 is
                        // shown as "$ 12,345".
                        String pattern = "$ #,###";
                        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);

                        try{
                            // A non-integer amount such as "12.5" or "" throws, and the label then
                            // ends with the balance caption and no number.
                            amount = decimalFormat.format(Integer.parseInt(amount));
                            cardno = cardno + "，餘額：" + amount;

                        }catch(Exception e){
                            cardno = cardno + "，餘額：";
                        }

                        Log.d(TAG, " xxxxxxxxxxxxx BARCODE: " + barcode + " xxxxxxxxxxxxx");

                        txt_epay_cardno.setText(cardno);
                        txt_epay_barcode.setText(barcode);
                        txt_epay_barcode.setVisibility(View.VISIBLE);
                        img_epay_barcode.setVisibility(View.VISIBLE);

                        // The refresh button stays hidden while a valid barcode is shown; the
                        // expired branch of handler brings it back.
                        btn_refresh_barcode.setVisibility(View.INVISIBLE);
                        //文字文件
                        txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_store_note));
                        txt_epay_info.setTextColor(getResources().getColor(R.color.md_red_400));

                    } else {
                        Log.e(TAG, " ON FAILURE: " + result);
                        Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();

                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String errorInfo = errors.toString();

                    Log.e(TAG, errorInfo);

                    // Shows the full stack trace in an error dialog built on the context captured
                    // at call time, then finishes the activity right after showing it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(
                            "錯誤");
                    builder.setMessage(errorInfo);
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "確定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    final AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                        }
                    });

                    dialog.show();


                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + error);
                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }
        });
    }

    /**
     * Echealth pay fetch: same display flow as the store fetch, but AccountId and Amount are
     * required, so a reply missing either throws and ends the activity with a toast.
     */
    private void getEchealthPayBarcode() {
        img_epay_card.setVisibility(View.GONE);
        img_epay_card.setVisibility(View.GONE);

        Ecmember ecmember = ecmemberDao.getAllEcmember();
        final String mberno = ecmember.getMberno();

        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);

        pDialog.setMessage("取得支付條碼中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // An empty bonusIdendify is replaced with "0" before the request and keeps that value for
        // later fetches.
        if (bonusIdendify.isEmpty()) {
            bonusIdendify = DEFAULT_BONUSIDENDIFY;
        }

        EchealthManager echealthManager;

        echealthManager = new EchealthManager(ctx);

        echealthManager.getPayBarcode(mberno, bonusIdendify, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    pDialog.dismiss();

                    if (Utility.isJSONValid(result.toString())) {

                        JSONObject jsonObject = new JSONObject(result.toString());
                        barcode = jsonObject.getString("BarCode");
                        duration = Integer.toString(DEFAULT_ECHEALTH_DURATION);

                        // getString throws JSONException when the key is missing, which the catch
                        // below turns into a toast and finish.
                        String cardno = jsonObject.getString("AccountId");

                        String amount = jsonObject.getString("Amount");

                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setGroupingSeparator(',');
                        symbols.setDecimalSeparator('.');

                        String pattern = "$ #,###";
                        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);

                        try{
                            amount = decimalFormat.format(Integer.parseInt(amount));
                            cardno = cardno + "，餘額：" + amount;

                        }catch(Exception e){
                            cardno = cardno + "，餘額：";
                        }
                        Log.d(TAG, " xxxxxxxxxxxxx BARCODE: " + barcode + " xxxxxxxxxxxxx");

                        txt_epay_cardno.setText(cardno);
                        txt_epay_barcode.setText(barcode);
                        txt_epay_barcode.setVisibility(View.VISIBLE);
                        img_epay_barcode.setVisibility(View.VISIBLE);

                        btn_refresh_barcode.setVisibility(View.INVISIBLE);
                        //文字文件
                        txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_echealth_note));
                        txt_epay_info.setTextColor(getResources().getColor(R.color.md_grey_800));

                    } else {
                        Log.e(TAG, " ON FAILURE: " + result);
                        Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();

                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String errorInfo = errors.toString();

                    Log.e(TAG, errorInfo);

                    Toast.makeText(ctx, "取得回傳條碼資訊有誤", Toast.LENGTH_LONG).show();

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + error);
                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }
        });

    }

    /**
     * Epay fetch: needs the card token, shows a masked card number and, for co-branded cards, a
     * card picture.
     */
    private void getEpayBarcode() {

        // Checked before the member lookup and the dialog, so a missing token finishes the
        // activity without sending a request.
        if(pkCardToken.isEmpty()){
            Toast.makeText(ctx, "缺少token", Toast.LENGTH_LONG).show();
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        Ecmember ecmember = ecmemberDao.getAllEcmember();
        final String mberno = ecmember.getMberno();

        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);

        pDialog.setMessage("取得支付條碼中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        EpayManager epayManager = new EpayManager(ctx);

        epayManager.getBarcode(mberno, pkCardToken , new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    pDialog.dismiss();

                    if (Utility.isJSONValid(result.toString())) {

                        JSONObject jsonObject = new JSONObject(result.toString());
                        String cardno = "";
                        // The card number is read only from a nested Card object; without one it
                        // stays "".
                        if(jsonObject.has("Card")){
                            JSONObject card = jsonObject.getJSONObject("Card");
                            cardno = card.getString("CardNumber");
                        }

                        barcode = jsonObject.getString("Barcode");

                        String CoBrandCardEventCode = "";
                        if(jsonObject.has("CoBrandCardEventCode")){

                            CoBrandCardEventCode = jsonObject.getString("CoBrandCardEventCode");
                        }

                        // The 85-second lifetime is set locally, not taken from the reply.
                        duration = Integer.toString(DEFAULT_EPAY_DURATION);

                        // Only 16-digit numbers are masked: "1234567812345678" becomes "1234 5678
                        // **** ****"; any other length is shown as received.
                        if (cardno.length() == 16) {
                            String tpmcard = cardno.substring(0, 12);
                            String show_card = tpmcard.substring(0, 4) + " " + tpmcard.substring(4, 8) + " " + DEFAULT_CARDNO_MASK;

                            cardno = show_card;
                        }

                        // A non-empty event code marks a co-branded card: coloured, start-aligned
                        // label and a picture loaded by the code.
                        if (CoBrandCardEventCode.isEmpty() == false) {

                            cardno = "(聯名卡)" + cardno;
                            txt_epay_cardno.setTextColor(getResources().getColor(R.color.tintin_blue_29));
                            txt_epay_cardno.setText(cardno);
                            txt_epay_cardno.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                            String url = "https://www.shop.example/Template/epaycard/card_" + CoBrandCardEventCode + ".png";

                            // The hour-based signature makes Glide treat the picture as new once
                            // per hour, so a cached copy is reused for up to an hour.
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
                            Date now = new Date();

                            Glide.with(ctx)
                                    .load(url)
                                    .signature(new ObjectKey(dateformat.format(now)))
                                    .dontTransform()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(img_epay_card);

                            img_epay_card.setVisibility(View.VISIBLE);

                        } else {
                            // Ordinary cards show a centred, grey number label and no picture.
                            String tmp1 = "卡號：" + cardno;
                            txt_epay_cardno.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            txt_epay_cardno.setTextColor(getResources().getColor(R.color.md_grey_800));
                            txt_epay_cardno.setText(tmp1);

                            img_epay_card.setVisibility(View.GONE);

                        }

                        Log.d(TAG, " xxxxxxxxxxxxx BARCODE: " + barcode + " xxxxxxxxxxxxx");

                        txt_epay_barcode.setText(barcode);
                        txt_epay_barcode.setVisibility(View.VISIBLE);
                        img_epay_barcode.setVisibility(View.VISIBLE);

                        btn_refresh_barcode.setVisibility(View.INVISIBLE);
                        txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_pay_note));
                        txt_epay_info.setTextColor(getResources().getColor(R.color.md_grey_500));

                    } else {
                        Log.e(TAG, " ON FAILURE: " + result);
                        Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();

                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                } catch (Exception e) {
                    // The stack trace goes to CommonDialog before the activity is finished.
                    e.printStackTrace();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String errorInfo = errors.toString();
                    CommonDialog commonDialog = new CommonDialog();
                    commonDialog.showErrorDialog(ctx, errorInfo);
                    Log.e(TAG, errorInfo);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + error);
                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }
        });
    }




    /**
     * Moves timer results onto the views; only the expired branch is reached by messages sent in
     * this class.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SUCCESS_INFO) {// 顯示訊息

                Toast.makeText(ctx, "支付完成", Toast.LENGTH_LONG).show();


                if (getActivity() != null) {
                    getActivity().finish();
                }

            }
            else if (msg.what == MSG_EXPIRED_INFO) {// 顯示訊息
                // Expiry hides the barcode and its text and shows the refresh button, whose tap
                // fetches a new barcode for the same mode.
                img_epay_barcode.setVisibility(View.INVISIBLE);
                txt_epay_barcode.setVisibility(View.INVISIBLE);
                if(ctx != null){
                    txt_epay_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_note_expired));
                }
                btn_refresh_barcode.setVisibility(View.VISIBLE);


            }
            else if (msg.what == MSG_ERROR_INFO) {// 顯示訊息
                Toast.makeText(ctx, "發生錯誤, 請聯絡門市人員", Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }

            }
        }

    };

    /**
     * Get context to get from the activity.
     */
    @Override
    public void onAttach(Context context) {
        // Runs before onCreate, so ctx is set by the time the session and DAO helpers are built.
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onDetach() {
        // Clearing ctx is why later callbacks check ctx for null before reading resources.
        super.onDetach();
        this.ctx = null;
    }


    /**
     * Before Marshmallow, get the context from the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API levels below 23, and only when ctx already holds an Activity, it is replaced with
        // the activity passed in.
        if (Build.VERSION.SDK_INT < 23) {
            if (this.ctx instanceof Activity) {
                this.ctx = activity;
            }
        }
    }

    //計時時間
    public void stopClock() {

        // Public hook that pauses only the barcode countdown; the pool timer keeps polling.
        if (myCountDownTimer != null) {
            if(!myCountDownTimer.isPaused()){
                myCountDownTimer.pause(); // pause it ,if anyone want to use it later
            }

        }
    }


}
