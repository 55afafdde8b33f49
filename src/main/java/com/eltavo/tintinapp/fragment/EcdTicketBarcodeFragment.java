/*
 * Shows a member's ticket numbers as CODE_128 barcode images with a countdown timer, and hides the
 * barcodes when the timer runs out. onAttach stores the Context. onCreateView reads the "type",
 * "mberno" and "itemid" arguments, binds the views and registers a window-focus listener. onResume
 * checks the login, then asks EcdTicketManager for the numbers: addOrder for "pay",
 * getTicketBarcode for "delivery". The callbacks fill order_barcode, mber_barcode and
 * writeoff_barcode. The focus listener turns those strings into bitmaps and starts
 * MyCountDownTimer, whose onFinish posts MSG_EXPIRED_INFO to the handler. Lifecycle methods pause,
 * cancel and release the timer, dialog and bitmap.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.JSONVolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EcdTicketManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.CountDownTimerPausable;
import com.eltavo.tintinapp.utility.Utility;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public class EcdTicketBarcodeFragment extends BaseFragment {
    /**
     * Length of the countdown in seconds: 10 * 60 = 600, which becomes 600000 ms in the focus
     * listener.
     */
    private static final int DEFAULT_ECDT_DURATION = 10 * 60;
    private static final boolean IS_OPEN_BARCODE2 = true;
    private static final String TAG = EcdTicketBarcodeFragment.class.getSimpleName();
    private static final String DEFAULT_BONUSIDENDIFY = "0";
    private static final double DEFAULT_MIN_CLICKTIME = 1000;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MSG_SUCCESS_INFO = 0;
    private static final int MSG_EXPIRED_INFO = 1;
    private static final int MSG_ERROR_INFO = -1;

    /**
     * Set in onAttach and cleared to null in onDetach; the handler, the network callbacks and the
     * dialogs all read it.
     */
    private Context ctx;
    private SessionManager session;
    private View view;
    /**
     * Each encodeAsBitmap result is stored here in turn, so the field holds whichever barcode was
     * rendered last; onDestroyView recycles what it holds at that time.
     */
    private Bitmap bitmap;
    private TextView txt_ecdt_timer, txt_ecdt_info, txt_ecdt_barcode, txt_ecdt_barcode_title, txt_ecdt_barcode2, txt_ecdt_barcode2_title, txt_ecdt_barcode3, txt_ecdt_barcode3_title;
    private ImageView img_ecdt_barcode, img_ecdt_barcode2, img_ecdt_barcode3;
    private RelativeLayout rrlayout, rrlayout_barcode, rrlayout_barcode2, rrlayout_barcode3;

    /**
     * Stays null until a network callback fills it; encodeAsBitmap returns null for null contents,
     * so an early focus event leaves the image empty.
     */
    private String order_barcode;
    private String mber_barcode;
    private String writeoff_barcode;


    private String duration;
    private EcmemberDao ecmemberDao;
    private final String orderno = "";
    private final String bonusIdendify = "";
    private ProgressDialog pDialog;


    private final double lastClickTime = 0;


    private MyCountDownTimer myCountDownTimer;

    /**
     * Receives the timer's expiry message and reacts to the three MSG_* codes on the handler's
     * thread; the success and error codes finish the host activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_SUCCESS_INFO) {
                Toast.makeText(ctx, "支付完成", Toast.LENGTH_LONG).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (msg.what == MSG_EXPIRED_INFO) {

                // INVISIBLE hides the barcode images and numbers of all three rows but keeps their
                // space in the layout, so the screen does not shift on expiry.
                img_ecdt_barcode.setVisibility(View.INVISIBLE);
                txt_ecdt_barcode.setVisibility(View.INVISIBLE);
                img_ecdt_barcode2.setVisibility(View.INVISIBLE);
                txt_ecdt_barcode2.setVisibility(View.INVISIBLE);
                img_ecdt_barcode3.setVisibility(View.INVISIBLE);
                txt_ecdt_barcode3.setVisibility(View.INVISIBLE);

                // ctx is null after onDetach, so the expired note is only set while the fragment
                // is attached.
                if (ctx != null)
                    txt_ecdt_info.setText(ctx.getResources().getString(R.string.txt_epay_barcode_note_expired));
            } else if (msg.what == MSG_ERROR_INFO) {
                Toast.makeText(ctx, "發生錯誤, 請聯絡門市人員", Toast.LENGTH_LONG).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }


            }
        }
    };

    private String mytype = "";
    private String itemid = "";
    private String mberno = "";


    public EcdTicketBarcodeFragment() {


    }


    /**
     * Returns "UTF-8" as soon as one char is above 0xFF; otherwise returns null, so no hints are
     * passed and the writer keeps its default charset. For example, "A123" gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Any character outside Latin-1 needs UTF-8
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Counts down in steps given by countDownInterval (1000 ms here) and shows the remaining time
     * in txt_ecdt_timer.
     */
    private class MyCountDownTimer extends CountDownTimerPausable {

        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {


            // The cast binds before the division, so the long is narrowed to int first, then
            // divided: 599500 ms becomes 599 seconds for getDurationString.
            String strDuration = "" + Utility.getDurationString((int) millisUntilFinished / 1000);
            txt_ecdt_timer.setText(strDuration);

        }

        @Override
        public void onFinish() {
            Log.d(TAG, "REMAIN running: " + myCountDownTimer.getMillisRemaining());
            // Cancels the timer explicitly before posting expiry; the focus listener later sees
            // getMillisRemaining() <= 0 and restarts it from the full duration.
            myCountDownTimer.cancel();


            Log.d(TAG, "AFTER CANCEL REMAIN running: " + myCountDownTimer.getMillisRemaining());

            // The UI change goes through the handler instead of touching the views here.
            Message msg = new Message();
            msg.what = MSG_EXPIRED_INFO;

            handler.sendMessage(msg);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(ctx);
        ecmemberDao = new EcmemberDao(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments, mytype stays "", so neither the "pay" nor the "delivery" branch runs
        // and onResume fetches nothing.
        if (getArguments() != null) {

            mytype = getArguments().getString("type", "");
            mberno = getArguments().getString("mberno", "");
            itemid = getArguments().getString("itemid", "");

        } else {
            Log.w(TAG, "getArguments() null");
        }
        view = inflater.inflate(R.layout.frg_ecdticker_barcode, container, false);
        rrlayout = view.findViewById(R.id.rrlayout);
        rrlayout_barcode = view.findViewById(R.id.rrlayout_barcode);
        rrlayout_barcode2 = view.findViewById(R.id.rrlayout_barcode2);
        rrlayout_barcode3 = view.findViewById(R.id.rrlayout_barcode3);

        txt_ecdt_timer = view.findViewById(R.id.txt_ecdt_timer);
        txt_ecdt_info = view.findViewById(R.id.txt_ecdt_info);
        txt_ecdt_barcode = view.findViewById(R.id.txt_ecdt_barcode);
        txt_ecdt_barcode_title = view.findViewById(R.id.txt_ecdt_barcode_title);
        txt_ecdt_barcode2 = view.findViewById(R.id.txt_ecdt_barcode2);
        txt_ecdt_barcode2_title = view.findViewById(R.id.txt_ecdt_barcode2_title);
        txt_ecdt_barcode3 = view.findViewById(R.id.txt_ecdt_barcode3);
        txt_ecdt_barcode3_title = view.findViewById(R.id.txt_ecdt_barcode3_title);

        img_ecdt_barcode = view.findViewById(R.id.img_ecdt_barcode);
        img_ecdt_barcode2 = view.findViewById(R.id.img_ecdt_barcode2);
        img_ecdt_barcode3 = view.findViewById(R.id.img_ecdt_barcode3);


        // "pay" shows two rows (member and order number); "delivery" also shows the third,
        // write-off row.
        if (mytype.equals("pay")) {
            txt_ecdt_barcode2_title.setText(ctx.getResources().getString(R.string.txt_ecdt_barcode_order));
            rrlayout_barcode3.setVisibility(View.INVISIBLE);
        } else if (mytype.equals("delivery")) {
            txt_ecdt_barcode2_title.setText(ctx.getResources().getString(R.string.txt_ecdt_barcode_gno));
            rrlayout_barcode3.setVisibility(View.VISIBLE);

        }
        // Fires on every focus gain and loss. Rendering happens here because the image views have
        // measured widths and heights by then, and these are used as the bitmap size.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                try {
                    // When the container is shorter than the barcode row is wide, the row's layout
                    // width is shrunk to the image's height.
                    if (rrlayout.getHeight() < rrlayout_barcode.getWidth()) {
                        rrlayout_barcode.getLayoutParams().width = img_ecdt_barcode.getHeight();

                    }
                    bitmap = encodeAsBitmap(mber_barcode, img_ecdt_barcode.getWidth(), img_ecdt_barcode.getHeight());
                } catch (WriterException e) {
                    e.printStackTrace();
                    String errMsg = (e.getMessage() != null) ? e.getMessage() : "error";

                    Log.e(TAG, errMsg);
                }
                img_ecdt_barcode.setImageBitmap(bitmap);

//               update for 2
                try {
                    if (rrlayout.getHeight() < rrlayout_barcode2.getWidth()) {
                        rrlayout_barcode2.getLayoutParams().width = img_ecdt_barcode2.getHeight();
                    }
                    // The same bitmap field is reused, so the first row's bitmap reference is
                    // replaced here.
                    bitmap = encodeAsBitmap(order_barcode, img_ecdt_barcode2.getWidth(), img_ecdt_barcode2.getHeight());
                } catch (WriterException e) {
                    e.printStackTrace();
                    String errMsg = (e.getMessage() != null) ? e.getMessage() : "error";
                    Log.e(TAG, errMsg);
                }
                img_ecdt_barcode2.setImageBitmap(bitmap);

                // The write-off barcode is rendered only for "delivery", matching the row made
                // visible in onCreateView.
                if (mytype.equals("delivery")) {

                    try {
                        if (rrlayout.getHeight() < rrlayout_barcode3.getWidth()) {
                            rrlayout_barcode3.getLayoutParams().width = img_ecdt_barcode3.getHeight();
                        }
                        bitmap = encodeAsBitmap(writeoff_barcode, img_ecdt_barcode3.getWidth(), img_ecdt_barcode3.getHeight());
                    } catch (WriterException e) {
                        e.printStackTrace();
                        String errMsg = (e.getMessage() != null) ? e.getMessage() : "error";
                        Log.e(TAG, errMsg);
                    }
                    img_ecdt_barcode3.setImageBitmap(bitmap);
                }


                // 600 goes to "600" and is parsed back, then multiplied: 600 * 1000 = 600000 ms.
                duration = Integer.toString(DEFAULT_ECDT_DURATION);
                int int_duration = Integer.parseInt(duration) * 1000;;
                // The first focus event creates and starts the timer. Later events keep a running
                // timer and only rebuild it, at the full 600000 ms, once getMillisRemaining() has
                // reached 0 or below.
                if (myCountDownTimer == null) {
                    myCountDownTimer = new MyCountDownTimer(int_duration, 1000);
                    myCountDownTimer.start();
                } else {

                    if (myCountDownTimer.getMillisRemaining() <= 0) {
                        Log.d(TAG, "RESET");
                        myCountDownTimer.cancel();
                        myCountDownTimer = new MyCountDownTimer(int_duration, 1000);
                        myCountDownTimer.start();
                    } else {
                        Log.d(TAG, "Keep running: " + myCountDownTimer.getMillisRemaining());
                    }

                }


            }
        });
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
        // Dismissing before leaving the screen avoids a showing dialog tied to a paused window;
        // the timer is paused, not cancelled, so onResume can call start on it again.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onPause();
        if (myCountDownTimer != null) {
            if (!myCountDownTimer.isPaused())
                myCountDownTimer.pause();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty string means no logged-in member; the user gets a toast and the activity
        // closes.
        String isLogin = Utility.checkIsLogin(session, ecmemberDao);
        if (!isLogin.isEmpty()) {

            // Each resume sends a new request, so the numbers and barcode text are refreshed every
            // time the fragment comes back.
            if (mytype.equals("pay")) {

                getEcdtPayBarcode();
            } else if (mytype.equals("delivery")) {


                getEcdtDeliveryBarcode();
            }

            // The timer exists only after the first focus event, so on the first resume this is
            // skipped.
            if (myCountDownTimer != null)
                myCountDownTimer.start();

        } else {
            Toast.makeText(ctx, "請先登入會員", Toast.LENGTH_LONG).show();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

    }

    private void getEcdtDeliveryBarcode() {
        // A non-cancelable spinner blocks the screen until a callback dismisses it, on success,
        // failure or 404 alike.
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
        pDialog.setMessage("取得條碼中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        new EcdTicketManager().getTicketBarcode(mberno, itemid, new JSONVolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    pDialog.dismiss();
                    // A missing key gives "" rather than null, so encodeAsBitmap is then called
                    // with an empty string, not skipped.
                    order_barcode = result.has("guaranteeno") ? result.getString("guaranteeno") : "";
                    writeoff_barcode = result.has("writeoffcode") ? result.getString("writeoffcode") : "";
                    Log.d(TAG, " xxxx guaranteeno: " + order_barcode + ", WRITEOFF: " + writeoff_barcode);
                    // The member barcode is the mberno argument itself; only the other two numbers
                    // come from the response.
                    mber_barcode = mberno;

                    txt_ecdt_barcode.setText(mberno);
                    txt_ecdt_barcode2.setText(order_barcode);
                    txt_ecdt_barcode3.setText(writeoff_barcode);

                    txt_ecdt_barcode.setVisibility(View.VISIBLE);
                    img_ecdt_barcode.setVisibility(View.VISIBLE);
                    txt_ecdt_barcode2.setVisibility(View.VISIBLE);
                    img_ecdt_barcode2.setVisibility(View.VISIBLE);
                    txt_ecdt_barcode3.setVisibility(View.VISIBLE);
                    img_ecdt_barcode3.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    Log.e(TAG, " ON FAILURE: " + result);
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(String errMsg) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + errMsg);
                Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void on404Failure(String errMsg) {
                // A 404 is handled the same way as any other failure.
                onFailure(errMsg);
            }
        });

    }

    private void getEcdtPayBarcode() {
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
        pDialog.setMessage("取得條碼中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        // The pay flow creates an order, and its orderno becomes the second barcode; no write-off
        // code is read.
        new EcdTicketManager().addOrder(mberno, itemid, new JSONVolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    pDialog.dismiss();
                    order_barcode = result.has("orderno") ? result.getString("orderno") : "";
                    Log.d(TAG, " xxxx ORDERNO: " + order_barcode + ", MBERNO: " + mberno);
                    mber_barcode = mberno;

                    txt_ecdt_barcode.setText(mberno);
                    txt_ecdt_barcode2.setText(order_barcode);

                    txt_ecdt_barcode.setVisibility(View.VISIBLE);
                    img_ecdt_barcode.setVisibility(View.VISIBLE);
                    txt_ecdt_barcode2.setVisibility(View.VISIBLE);
                    img_ecdt_barcode2.setVisibility(View.VISIBLE);
                    // The third row is hidden for payment, and its bitmap is never rendered.
                    txt_ecdt_barcode3.setVisibility(View.INVISIBLE);
                    img_ecdt_barcode3.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                    Log.e(TAG, " ON FAILURE: " + result);
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(String errMsg) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + errMsg);
                Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void on404Failure(String errMsg) {
                onFailure(errMsg);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so ctx is already set when SessionManager and EcmemberDao are
        // built there.
        ctx = context;



    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the Activity overload is called; ctx is replaced with the activity only
        // when it already holds an Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.ctx instanceof Activity) {
                this.ctx = activity;
            }

        }

    }


    /**
     * Public way for the host to pause the countdown without cancelling it; the isPaused check
     * avoids pausing twice.
     */
    public void stopClock() {

        if (myCountDownTimer != null) {
            if (!myCountDownTimer.isPaused())
                myCountDownTimer.pause();
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        // Runs even when onPause has already dismissed the dialog; the isShowing and isPaused
        // checks make the repeat harmless.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (myCountDownTimer != null) {
            if (!myCountDownTimer.isPaused())
                myCountDownTimer.pause();
        }


    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void onDestroyView() {


        // The check avoids recycling twice; setting the field to null stops
        // onWindowFocusChanged-era code from reusing a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Cancelling here stops onTick from writing to txt_ecdt_timer after the view is torn down.
        if (myCountDownTimer != null)
            myCountDownTimer.cancel();

        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroyView();
    }


    /**
     * Renders the contents as a CODE_128 barcode bitmap of the given size.
     *
     * @return the bitmap, or null if the contents are null or cannot be encoded
     */

    private Bitmap encodeAsBitmap(String contents, int width, int height) throws WriterException {

        // Null contents, for example before the network reply arrives, give null without calling
        // the writer, and setImageBitmap then clears the image.
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        // Hints stay null for Latin-1-only text; with a UTF-8 result an EnumMap carries the
        // CHARACTER_SET hint.
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The writer scales the code to the requested width and height. Its
            // IllegalArgumentException becomes a null result, while WriterException is passed to
            // the caller.
            result = writer.encode(contents, BarcodeFormat.CODE_128, width, height, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            Log.w(TAG, " UNSUPPORT BARCODE FORMAT");
            return null;
        }
        int width_mtx = result.getWidth();
        int height_mtx = result.getHeight();
        // Row-major ARGB buffer: pixel (x, y) is at y * width + x, so with width 300 the point (5,
        // 2) is at index 605.
        int[] pixels = new int[width_mtx * height_mtx];
        for (int y = 0; y < height_mtx; y++) {
            int offset = y * width_mtx;
            for (int x = 0; x < width_mtx; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 300 x 100 barcode takes 120000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width_mtx, height_mtx,
                Bitmap.Config.ARGB_8888);
        // A stride equal to width_mtx matches the row layout filled above, so rows line up without
        // padding.
        bitmap.setPixels(pixels, 0, width_mtx, 0, 0, width_mtx, height_mtx);
        return bitmap;
    }


}
