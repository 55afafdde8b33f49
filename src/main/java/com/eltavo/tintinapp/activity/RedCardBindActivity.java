/*
 * Lets the user bind a bonus card by entering a name, a birth date and a 10-character card number,
 * either typed or taken from an EAN-13 barcode scan. Three completion flags, set by the text
 * watchers and the date picker, decide whether the submit button is enabled. On submit, a worker
 * thread asks RedCardManager whether the card is already bound. If it is, the user is asked to
 * confirm, and the bind request then runs on a second worker thread. A successful bind stores the
 * returned barcode and holder name in default SharedPreferences and returns to MainActivity.
 * Worker callbacks hand UI work back through runOnUiThread.
 */
package com.eltavo.tintinapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.RedCardManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecappredcard;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RedCardBindActivity extends BaseActivity {

    private static final String TAG = "RedCardBindActivity";
    /**
     * Divides the larger side of the decoded card bitmap to give its corner radius. For example,
     * an 800x500 bitmap gets 800 / 16 = 50 px corners.
     */
    private static final float DEFAULT_CORNER_RADIUS_DIV = 16.0f;

    /**
     * Fallback date for the birth picker when no valid birth has been chosen. Calendar months are
     * zero-based, so month 0 with day 1 means 2000-01-01.
     */
    private static final int DEFAULT_BIRTH_YEAR = 2000;
    private static final int DEFAULT_BIRTH_MONTH = 0;
    private static final int DEFAULT_BIRTH_DAYOFMONTH = 1;

    /**
     * Expiry stamped onto every bind request. onSubmitClick parses it with the matching
     * "yyyy-MM-dd HH:mm:ss" pattern, so the two must stay in the same format.
     */
    private static final String DEFAULT_VALIDDATE = "2029-12-31 23:59:59";

    private static final boolean ENABLE_FIREBASE_EVENT = true;

    private final static int MSG_SWITCH_CHOOSE = 0;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to know that
     * the camera grant belongs to a barcode scan.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 13;

    /**
     * The two visual states of the submit button: CARDNO_BIND enables it, and CARDNO_NOTBIND greys
     * it out and disables it.
     */
    private enum CARD_NO_STATUS {
        CARDNO_NOTBIND,
        CARDNO_BIND
    }

    private Activity activity = null;
    private Context context= null;
    private Button btn_submit = null;
    private EditText txt_bind_name = null;
    private EditText txt_bind_cardno = null;
    private TextView txt_birth = null;
    private ImageView img_redcard_bind = null;
    private ImageView img_redcard_bottom = null;
    /**
     * Holds whichever bitmap was decoded last: the back arrow from initSelfActionBar, then the
     * card background from onWindowFocusChanged. onDestroy recycles only that one.
     */
    private Bitmap bitmap = null;
    /**
     * All three must be true before setBtnStatus enables submit. Each watcher and the date
     * listener recompute the button from all three, so no single input can enable it alone.
     */
    private boolean isBirthDone = false;
    private boolean isNameDone = false;
    private boolean isCardNoDone = false;

    private AlertDialog dialog = null;
    private SessionManager session = null;
    /**
     * Birth date in yyyyMMdd form, for example "20000101". It stays empty until the picker sets
     * it, and it is sent as-is in the bind request.
     */
    private String birth= "";

    private DatePickerDialog datePickerDialog = null;
    private final List<Ecappredcard> my_ecappredcards = new ArrayList<Ecappredcard>();
    private EcmemberDao ecmemberDao = null;
    private Ecmember ecmember = null;
    private Calendar cal_birth_dt = null;
    /**
     * Shared by the check request and the bind request. Each request replaces it with a new
     * dialog, and the callbacks and onDestroy dismiss the current one.
     */
    private ProgressDialog pDialog = null;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        disableSnapshot(false);

        setContentView(R.layout.activity_red_card_bind);

        // Any exception during setup, such as a missing view, shows a toast and closes the screen
        // rather than leaving it half initialised.
        try {
            context = getApplicationContext();
            activity = this;
            session = new SessionManager(context);

            ecmemberDao = new EcmemberDao(context);

            // Must run after setContentView, because it looks up views by id and attaches
            // listeners to them.
            initObjView();
            initSelfActionBar();
            if (ENABLE_FIREBASE_EVENT) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試" , Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Dismisses any running progress dialog, then opens LoginActivity on top without finishing
     * this screen.
     */
    private void switchToMemberLogin() {

        if (pDialog != null) {
            pDialog.dismiss();
        }

        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 初始化view Object
     * @throws NullPointerException
     */
    private void initObjView() throws NullPointerException{

        btn_submit = findViewById(R.id.btn_bind_sumbit);
        txt_bind_name = findViewById(R.id.txt_bind_name);
        txt_bind_cardno = findViewById(R.id.txt_bind_cardno);
        txt_birth = findViewById(R.id.txt_bind_birth);
        img_redcard_bind = findViewById(R.id.img_redcard_bg);
        img_redcard_bottom = findViewById(R.id.img_redcard_bottom_bg);

        // Starts disabled because none of the three inputs is complete yet.
        setBtnStatus(CARD_NO_STATUS.CARDNO_NOTBIND);

        txt_bind_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name counts as done only with at least two characters after trimming, so "A"
                // or "  B " keeps the button disabled.
                if (s.toString().trim().length() > 1)
                    isNameDone = true;
                else
                    isNameDone = false;

                if (isBirthDone && isNameDone && isCardNoDone) {
                    setBtnStatus(CARD_NO_STATUS.CARDNO_BIND);
                } else {
                    setBtnStatus(CARD_NO_STATUS.CARDNO_NOTBIND);
                }
            }
        });

        txt_bind_cardno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Requires exactly ten characters after trimming. This is the same length
                // getCardNo extracts from a scanned barcode, so a valid scan fills this field and
                // completes it.
                if (s.toString().trim().length() == 10)
                    isCardNoDone = true;
                else
                    isCardNoDone = false;

                if (isBirthDone && isNameDone && isCardNoDone) {
                    setBtnStatus(CARD_NO_STATUS.CARDNO_BIND);
                } else {
                    setBtnStatus(CARD_NO_STATUS.CARDNO_NOTBIND);
                }
            }
        });


        txt_birth.setHint(getResources().getString(R.string.label_redcard_setbirth));
        txt_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changeMberBirth();
            }
        });

        // An optional background image URL, read from default preferences. It is loaded with Glide
        // only when the value is non-empty.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String redcard_bg_url = pref.getString("redcard_bg_url", "");
        if (redcard_bg_url != null) {
            if (!redcard_bg_url.isEmpty()) {
                img_redcard_bottom.setVisibility(View.VISIBLE);
                Glide.with(activity).load(redcard_bg_url).dontTransform().into(img_redcard_bottom);
            } else {
                // INVISIBLE rather than GONE, so the layout keeps the image's space whether or not
                // a background was loaded.
                img_redcard_bottom.setVisibility(View.INVISIBLE);
            }
        } else {
            img_redcard_bottom.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Decoded here instead of in onCreate because the ImageView only has a real width and
        // height after layout. The bitmap is sampled down toward that size. This repeats on every
        // focus change and overwrites the shared bitmap field.
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.card_sample_bg, img_redcard_bind.getWidth(), img_redcard_bind.getHeight());
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // For example, a 640x400 decoded bitmap gets 640 / 16 = 40 px rounded corners.
        dr.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / DEFAULT_CORNER_RADIUS_DIV);
        img_redcard_bind.setImageDrawable(dr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.redcard_menu, menu);
        return true;
    }

    /**
     * Opens a spinner-style date picker, preset from the current birth value or the 2000-01-01
     * default. On confirm, it stores the date, shows it as yyyy-MM-dd and re-evaluates the submit
     * button.
     */
    private void changeMberBirth() {

        final DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

        if (cal_birth_dt == null)
            cal_birth_dt = Calendar.getInstance(Locale.TAIWAN);


        try {
            // Presets the picker from the stored yyyyMMdd value. An empty value, an unparsable
            // value or a null parse result all fall back to the default date.
            if (this.birth != null && !this.birth.isEmpty()) {

                try {
                    // Parses twice: once to test for null and once to set the calendar. Both use
                    // the same formatter and input, so they yield the same date.
                    if (df.parse(this.birth) != null) {
                        cal_birth_dt.setTime(Objects.requireNonNull(df.parse(this.birth)));
                    } else {
                        cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                        cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                        cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
                    }
                } catch (ParseException pe) {
                    cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                    cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                    cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
                }

            } else {

                cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
            }
        } catch (NumberFormatException ne) {

            if (ne.getMessage() == null)
                Log.e(TAG, "ERROR, ex.getMessage(): NULL ");
            else
                Log.e(TAG, ne.getMessage());

            cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
        }

        datePickerDialog = new DatePickerDialog(
                RedCardBindActivity.this, R.style.MySpinnerDatePickerStyle,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // The picker's monthOfYear is zero-based like Calendar.MONTH, so it is
                        // stored unchanged. May (4) is later formatted as "05".
                        cal_birth_dt.set(Calendar.YEAR, year);
                        cal_birth_dt.set(Calendar.MONTH, monthOfYear);
                        cal_birth_dt.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Stored as yyyyMMdd for the request, for example "19990521". The same
                        // value is passed to genFormatBirth for display.
                        birth = df.format(cal_birth_dt.getTime());
                        isBirthDone = true;

                        txt_birth.setText(genFormatBirth(birth));

                        if (isBirthDone && isNameDone && isCardNoDone) {
                            setBtnStatus(CARD_NO_STATUS.CARDNO_BIND);
                        } else {
                            setBtnStatus(CARD_NO_STATUS.CARDNO_NOTBIND);
                        }

                        datePickerDialog.dismiss();
                    }
                },
                cal_birth_dt.get(Calendar.YEAR), cal_birth_dt.get(Calendar.MONTH),
                cal_birth_dt.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * 將生日轉換格式
     *
     * @param birth [String] 生日日期字串
     *
     * @return [String] 格式化後日期字串
     */
    private String genFormatBirth(final String birth) {
        try {

            DateFormat myDtFormate = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            DateFormat orgFormate = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);

            if (myDtFormate.parse(birth) != null) {
                return orgFormate.format(Objects.requireNonNull(myDtFormate.parse(birth)));
            } else
                return null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
        }

        return null;
    }

    /**
     * 如果月、日等時間 <=9，會自動補0
     *
     * @param time 時間整數
     * @return 數字處理後，返回字串
     */
    public String checkDigit(int time) {
        String timeString = "";

        // Pads single-digit values with a leading zero: 7 gives "07", 0 gives "00", and 12 gives
        // "12".
        if (time <= 9) {
            timeString = "0" + time;
        } else {
            timeString = String.valueOf(time);
        }
        return timeString;
    }

    /**
     * 初始化actionbar
     *
     * @throws NullPointerException
     */
    private void initSelfActionBar() throws NullPointerException {

        // Installs the layout toolbar as the action bar. When it exists, the bar's up button is
        // replaced with a back-arrow drawable.
        setSupportActionBar((Toolbar) findViewById(R.id.default_toolbar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The arrow bitmap is decoded at a size suited to the device, using the same length
            // for width and height.
            final int action_icon_length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow,
                    action_icon_length, action_icon_length);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bitmapDrawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {

            // Up first pops a fragment back-stack entry if one exists, and otherwise behaves like
            // the back button.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (item.getItemId() == R.id.action_barcode) {
            switchToScanBarcode();
        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 設定button狀態
     *
     * @param status [CARD_NO_STATUS] 綁定狀態
     */
    private void setBtnStatus(final CARD_NO_STATUS status) {
        // Only the background colour and the enabled state change between the two states. The
        // label text is the same in both.
        if (status == CARD_NO_STATUS.CARDNO_BIND) {
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
            btn_submit.setText("綁定紅利卡");
            btn_submit.setEnabled(true);
        } else if (status == CARD_NO_STATUS.CARDNO_NOTBIND) {
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
            btn_submit.setText("綁定紅利卡");
            btn_submit.setEnabled(false);
        }
    }

    public void onSubmitClick(View view) {

        try {

            // Builds the bind request from the current inputs, shows a non-cancelable spinner, and
            // then checks on a worker thread whether the card number is already bound elsewhere.
            final SimpleDateFormat dtFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            final Ecappredcard in_ecappredcard = new Ecappredcard();

            in_ecappredcard.setName(txt_bind_name.getText().toString());
            in_ecappredcard.setBirth(birth);
            in_ecappredcard.setCardno(txt_bind_cardno.getText().toString());

            // Removing the dashes turns the 36-character UUID text into 32 hex characters.
            final String uuid = (new DeviceUuidFactory(context)).getDeviceUuid().toString().replace("-", "");

            // The member number is sent only for a logged-in session with a stored member.
            // Otherwise it is sent as an empty string.
            if (session.isLoggedIn()) {
                ecmember = ecmemberDao.getAllEcmember();

                if (ecmember == null) {
                    in_ecappredcard.setMberno("");
                } else {
                    in_ecappredcard.setMberno(ecmember.getMberno());
                }
            } else
                in_ecappredcard.setMberno("");

            in_ecappredcard.setUuid(uuid);
            in_ecappredcard.setStatus("Y");

            in_ecappredcard.setValiddate(dtFormate.parse(DEFAULT_VALIDDATE));

            // Non-cancelable, so the user cannot trigger a second submit while the check is in
            // progress. Each callback path dismisses it.
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("檢查紅利卡是否有綁定,請稍後 ...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            final Thread checkThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Gives this worker thread a message queue, so a Handler created on it does
                    // not throw. Looper.loop below then processes that queue until a callback quits it.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();

                    final RedCardManager redCardManager = new RedCardManager();

                    redCardManager.checkRedCardBind(new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {

                            pDialog.dismiss();

                            try {

                                // The check result must be a Boolean. Any other type makes the
                                // cast throw, and the catch shows a format error toast instead of
                                // continuing.
                                boolean isCardnoBind = (boolean)result;

                                if (isCardnoBind) {         // 紅利卡 已被其它裝置綁定

                                    // Already bound: the confirmation dialog has to be built on
                                    // the UI thread, so it is posted there.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            forceBindCheck(in_ecappredcard);
                                        }
                                    });

                                } else {

                                    // insert Ecappredcard

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            doUpdateRedCard(in_ecappredcard);
                                        }
                                    });

                                }

                            } catch (Exception ex) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, "錯誤:解析資料格式非Boolean", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // Ends Looper.loop below so the worker thread can finish. The failure
                            // path does the same.
                            looper.quit();
                        }

                        @Override
                        public void onFailure(final String result) {
                            pDialog.dismiss();
                            Log.d(TAG, " " + "xxxx" + " result: " + result);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showErrorDialog(result);
                                }
                            });
                            Log.d(TAG, " " + "xxxxx DONE");
                            looper.quit();
                        }

                        @Override
                        public void on404Failure(String result) {
                            // A 404 response gets exactly the same handling as any other failure.
                            onFailure(result);
                        }
                    }, in_ecappredcard.getCardno());

                    // Blocks this worker thread, processing its queue, until one of the callbacks
                    // calls looper.quit.
                    Looper.loop();

                }
            });
            checkThread.start();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "檢查綁定失敗, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 顯示失敗對話窗
     *
     * @param msgStr [String] 顯示訊息
     */
    private void showErrorDialog(final String msgStr) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Setting Dialog Title
        builder.setTitle("綁定現金紅利卡失敗");

        // Setting Dialog Message
        builder.setMessage(msgStr);

        builder.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 綁定檢查，如果現金紅利卡已被其它行動裝置綁定過，跳出警示，詢問是否要繼續綁定 (強制將綁定的device設定到另外一台)
     */
    private void forceBindCheck(final Ecappredcard in_ecappredcard) {

        // Asks whether to move an already-bound card to this device. Continuing starts
        // doUpdateRedCard, and cancelling just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        try {//display dialog
            final String cardno = in_ecappredcard.getCardno();

            // Setting Dialog Title
            builder.setTitle("綁定紅利卡確認");

            // Setting Dialog Message
            builder.setMessage("現金紅利卡\"" + cardno + "\"已在另一台手機綁定過, 請問是否要繼續綁定?");
        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
        }

        // Runs on the UI thread from the dialog click, so doUpdateRedCard can create its progress
        // dialog directly.
        builder.setPositiveButton("繼續綁定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        doUpdateRedCard(in_ecappredcard);
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        builder.show();
    }


    /**
     * 更新綁定現金紅利卡
     *
     * @param in_ecappredcard [Ecappredcard] 檢查綁定的現金紅利卡物件
     */
    private void doUpdateRedCard(final Ecappredcard in_ecappredcard) {

        try {

            // Sends the bind request from a worker thread with its own Looper, following the same
            // pattern as the check in onSubmitClick. It shows its own non-cancelable spinner until
            // a callback dismisses it.
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("綁定紅利卡中,請稍後 ...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            final Thread checkThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Looper.prepare();
                    final Looper looper = Looper.myLooper();

                    final RedCardManager redCardManager = new RedCardManager();

                    redCardManager.updateRedCardBind(new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {

                            pDialog.dismiss();

                            try {

                                // The response must be a JSON object with string fields message,
                                // card_no and vip_name. If any field is missing, getString throws,
                                // and the catch shows a format error toast.
                                JSONObject result_jobj = new JSONObject(result.toString());
                                final String msg = result_jobj.getString("message");
                                final String barcode = result_jobj.getString("card_no");
                                final String user = result_jobj.getString("vip_name");

                                if (ENABLE_FIREBASE_EVENT) {

                                    try {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putString("cardno", in_ecappredcard.getCardno());
                                        // Records the bound card number and the local time.
                                        // Analytics failures are only logged and do not stop the
                                        // bind flow.
                                        mBundle.putString("event_time", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN)).format(new Date()));

                                        if (mFirebaseAnalytics != null)
                                            mFirebaseAnalytics.logEvent("event_bind_redcard", mBundle);
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                                    }

                                }

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                    }
                                });

                                // Saves the returned barcode and holder name under fixed
                                // preference keys. These are written only when all three JSON
                                // fields parsed.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                pref.edit().putString("PREF_REDCARD_BARCODE", barcode).apply();
                                pref.edit().putString("PREF_REDCARD_USER", user).apply();
                            } catch (Exception ex) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, "錯誤:解析資料格式非JSON", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // Runs after both the parse-success and the parse-failure branch, so
                            // any successful response leaves this screen.
                            switchToMain();
                            looper.quit();
                        }

                        @Override
                        public void onFailure(final String result) {
                            pDialog.dismiss();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showErrorDialog(result);
                                }
                            });
                            looper.quit();
                        }

                        @Override
                        public void on404Failure(String result) {
                            onFailure(result);
                        }
                    }, in_ecappredcard);

                    Looper.loop();

                }
            });
            checkThread.start();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "綁定失敗, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 切換到mainpage頁面
     *
     */
    private void switchToMain() {

        // CLEAR_TOP removes activities above an existing MainActivity in the task. finish() also
        // removes this screen, so back does not return to the bind form.
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * 開啟掃描
     *
     */
    private void switchToScanBarcode() {

        // From Android 6.0 (API 23) the camera needs a runtime grant. Without it, a request is
        // made and the scan starts later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            }else{

                IntentIntegrator integrator = new IntentIntegrator(activity);
                // Limits the scanner to one-dimensional formats. onActivityResult then accepts
                // only EAN_13 among them.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.initiateScan();
            }
        }else{
            // Below API 23 permissions are granted at install time, so this check only fails when
            // the camera permission was not granted. In that case a toast is shown instead of a
            // request.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.initiateScan();

            }else{
                Toast.makeText(activity, "你必須啟用相機權限才可以使用掃描條碼功能", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_CAMERA_REQUEST_CODE: {
                // An empty grantResults array, as for an interrupted request, is treated the same
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    IntentIntegrator integrator = new IntentIntegrator(activity);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                    integrator.initiateScan();

                } else {

                    Toast.makeText(activity, "你必須啟用相機權限才可以使用掃描條碼功能", Toast.LENGTH_LONG).show();
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Returns null for activity results that do not belong to a ZXing scan, and that case
        // shows the scan-failed toast. A null contents value, as for a cancelled scan, shows
        // nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            String format = scanResult.getFormatName();

            if (contents != null) {

                try {

                    // A valid scan must be EAN_13 and pass isValidBarcode. It then fills the card
                    // number field, whose watcher updates the completion flag.
                    if (format.equals("EAN_13")) {

                        if (isValidBarcode(contents)) {

                            String cardno = getCardNo(contents);
                            Toast.makeText(activity, "卡號: " + cardno, Toast.LENGTH_LONG).show();
                            txt_bind_cardno.setText(cardno);

                        } else {
                            Toast.makeText(activity, "掃描條碼非有效紅利卡條碼, 請重試", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(activity, "掃描條碼非有效紅利卡條碼, 請重試", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                    Toast.makeText(activity, "解析條碼失敗, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                }

            }
        } else {

            Toast.makeText(activity, "掃描會員卡條碼失敗, 請重試", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 13 digits starting with "58". "5801234567893" passes, while "4901234567894" or
     * a 13-character string with letters fails.
     */
    private boolean isValidBarcode(final String barcode) {

        if (barcode.length() != 13) {
            return false;
        }else {

            final String regex = "^58\\d{11}$";
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(barcode);

            return matcher.matches();
        }
    }

    private String getCardNo(final String barcode) throws Exception {

        if (barcode.length() != 13) {
            throw new Exception("ERROR: Barcode is not an EAN-13 format ");
        }else{
            // Drops the two-character prefix and the final check digit. For example,
            // "5801234567893" yields "0123456789", ten characters, which satisfies the card number
            // watcher.
            return barcode.substring(2, barcode.length() - 1);
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the last decoded bitmap and dismisses any open dialogs before the window goes
        // away.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

}
