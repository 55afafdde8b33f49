/*
 * A six-digit PIN screen that serves several flows, chosen by the PWDMODE intent extra. It can
 * verify the e-payment password before opening a barcode screen, set or change that password in
 * steps, or check a one-time code sent by SMS for a forgotten password, a phone rebind or a new
 * member. onCreate reads the extras and builds the views, then calls checkIsLocked, which fills
 * mymberno from the session or from newMberno and then either sends an OTP automatically or asks
 * the server whether the account is locked. The one TextWatcher on txtPinEntry drives every flow:
 * when the field reaches six characters it acts for the current mode, and multi-step flows move on
 * by changing mode, clearing the field and calling refreshText. The fields oldpwd, newpwd, mode
 * and mymberno carry state between steps, and the PREF_RETRY and ENABLE_TOUCH_ID shared
 * preferences carry the failed-PIN count and the fingerprint opt-in across launches.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.EpayPwdVolleyCallback;
import com.eltavo.tintinapp.callback.EpayVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.utility.fingerprint.FingerPrintAuthCallback;
import com.eltavo.tintinapp.utility.fingerprint.FingerPrintAuthHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each launch reads its own mode and data from the intent. The fields barcodeSrcConstant and
 * enable_finger are static, so they are shared by every instance and rewritten whenever a new
 * instance runs onCreate or openFingerPrint.
 */
public class EpayPwdActivity extends BaseActivity {
    private static final String TAG = EpayPwdActivity.class.getSimpleName();
    /**
     * activity is this screen and is used as the context for dialogs and toasts. context is the
     * application context, used for shared preferences, the fingerprint service and the DAO and
     * session objects.
     */
    private Activity activity;
    private Context context;

    /**
     * oldpwd and newpwd keep the digits typed in earlier steps until CONFIRM_PASSWORD compares and
     * sends them. They can also be preset from the OLDPWD and NEWPWD extras, and every failure
     * path resets both to empty strings.
     */
    private String oldpwd = "";
    private String newpwd = "";
    /**
     * When errmsg is non-empty, refreshText shows it in the PASSWORD layout instead of the
     * retry-count notice.
     */
    private String errmsg = "";
    /**
     * The phone value is sent with every OTP request and shown masked by refreshText. Only a value
     * of exactly ten characters is displayed.
     */
    private String otp_phone_info = "";
    /**
     * mymberno stays empty until checkIsLocked fills it. Every server request in the PIN watcher
     * reads it, and an empty value sends the user to the login screen instead of making a request.
     */
    private String mymberno = "";
    /**
     * id6, sec_question, sec_answer and mail_notify are passed unchanged to setEpayPwd when a new
     * password is confirmed.
     */
    private String id6 = "";
    private String sec_question = "";
    private String sec_answer = "";
    private String mail_notify = "";
    /**
     * newMberNote is shown as the notice text in VERIFY_OTP_NEWMBER mode. newMberno becomes the
     * member number when nobody is logged in.
     */
    private String newMberNote = "";
    private String newMberno = "";
    /**
     * The raw item extra is logged on load and forwarded only by switchToEcPay.
     */
    private String item_json_str = "";
    /**
     * The watcher and refreshText both branch on this value. OLD_PASSWORD leads to SET_PASSWORD
     * and then CONFIRM_PASSWORD for a change. SET_PASSWORD leads to CONFIRM_PASSWORD for a new
     * password. A correct VERIFY_OTP_FORGETPWD code also leads to SET_PASSWORD, while the other
     * two OTP modes end the screen on success.
     */
    public enum PWDMODE {
        //輸入交易密碼
        PASSWORD,
        //設定新密碼
        SET_PASSWORD,
        //再次輸入新密碼確認
        CONFIRM_PASSWORD,
        //更改密碼--輸入舊密碼
        OLD_PASSWORD,
        //忘記密碼及重新綁定手機寄送OTP驗證
        VERIFY_OTP_FORGETPWD,
        /**
         * Shares the sending, masking and retry behaviour of VERIFY_OTP_FORGETPWD, but a correct
         * code ends at the main screen instead of leading to password setup.
         */
        VERIFY_OTP_RESETPHONE,
        //輸入開通驗證碼
        VERIFY_OTP_NEWMBER,
        VERIFY_CHNAGEPWD
    }
    /**
     * The current step. It changes in the watcher and in server callbacks, and refreshText must be
     * called after each change so the label, mask and notice match the new step.
     */
    private PWDMODE mode;
    private EcmemberDao ecmemberDao;
    private SessionManager session;
    /**
     * Selects which barcode screen opens after a correct PIN or fingerprint. The extra defaults to
     * -1, and a value that matches none of the five checked constants is only logged, so the
     * screen stays open.
     */
    private static int barcodeSrcConstant;
    /**
     * Counts fingerprint attempts made in this instance and is shown as n/3 in the prompt title.
     * It is separate from the PREF_RETRY count of wrong PINs.
     */
    private int retry_cnt = 0;
    /**
     * Replaced by a new spinner before each request and dismissed in that request's callback.
     * onDestroy dismisses whichever spinner was created last.
     */
    private ProgressDialog pDialog;
    /**
     * Holds either the fingerprint prompt built by showFingerprintDialog or the opt-in question
     * built by showAddFingerprintDialog, whichever was created in this instance.
     */
    private AlertDialog finger_dialog;
    private android.hardware.fingerprint.FingerprintManager fingerprintManager;
    private TextView txt_epaypwd_label;
    private PinEntryEditText txtPinEntry;
    private RelativeLayout rlayout_paypwd_otp;
    private TextView txt_paypwd_otp_tel;
    private Button btn_paypwd_submit_mail;
    private TextView txt_paypwd_notice;
    private EpayManager epayManager;
    private TextView txt_paypwd_forgetpwd;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Bitmap bitmap;
    /**
     * Non-null only when openFingerPrint ran in PASSWORD mode and found hardware and enrolled
     * fingerprints. Every use checks it for null first.
     */
    private FingerPrintAuthHelper mFingerPrintAuthHelper;
    /**
     * The token extra is forwarded to the EPAY and ecpay barcode screens.
     */
    private String pkCardToken;
    /**
     * Preference key for the fingerprint opt-in. It is written true only by the enable button of
     * showAddFingerprintDialog, and enableFingerLock reads it with a default of false.
     */
    private static final String ENABLE_TOUCH_ID = "enable_touch_id";
    private static boolean enable_finger = true;
    /**
     * Preference key for the wrong-PIN count. It is overwritten with the server value during the
     * lock check, incremented on a 401 answer and reset to 0 on a correct PIN.
     */
    private static final String PREF_RETRY = "pref_retry";
    /**
     * Used both in the remaining-attempts arithmetic of refreshText and as the cap on fingerprint
     * retries for error code 456.
     */
    private static final int MAX_FAILED_RETRY = 3;
    private String amount_str, bonus_str;
    private static final boolean ENABLE_FIREBASE_EVENT = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防錄影及截圖
        disableSnapshot(true);
        // disableSnapshot(true) above pairs with disableSnapshot(false) in onDestroy, so the flag
        // lasts for the whole life of the screen.
        setContentView(R.layout.activity_epay_pwd);
        try {
            activity = EpayPwdActivity.this;
            context = getApplicationContext();
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);

            // Each string extra is read behind hasExtra, so a missing one becomes an empty string
            // and later isEmpty and equals calls need no null checks.
            Intent epayintent = getIntent();
            pkCardToken = epayintent.hasExtra("token") ? epayintent.getStringExtra("token") : "";
            // When no PWDMODE extra is sent, the screen behaves as plain transaction-password
            // entry.
            mode = epayintent.hasExtra("PWDMODE") ? (PWDMODE) epayintent.getSerializableExtra("PWDMODE") : PWDMODE.PASSWORD;
            // getIntExtra returns -1 when the extra is absent, which leads to the log-only branch
            // after a correct PIN.
            barcodeSrcConstant = epayintent.getIntExtra("BarcodeSrcConstant", -1);
            amount_str = epayintent.hasExtra("amount") ? epayintent.getStringExtra("amount") : "";
            bonus_str = epayintent.hasExtra("bonus") ? epayintent.getStringExtra("bonus") : "";
            oldpwd = epayintent.hasExtra("OLDPWD") ? epayintent.getStringExtra("OLDPWD") : "";
            newpwd = epayintent.hasExtra("NEWPWD") ? epayintent.getStringExtra("NEWPWD") : "";
            errmsg = epayintent.hasExtra("ERRMSG") ? epayintent.getStringExtra("ERRMSG") : "";
            otp_phone_info = epayintent.hasExtra("PHONE") ? epayintent.getStringExtra("PHONE") : "";
            id6 = epayintent.hasExtra("id6") ? epayintent.getStringExtra("id6") : "";
            sec_question = epayintent.hasExtra("sec_question") ? epayintent.getStringExtra("sec_question") : "";
            sec_answer = epayintent.hasExtra("sec_answer") ? epayintent.getStringExtra("sec_answer") : "";
            mail_notify  = epayintent.hasExtra("mail_notify") ? epayintent.getStringExtra("mail_notify") : "";
            newMberNote = epayintent.hasExtra("newMberNote") ? epayintent.getStringExtra("newMberNote") : "";
            newMberno = epayintent.hasExtra("newMberno") ? epayintent.getStringExtra("newMberno") : "";
            item_json_str = epayintent.hasExtra("item") ? epayintent.getStringExtra("item") : "";
            Log.d(TAG, "ITEM: " + item_json_str);

            // Order matters here. initObjView must run before checkIsLocked, because checkIsLocked
            // may call performClick on the submit button and writes to the notice and PIN views.
            // The first refreshText runs while mymberno is still empty, which it does not read.
            initSelfActionBar();
            initObjView();
            //如果已經登入會員, 檢查會員是否已經被鎖定了
            checkIsLocked();
            // Analytics is obtained after the lock check has started. The new-member success
            // callback checks mFirebaseAnalytics for null before logging.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 實做 actionbar的起始相關動作
     *
     * @throws NullPointerException
     */
    private void initSelfActionBar() throws NullPointerException {
        // The back-arrow drawable is decoded at a sampled size from Utility.getSuitableIconLength
        // rather than at full size. The bitmap is kept in a field so onDestroy can recycle it.
        Toolbar layout_base_head_toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(layout_base_head_toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int suitable_length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.ic_back_arrow, suitable_length, suitable_length);
            BitmapDrawable background = new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(background);
        }
    }

    /**
     * Home pops the framework fragment back stack when it has entries, and otherwise performs a
     * normal back press. The result of super is returned for every item, including Home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the views, wires the submit button and the PIN watcher, draws the starting mode once
     * with refreshText, and prepares fingerprint support in PASSWORD mode only. A missing view
     * throws NullPointerException, which onCreate catches.
     */
    private void initObjView() throws NullPointerException {
        txt_paypwd_notice = findViewById(R.id.txt_paypwd_notice);
        txt_epaypwd_label = findViewById(R.id.txt_epaypwd_label);
        txtPinEntry = findViewById(R.id.txt_pin_entry);
        rlayout_paypwd_otp = findViewById(R.id.rlayout_paypwd_otp);
        txt_paypwd_otp_tel= findViewById(R.id.txt_paypwd_otp_tel);
        // The three branches differ only in which OTP request is sent. In any other mode a click
        // builds the spinner but shows nothing and sends nothing.
        btn_paypwd_submit_mail = findViewById(R.id.btn_paypwd_submit_mail);
        //切換畫面加成簡訊發送, 發送按鈕可重複發送, 每次發送需隔開 1 分鐘
        btn_paypwd_submit_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner cannot be cancelled, so it stays on screen until the request's
                // callback dismisses it.
                pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                pDialog.setMessage("寄送認證簡訊中, 請稍候");
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);

                if (mode == PWDMODE.VERIFY_OTP_FORGETPWD) {
                    pDialog.show();
                    // The server text is shown as a toast on success and on failure alike, and a
                    // 404 answer goes to the same handler as other failures.
                    new EpayManager(EpayPwdActivity.this.activity).sendOTPForForgetPwd(mymberno, otp_phone_info, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(String result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String result) {
                            onFailure(result);
                        }
                    });
                    // The button is disabled as soon as the request is queued, before any answer
                    // arrives, so repeated taps cannot send a second SMS. The timer ticks every
                    // 1000 ms for 60000 ms and shows millisUntilFinished/1000, so 59500 ms
                    // remaining shows 59. onFinish restores the label and re-enables the button.
                    btn_paypwd_submit_mail.setEnabled(false);
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String txt_btn_msg = "等待" + String.valueOf(millisUntilFinished / 1000) + "秒";
                            btn_paypwd_submit_mail.setText(txt_btn_msg);
                        }

                        @Override
                        public void onFinish() {
                            String sendotp_msg = EpayPwdActivity.this.getResources().getString(R.string.txt_verify_option_send_otp);
                            btn_paypwd_submit_mail.setText(sendotp_msg);
                            btn_paypwd_submit_mail.setEnabled(true);
                        }
                    }.start();
                } else if (mode == PWDMODE.VERIFY_OTP_RESETPHONE) {
                    pDialog.show();
                    // Same sequence as the forgotten-password branch, but sends the reset-phone
                    // OTP request.
                    new EpayManager(EpayPwdActivity.this.activity).sendOTPForResetPhone(mymberno, otp_phone_info, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(String result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String result) {
                            onFailure(result);
                        }
                    });
                    btn_paypwd_submit_mail.setEnabled(false);
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String txt_btn_msg = "等待" + String.valueOf(millisUntilFinished / 1000) + "秒";
                            btn_paypwd_submit_mail.setText(txt_btn_msg);
                        }

                        @Override
                        public void onFinish() {
                            String sendotp_msg = EpayPwdActivity.this.getResources().getString(R.string.txt_verify_option_send_otp);
                            btn_paypwd_submit_mail.setText(sendotp_msg);
                            btn_paypwd_submit_mail.setEnabled(true);
                        }
                    }.start();
                } else if (mode == PWDMODE.VERIFY_OTP_NEWMBER) {
                    pDialog.show();
                    MemberManager memberManager = new MemberManager();
                    // MemberManager takes no activity. Its EpayVolleyCallback adds on401Failure,
                    // which is handled like the other failures.
                    memberManager.sendotpForNewMber(mymberno, otp_phone_info, new EpayVolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(String result) {
                            pDialog.dismiss();
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String result) {
                            onFailure(result);
                        }

                        @Override
                        public void on401Failure(String result) {
                            onFailure(result);
                        }
                    });
                    btn_paypwd_submit_mail.setEnabled(false);
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String txt_btn_msg = "等待" + String.valueOf(millisUntilFinished / 1000) + "秒";
                            btn_paypwd_submit_mail.setText(txt_btn_msg);
                        }

                        @Override
                        public void onFinish() {
                            String sendotp_msg = EpayPwdActivity.this.getResources().getString(R.string.txt_verify_option_send_otp);
                            btn_paypwd_submit_mail.setText(sendotp_msg);
                            btn_paypwd_submit_mail.setEnabled(true);
                        }
                    }.start();
                }
            }
        });
        // refreshText must run after every view it touches has been found above.
        refreshText();
        txt_paypwd_forgetpwd = findViewById(R.id.txt_paypwd_forgetpwd);
        // INVISIBLE, rather than GONE, keeps the link's space in the layout for the non-PASSWORD
        // modes.
        if (mode == PWDMODE.PASSWORD) {
            txt_paypwd_forgetpwd.setVisibility(View.VISIBLE);
        } else {
            txt_paypwd_forgetpwd.setVisibility(View.INVISIBLE);
        }
        txt_paypwd_forgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //進入會員驗證頁面以重設密碼
                Intent mberIntent = new Intent();
                // Opens VerifyMberActivity with verify_type "F". This screen does not finish, so
                // it stays on the back stack.
                mberIntent.putExtra("verify_type", "F");
                mberIntent.setClass(EpayPwdActivity.this.activity, VerifyMberActivity.class);
                startActivity(mberIntent);
            }
        });
        // Only afterTextChanged does work. The other two callbacks are required by TextWatcher and
        // are left empty.
        txtPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every branch acts only when the text is exactly six characters long. Clearing
                // the field re-enters this watcher with empty text, which the length checks
                // ignore.
                if (mode == PWDMODE.PASSWORD) {
                    if (s.toString().length() == 6) {
                        //check epay password is correct or not
                        epayManager = new EpayManager(EpayPwdActivity.this.activity);
                        // The member number is copied to a final local so the callback uses the
                        // value from the moment of the request.
                        final String mymberno = EpayPwdActivity.this.mymberno;
                        final String epaypwd = s.toString().trim();
                        pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("檢查密碼中, 請稍候");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);

                        pDialog.show();

                        // With no member number the user is sent to login. switchToLogin finishes
                        // this activity, and onDestroy then dismisses the spinner shown above.
                        if (!mymberno.isEmpty()) {
                            epayManager.checkEpayPwd(mymberno, epaypwd, new EpayVolleyCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    pDialog.dismiss();
                                    // A correct PIN resets the stored wrong-PIN count to 0 before
                                    // the next screen opens.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_RETRY, 0).apply();
                                    //檢查密碼成功, 依來源切換到對應的條碼頁面
                                    if (barcodeSrcConstant == BarcodeSrcConstant.EPAY) {
                                        switchToEpayBarcode();
                                    }
                                    else if (barcodeSrcConstant == BarcodeSrcConstant.ECHEALTH_STORE) {
                                        switchToEchealthStoreBarcode();
                                    }
                                    else if (barcodeSrcConstant == BarcodeSrcConstant.ECHEALTH_PAY) {
                                        switchToEchealthPayBarcode();
                                    }
                                    else if (barcodeSrcConstant == BarcodeSrcConstant.ECPAY_AUTH_PAY) {
                                        switchToEcPay();
                                    }
                                    else if (barcodeSrcConstant == BarcodeSrcConstant.ECPAY_AUTH_STORE) {
                                        switchToEcPay();
                                    }
                                    else {
                                        Log.d(TAG, "CODE: " + barcodeSrcConstant);
                                    }
                                }

                                @Override
                                public void onFailure(String result) {
                                    // Covers ordinary failures and 404 answers. The message goes
                                    // to a toast and to the notice, the PIN is cleared for another
                                    // try, and the stored wrong-PIN count is left unchanged.
                                    pDialog.dismiss();
                                    Toast.makeText(EpayPwdActivity.this.activity, result, Toast.LENGTH_LONG).show();
                                    txt_paypwd_notice.setText(result);
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    oldpwd = "";
                                    newpwd = "";
                                }

                                @Override
                                public void on404Failure(String result) {
                                    onFailure(result);
                                }

                                @Override
                                public void on401Failure(String result) {
                                    // A 401 answer is the only case that counts as a wrong PIN. It
                                    // shows the server text in the notice only, with no toast, and
                                    // increments PREF_RETRY below.
                                    pDialog.dismiss();
                                    txt_paypwd_notice.setText(result);
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    oldpwd = "";
                                    newpwd = "";
                                    //紀錄錯誤次數
                                    SharedPreferences epay_pref = PreferenceManager.getDefaultSharedPreferences(context);
                                    // The increment happens before the write, so a stored 1
                                    // becomes 2. The notice is not recomputed here; the next
                                    // refreshText in PASSWORD mode with no errmsg would show 3 - 2
                                    // = 1.
                                    if (epay_pref != null) {
                                        int errcnt = epay_pref.getInt(PREF_RETRY, 0);
                                        epay_pref.edit().putInt(PREF_RETRY, ++errcnt).apply();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(EpayPwdActivity.this.activity, "請重新登入會員以完成密碼驗證動作", Toast.LENGTH_LONG).show();
                            switchToLogin();
                        }
                    }
                } else if (mode == PWDMODE.OLD_PASSWORD) {
                    // The field is cleared before mode changes, so the empty callback caused by
                    // the clear still runs under OLD_PASSWORD and does nothing.
                    if (s.toString().length() == 6) {
                        EpayPwdActivity.this.oldpwd = s.toString();
                        if (txtPinEntry.getText() != null) {
                            txtPinEntry.getText().clear();
                        }
                        EpayPwdActivity.this.mode = PWDMODE.SET_PASSWORD;
                        refreshText();
                    }
                } else if (mode == PWDMODE.CONFIRM_PASSWORD) {
                    if (s.toString().length() == 6) {
                        // This check runs before the confirmation is compared. Old 111111 and new
                        // 111111 are rejected and the flow restarts at OLD_PASSWORD even if the
                        // confirmation matches. In set-password flows oldpwd is empty and can
                        // never equal the six-character newpwd.
                        if (EpayPwdActivity.this.oldpwd.equals(EpayPwdActivity.this.newpwd)) {
                            Toast.makeText(EpayPwdActivity.this.activity, "新密碼不可與舊密碼一樣", Toast.LENGTH_LONG).show();
                            txt_paypwd_notice.setText("新密碼不可與舊密碼一樣");
                            EpayPwdActivity.this.oldpwd = "";
                            EpayPwdActivity.this.newpwd = "";
                            EpayPwdActivity.this.mode = PWDMODE.OLD_PASSWORD;
                            if (txtPinEntry.getText() != null) {
                                txtPinEntry.getText().clear();
                            }
                            refreshText();
                        } else if (EpayPwdActivity.this.newpwd.equals(s.toString())) {
                            //set the new epay password
                            epayManager = new EpayManager(EpayPwdActivity.this.activity);
                            // The confirmation equals newpwd at this point, so the trimmed text is
                            // the new password. The old password is empty in flows that start at
                            // SET_PASSWORD.
                            final String epaypwd = s.toString().trim();
                            final String oldepaypwd = EpayPwdActivity.this.oldpwd;
                            pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                            pDialog.setMessage("設定支付密碼中, 請稍候");
                            pDialog.setIndeterminate(false);
                            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pDialog.setCancelable(false);

                            pDialog.show();

                            if (!EpayPwdActivity.this.mymberno.isEmpty()) {
                                // setEpayPwd receives the member number, the new and old
                                // passwords, and the four values taken unchanged from the intent.
                                epayManager.setEpayPwd(EpayPwdActivity.this.mymberno, epaypwd, oldepaypwd, EpayPwdActivity.this.id6,
                                        EpayPwdActivity.this.sec_question, EpayPwdActivity.this.sec_answer, EpayPwdActivity.this.mail_notify,
                                        new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        // If the device has enrolled fingerprints, the opt-in
                                        // question is shown; otherwise the plain success dialog
                                        // appears. Both routes end in switchToEpay.
                                        if (isDetectFingerLock()) {
                                            pDialog.dismiss();
                                            showAddFingerprintDialog();
                                        } else {
                                            pDialog.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                                            builder.setTitle("");
                                            builder.setMessage("電子支付密碼設定成功");
                                            // The dialog can be cancelled, and the cancel listener
                                            // also calls switchToEpay, so the positive button, the
                                            // back key and an outside touch all leave this screen.
                                            builder.setCancelable(true);
                                            builder.setPositiveButton(
                                                    "完成",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            switchToEpay();
                                                        }
                                                    });
                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                    switchToEpay();
                                                }
                                            });
                                            final AlertDialog dialog = builder.create();
                                            // The button colour is set in onShow because
                                            // AlertDialog.getButton only returns a button once the
                                            // dialog has been shown.
                                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialogInterface) {
                                                    //set text color of dialog
                                                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                    btn.setTextColor(getResources().getColor(R.color.tintin_blue_29));
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String result) {
                                        pDialog.dismiss();
                                        // The server reason is added to a fixed prefix and shown
                                        // as a toast and in the notice.
                                        String err_msg = "設定電子支付密碼失敗, 原因: " + result;
                                        Toast.makeText(EpayPwdActivity.this.activity, err_msg, Toast.LENGTH_LONG).show();
                                        txt_paypwd_notice.setText(err_msg);
                                        // The restart step depends on whether an old password was
                                        // entered. Both branches clear the stored digits. For
                                        // example, a flow that began after a correct
                                        // forgotten-password code restarts at SET_PASSWORD, while
                                        // a change flow restarts at OLD_PASSWORD.
                                        if (EpayPwdActivity.this.oldpwd.isEmpty()) {
                                            EpayPwdActivity.this.oldpwd = "";
                                            EpayPwdActivity.this.newpwd = "";
                                            EpayPwdActivity.this.mode = PWDMODE.SET_PASSWORD;
                                            if (txtPinEntry.getText() != null) {
                                                txtPinEntry.getText().clear();
                                            }
                                            refreshText();
                                        }
                                        else {
                                            EpayPwdActivity.this.oldpwd = "";
                                            EpayPwdActivity.this.newpwd = "";
                                            EpayPwdActivity.this.mode = PWDMODE.OLD_PASSWORD;
                                            if (txtPinEntry.getText() != null) {
                                                txtPinEntry.getText().clear();
                                            }
                                            refreshText();
                                        }
                                    }

                                    @Override
                                    public void on404Failure(String result) {
                                        onFailure(result);
                                    }
                                });
                            } else {
                                Toast.makeText(EpayPwdActivity.this.activity, "您必須登入網路會員才可以使用epay服務", Toast.LENGTH_LONG).show();
                                switchToLogin();
                            }
                        } else {
                            // The confirmation did not match newpwd. The same restart rule as a
                            // server failure decides between SET_PASSWORD and OLD_PASSWORD.
                            Toast.makeText(EpayPwdActivity.this.activity, "設定密碼失敗, 請檢查兩次輸入密碼是否相同", Toast.LENGTH_LONG).show();
                            txt_paypwd_notice.setText("設定密碼失敗, 請檢查兩次輸入密碼是否相同");
                            if (EpayPwdActivity.this.oldpwd.isEmpty()) {
                                EpayPwdActivity.this.oldpwd = "";
                                EpayPwdActivity.this.newpwd = "";
                                EpayPwdActivity.this.mode = PWDMODE.SET_PASSWORD;
                                if (txtPinEntry.getText() != null) {
                                    txtPinEntry.getText().clear();
                                }
                                refreshText();
                            }
                            else {
                                EpayPwdActivity.this.oldpwd = "";
                                EpayPwdActivity.this.newpwd = "";
                                EpayPwdActivity.this.mode = PWDMODE.OLD_PASSWORD;
                                if (txtPinEntry.getText() != null) {
                                    txtPinEntry.getText().clear();
                                }
                                refreshText();
                            }
                        }
                    }
                } else if (mode == PWDMODE.SET_PASSWORD) {
                    if (s.toString().length() == 6) {
                        // The first entry of the new password is kept in newpwd for the
                        // CONFIRM_PASSWORD comparison.
                        EpayPwdActivity.this.newpwd = s.toString();
                        if (txtPinEntry.getText() != null) {
                            txtPinEntry.getText().clear();
                        }
                        EpayPwdActivity.this.mode = PWDMODE.CONFIRM_PASSWORD;
                        refreshText();
                    }
                }
                else if (mode == PWDMODE.VERIFY_OTP_RESETPHONE) {
                    if (s.toString().length() == 6) {
                        //validate the OTP for resetting the phone
                        epayManager = new EpayManager(EpayPwdActivity.this.activity);
                        // The local named otp holds mymberno. The six typed digits, held in
                        // epaypwd, are passed as the second argument to validotpForResetPhone.
                        final String otp = EpayPwdActivity.this.mymberno;
                        final String epaypwd = s.toString().trim();
                        pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("驗證中, 請稍候");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);

                        pDialog.show();

                        if (!otp.isEmpty()) {
                            epayManager.validotpForResetPhone(otp, epaypwd, new EpayVolleyCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // After a correct code, the dialog's button or a cancel calls
                                    // switchToMain, which clears activities above MainActivity and
                                    // finishes this one.
                                    pDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                                    builder.setTitle("");
                                    builder.setMessage("重新綁定電子支付手機已完成");
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(
                                            "完成",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    switchToMain();
                                                }
                                            });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            switchToMain();
                                        }
                                    });
                                    final AlertDialog mydialog = builder.create();
                                    mydialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            //set text color of dialog
                                            Button btn = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            btn.setTextColor(getResources().getColor(R.color.tintin_blue_29));
                                        }
                                    });
                                    mydialog.show();
                                }

                                @Override
                                public void onFailure(String result) {
                                    // A failed code keeps the same mode. refreshText redraws the
                                    // masked number and the entry is cleared, so the user can type
                                    // again or request a new SMS.
                                    pDialog.dismiss();
                                    Toast.makeText(EpayPwdActivity.this.activity, result, Toast.LENGTH_LONG).show();
                                    txt_paypwd_notice.setText(result);
                                    EpayPwdActivity.this.oldpwd = "";
                                    EpayPwdActivity.this.newpwd = "";
                                    EpayPwdActivity.this.mode = PWDMODE.VERIFY_OTP_RESETPHONE;
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    refreshText();
                                }

                                @Override
                                public void on404Failure(String result) {
                                    onFailure(result);
                                }

                                @Override
                                public void on401Failure(String result) {
                                    onFailure(result);
                                }
                            });
                        } else {
                            Toast.makeText(EpayPwdActivity.this.activity, "請重新登入會員以完成OTP驗證動作", Toast.LENGTH_LONG).show();
                            switchToLogin();
                        }
                    }
                }
                else if (mode == PWDMODE.VERIFY_OTP_FORGETPWD) {
                    if (s.toString().length() == 6) {
                        //validate the OTP for a forgotten password
                        epayManager = new EpayManager(EpayPwdActivity.this.activity);
                        // Same request shape as the reset-phone branch: the member number comes
                        // first and the typed digits second.
                        final String otp = EpayPwdActivity.this.mymberno;
                        final String epaypwd = s.toString().trim();
                        pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("驗證中, 請稍候");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);

                        pDialog.show();

                        if (!otp.isEmpty()) {
                            epayManager.validotpForForgetPwd(otp, epaypwd, new EpayVolleyCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // A correct code moves to SET_PASSWORD with oldpwd empty. The
                                    // later setEpayPwd call therefore sends an empty old password,
                                    // and its failures restart at SET_PASSWORD.
                                    Toast.makeText(EpayPwdActivity.this.activity, result.toString(), Toast.LENGTH_LONG).show();
                                    pDialog.dismiss();
                                    txt_paypwd_notice.setText("");
                                    EpayPwdActivity.this.oldpwd = "";
                                    EpayPwdActivity.this.newpwd = "";
                                    EpayPwdActivity.this.mode = PWDMODE.SET_PASSWORD;
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    refreshText();
                                }

                                @Override
                                public void onFailure(String result) {
                                    pDialog.dismiss();
                                    Toast.makeText(EpayPwdActivity.this.activity, result, Toast.LENGTH_LONG).show();
                                    txt_paypwd_notice.setText(result);
                                    EpayPwdActivity.this.oldpwd = "";
                                    EpayPwdActivity.this.newpwd = "";
                                    EpayPwdActivity.this.mode = PWDMODE.VERIFY_OTP_FORGETPWD;
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    refreshText();
                                }

                                @Override
                                public void on404Failure(String result) {
                                    onFailure(result);
                                }

                                @Override
                                public void on401Failure(String result) {
                                    onFailure(result);
                                }
                            });
                        } else {
                            Toast.makeText(EpayPwdActivity.this.activity, "請重新登入會員以完成OTP驗證動作", Toast.LENGTH_LONG).show();
                            switchToLogin();
                        }
                    }
                }
                else if (mode == PWDMODE.VERIFY_OTP_NEWMBER) {
                    if (s.toString().length() == 6) {
                        //validate the OTP for a new member
                        MemberManager memberManager = new MemberManager();
                        // Here mymberno may hold newMberno, which checkIsLocked copied in because
                        // nobody was logged in.
                        final String newmberno = EpayPwdActivity.this.mymberno;
                        final String otp = s.toString().trim();
                        pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("驗證中, 請稍候");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);

                        pDialog.show();

                        if (!newmberno.isEmpty()) {
                            memberManager.validotpForNewMber(newmberno, otp, new EpayVolleyCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // The analytics step is wrapped in its own try block, so a DAO
                                    // or logging error is only logged and the success dialog still
                                    // appears.
                                    try {
                                        // When the DAO has no member record, the event is logged
                                        // with an empty mberno.
                                        String mberno = EpayPwdActivity.this.ecmemberDao.getAllEcmember() != null ? EpayPwdActivity.this.ecmemberDao.getAllEcmember().getMberno() : "";
                                        Bundle bundle = new Bundle();
                                        bundle.putString("mberno", mberno);
                                        // The event time uses the pattern yyyy-MM-dd HH:mm:ss with
                                        // Locale.TAIWAN.
                                        bundle.putString("event_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date()));
                                        if (mFirebaseAnalytics != null) {
                                            mFirebaseAnalytics.logEvent("event_mber_registered", bundle);
                                        }
                                    }
                                    catch (Exception e) {
                                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                                    }

                                    Toast.makeText(EpayPwdActivity.this.activity, result.toString(), Toast.LENGTH_LONG).show();
                                    pDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                                    builder.setTitle("您已成功開通帳號, 現在可以登入會員");
                                    // This dialog cannot be cancelled, so the only way out is the
                                    // button that opens the main screen.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(
                                            "完成",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    switchToMain();
                                                }
                                            });
                                    final AlertDialog mydialog = builder.create();
                                    mydialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            //set text color of dialog
                                            Button btn = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            btn.setTextColor(getResources().getColor(R.color.tintin_blue_29));
                                        }
                                    });
                                    mydialog.show();
                                }

                                @Override
                                public void onFailure(String result) {
                                    pDialog.dismiss();
                                    Toast.makeText(EpayPwdActivity.this.activity, result, Toast.LENGTH_LONG).show();
                                    txt_paypwd_notice.setText(result);
                                    EpayPwdActivity.this.oldpwd = "";
                                    EpayPwdActivity.this.newpwd = "";
                                    // A failed code keeps the new-member mode, and refreshText
                                    // shows newMberNote again in the notice.
                                    EpayPwdActivity.this.mode = PWDMODE.VERIFY_OTP_NEWMBER;
                                    if (txtPinEntry.getText() != null) {
                                        txtPinEntry.getText().clear();
                                    }
                                    refreshText();
                                }

                                @Override
                                public void on404Failure(String result) {
                                    onFailure(result);
                                }

                                @Override
                                public void on401Failure(String result) {
                                    onFailure(result);
                                }
                            });
                        } else {
                            Toast.makeText(EpayPwdActivity.this.activity, "請重新登入會員以完成OTP驗證動作", Toast.LENGTH_LONG).show();
                            switchToLogin();
                        }
                    }
                }
            }
        });
        // Fingerprint support is prepared only in PASSWORD mode. Authentication does not start
        // here; the lock-check callbacks in checkIsLocked start it.
        if (mode == PWDMODE.PASSWORD) {
            openFingerPrint();
        }
    }

    //開啟指紋辨識API(6.0以上)
    private void openFingerPrint() {
        // The flag is set true first and each unsupported case clears it, so the result reflects
        // this device at this moment. The helper is created only when both hardware and
        // enrolled-fingerprint checks pass.
        enable_finger = true;
        // FingerprintManager exists from API level 23, so older devices skip straight to disabling
        // the feature.
        if (Build.VERSION.SDK_INT >= 23) {
            //判斷裝置是否支援指紋辨識
            fingerprintManager = (android.hardware.fingerprint.FingerprintManager) context.getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                //判斷是否有指紋辨識硬體
                if (!fingerprintManager.isHardwareDetected()) {
                    // No hardware: the flag is cleared and mFingerPrintAuthHelper stays null,
                    // which turns off every later fingerprint step.
                    enable_finger = false;
                    Log.d(TAG, "不支援指紋辨識");
                }
                //判斷用戶是否已註冊指紋
                else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    enable_finger = false;
                    Log.d(TAG, "沒有設定指紋");
                } else {
                    // The three "not available" callbacks clear the flag and close the prompt.
                    // Closing it runs the prompt's dismiss listener, which stops authentication
                    // and refocuses the PIN field.
                    mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, new FingerPrintAuthCallback() {
                        @Override
                        public void onNoFingerPrintHardwareFound() {
                            Log.d(TAG, "沒有指紋裝置");
                            enable_finger = false;
                            if (finger_dialog != null) {
                                finger_dialog.dismiss();
                            }
                        }

                        @Override
                        public void onNoFingerPrintRegistered() {
                            Log.d(TAG, "沒有註冊指紋");
                            enable_finger = false;
                            if (finger_dialog != null) {
                                finger_dialog.dismiss();
                            }
                        }

                        @Override
                        public void onBelowMarshmallow() {
                            Log.d(TAG, "指紋辨識不支援Android 6.0以下版本");
                            enable_finger = false;
                            if (finger_dialog != null) {
                                finger_dialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
                            // A recognised fingerprint closes the prompt and opens the same
                            // destination that a correct PIN would.
                            Log.d(TAG, "認證成功");
                            if (finger_dialog != null) {
                                finger_dialog.dismiss();
                            }
                            //辨識成功, 依來源切換到對應的條碼頁面
                            if (barcodeSrcConstant == BarcodeSrcConstant.EPAY) {
                                switchToEpayBarcode();
                            }
                            else if (barcodeSrcConstant == BarcodeSrcConstant.ECHEALTH_STORE) {
                                switchToEchealthStoreBarcode();
                            }
                            else if (barcodeSrcConstant == BarcodeSrcConstant.ECHEALTH_PAY) {
                                switchToEchealthPayBarcode();
                            }
                            else if (barcodeSrcConstant == BarcodeSrcConstant.ECPAY_AUTH_PAY) {
                                switchToEcPay();
                            }
                            else if (barcodeSrcConstant == BarcodeSrcConstant.ECPAY_AUTH_STORE) {
                                switchToEcPay();
                            }
                            else {
                                Log.d(TAG, "CODE: " + barcodeSrcConstant);
                            }
                        }

                        @Override
                        public void onAuthFailed(int errorCode, String errorMessage) {
                            // Only codes 843, 566 and 456 are handled; any other error code leaves
                            // the prompt and counter as they are.
                            switch (errorCode) {
                                case 843:
                                    Log.d(TAG, "重新再掃描一次");
                                    // Trace for code 843: retry_cnt goes 0→1, 1→2 and 2→3, each
                                    // time retitling the prompt, for example to (3/3). The next
                                    // 843 finds 3 > 2, closes the prompt and resets retry_cnt to
                                    // 0.
                                    if (retry_cnt > 2) {
                                        if (finger_dialog != null) {
                                            Log.d(TAG, "錯誤次數太多, 請改用輸入密碼方式驗證");
                                            finger_dialog.dismiss();
                                        }
                                        retry_cnt = 0;
                                    }
                                    else {
                                        retry_cnt = retry_cnt + 1;
                                        showFingerprintDialog(Integer.toString(retry_cnt));
                                    }
                                    break;
                                // Closes the prompt and leaves retry_cnt unchanged.
                                case 566:
                                    Log.d(TAG, "無法使用指紋辨識");
                                    if (finger_dialog != null) {
                                        finger_dialog.dismiss();
                                    }
                                    break;
                                //指紋資料無法正確被取出，或者找不到此指紋資料
                                case 456:
                                    // Trace for code 456: while retry_cnt is below 3 it is
                                    // incremented and shown. At 3 the prompt closes and the count
                                    // stays at 3.
                                    Log.d(TAG, "找不到這個指紋");
                                    if (retry_cnt < MAX_FAILED_RETRY) {
                                        retry_cnt = retry_cnt + 1;
                                        showFingerprintDialog(Integer.toString(retry_cnt));
                                    }
                                    else {
                                        if (finger_dialog != null) {
                                            finger_dialog.dismiss();
                                        }
                                    }
                                    break;
                            }

                        }
                    });
                    Log.d(TAG, "啟用指紋辨識");
                }

            } else {
                enable_finger = false;
                Log.d(TAG, "無指紋辨識");
            }
        } else {
            enable_finger = false;
            Log.d(TAG, "Android版本低於6.0, 不支援指紋辨識");
        }
    }

    /**
     * Returns true only on API 23 or later with a fingerprint service, detected hardware and at
     * least one enrolled fingerprint. It repeats the checks in openFingerPrint without creating a
     * helper, and reassigns the fingerprintManager field.
     */
    private boolean isDetectFingerLock() {
        if (Build.VERSION.SDK_INT >= 23) {
            //判斷裝置是否支援指紋辨識
            fingerprintManager = (android.hardware.fingerprint.FingerprintManager) context.getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                if (!fingerprintManager.isHardwareDetected()) {
                    return false;
                } else {
                    return fingerprintManager.hasEnrolledFingerprints();
                }
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Redraws the label, OTP row, notice and input mask for the current mode, and has no effect on
     * stored passwords. Every mode change in this class is followed by a call to it.
     */
    private void refreshText() {
        if (mode == PWDMODE.SET_PASSWORD) {
            txt_epaypwd_label.setText("請輸入新密碼");
            rlayout_paypwd_otp.setVisibility(View.INVISIBLE);
            //重設新密碼必須顯示密碼輸入資訊
            txt_paypwd_notice.setVisibility(View.VISIBLE);
            //以圓點遮蔽輸入的密碼
            txtPinEntry.setMask("●");
            // On API 26 and later, password steps exclude the PIN field from autofill, while the
            // OTP modes below set it to AUTO.
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        } else if (mode == PWDMODE.CONFIRM_PASSWORD) {
            txt_epaypwd_label.setText("再確認一次密碼");
            rlayout_paypwd_otp.setVisibility(View.INVISIBLE);
            //重設新密碼必須顯示密碼輸入資訊
            txt_paypwd_notice.setVisibility(View.VISIBLE);
            //以圓點遮蔽輸入的密碼
            txtPinEntry.setMask("●");
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        } else if (mode == PWDMODE.OLD_PASSWORD) {
            txt_epaypwd_label.setText("請輸入舊密碼");
            rlayout_paypwd_otp.setVisibility(View.INVISIBLE);
            //重設新密碼必須顯示密碼輸入資訊
            txt_paypwd_notice.setVisibility(View.VISIBLE);
            //以圓點遮蔽輸入的密碼
            txtPinEntry.setMask("●");
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        } else if (mode == PWDMODE.VERIFY_OTP_FORGETPWD || mode == PWDMODE.VERIFY_OTP_RESETPHONE) {
            // The forgotten-password and reset-phone modes share this layout, with the OTP row
            // shown and the notice removed from the layout.
            txt_epaypwd_label.setText("請輸入取得的認證碼");
            rlayout_paypwd_otp.setVisibility(View.VISIBLE);
            StringBuilder hidetelsb;
            // Only a ten-character value is masked, at indexes 4 to 6, so abcdefghij becomes
            // abcd***hij. Any other length shows nothing after the colon.
            if (EpayPwdActivity.this.otp_phone_info.length() == 10) {
                hidetelsb = new StringBuilder(EpayPwdActivity.this.otp_phone_info);
                hidetelsb.setCharAt(4, '*');
                hidetelsb.setCharAt(5, '*');
                hidetelsb.setCharAt(6, '*');
            } else {
                hidetelsb = new StringBuilder("");
            }
            String inputtel = "發送認證簡訊到：" + hidetelsb;
            txt_paypwd_otp_tel.setText(inputtel);
            //輸入認證碼不需要顯示密碼輸入資訊
            txt_paypwd_notice.setVisibility(View.GONE);
            //顯示輸入數字
            txtPinEntry.setMask("");
            // On API 26 and later, OTP entry allows autofill.
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            }
        }
        else if (mode == PWDMODE.VERIFY_OTP_NEWMBER) {
            txt_epaypwd_label.setText("請輸入取得的認證碼");
            // Unlike the other OTP modes, this mode keeps the notice visible to show newMberNote.
            rlayout_paypwd_otp.setVisibility(View.VISIBLE);
            StringBuilder hidetelsb;
            if (EpayPwdActivity.this.otp_phone_info.length() == 10) {
                hidetelsb = new StringBuilder(EpayPwdActivity.this.otp_phone_info);
                hidetelsb.setCharAt(4, '*');
                hidetelsb.setCharAt(5, '*');
                hidetelsb.setCharAt(6, '*');
            } else {
                hidetelsb = new StringBuilder("");
            }
            String inputtel = "發送認證簡訊到：" + hidetelsb;
            txt_paypwd_otp_tel.setText(inputtel);

            txt_paypwd_notice.setVisibility(View.VISIBLE);
            txt_paypwd_notice.setText(EpayPwdActivity.this.newMberNote);

            //顯示輸入數字
            txtPinEntry.setMask("");
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            }
        } else {
            // The fallback branch covers PASSWORD and any mode not matched above.
            txt_epaypwd_label.setText("請輸入交易密碼");
            rlayout_paypwd_otp.setVisibility(View.GONE);
            //輸入交易密碼必須顯示錯誤訊息(如果有)
            txt_paypwd_notice.setVisibility(View.VISIBLE);
            //如果沒有錯誤訊息, 要顯示一般性輸入密碼及幾次會被停用訊息
            if (!errmsg.isEmpty()) {
                // A non-empty errmsg from the intent takes priority over the retry-count notice.
                txt_paypwd_notice.setText(errmsg);
            }
            else {
                SharedPreferences epay_pref = PreferenceManager.getDefaultSharedPreferences(context);
                if (epay_pref != null) {
                    // The notice shows MAX_FAILED_RETRY minus the stored count. A stored 1 gives 3
                    // - 1 = 2, and a stored 0 gives an empty notice.
                    int errcnt = epay_pref.getInt(PREF_RETRY, 0);
                    String temp_err_msg = errcnt > 0 ? ("密碼錯誤超過" + String.valueOf(MAX_FAILED_RETRY - errcnt) + "次將會暫停使用") : "";
                    txt_paypwd_notice.setText(temp_err_msg);
                } else {
                    // This fixed text, which uses the number 3, appears only when the preferences
                    // object is null.
                    txt_paypwd_notice.setText("密碼錯誤超過3次將會暫停使用");
                }
            }
            //以圓點遮蔽輸入的密碼
            txtPinEntry.setMask("●");
            // PASSWORD-style entry is masked with dots and excluded from autofill.
            if (Build.VERSION.SDK_INT >= 26) {
                txtPinEntry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        }
    }


    /**
     * Decides the screen's first action. Without a logged-in member or newMberno it goes to login.
     * In an OTP mode it sends the SMS by clicking the submit button. For a logged-in member in any
     * other mode it asks the server whether the account is locked.
     */
    private void checkIsLocked() {

            mymberno = checkIsLogin();
            if (mymberno.isEmpty()) {
                // switchToLogin finishes this activity, so nothing else runs for this launch.
                if (newMberno.isEmpty()) {
                    switchToLogin();
                }
                else {
                    // newMberno becomes the member number. In a non-OTP mode this branch neither
                    // sends an SMS nor checks for a lock.
                    mymberno = newMberno;
                    if (mode == PWDMODE.VERIFY_OTP_NEWMBER || mode == PWDMODE.VERIFY_OTP_RESETPHONE || mode == PWDMODE.VERIFY_OTP_FORGETPWD) {
                        btn_paypwd_submit_mail.performClick();
                    }
                }
            } else {
                // performClick runs the submit listener, which sends the OTP for the current mode
                // and starts the 60-second lock on the button.
                if (mode == PWDMODE.VERIFY_OTP_RESETPHONE || mode == PWDMODE.VERIFY_OTP_FORGETPWD || mode == PWDMODE.VERIFY_OTP_NEWMBER) {
                    btn_paypwd_submit_mail.performClick();
                } else {
                    // Every logged-in non-OTP mode gets the lock check, but fingerprint can only
                    // start in PASSWORD mode, since the helper exists only there.
                    epayManager = new EpayManager(EpayPwdActivity.this.activity);
                    pDialog = new ProgressDialog(EpayPwdActivity.this.activity, R.style.MyAlertDialogStyle);
                    pDialog.setMessage("檢查帳號是否被鎖定, 請稍候");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();

                    epayManager.checkEpayLocked(mymberno, new EpayPwdVolleyCallback() {
                        @Override
                        public void onSuccessWithRetry(int retry) {
                            // The server's retry count overwrites PREF_RETRY, and refreshText is
                            // then called so the notice shows the remaining attempts from that
                            // count.
                            pDialog.dismiss();
                            Log.d(TAG, " xxxxxxx RETRY: " + retry);
                            //紀錄錯誤次數
                            SharedPreferences epay_pref = PreferenceManager.getDefaultSharedPreferences(context);
                            if (epay_pref != null) {
                                    epay_pref.edit().putInt(PREF_RETRY, retry).apply();
                            }
                            refreshText();
                            // Fingerprint starts only when the helper exists and the user has
                            // opted in. The soft keyboard is hidden and the prompt opens titled
                            // (n/3) from retry_cnt, which is (0/3) on a fresh screen.
                            if (mFingerPrintAuthHelper != null && enableFingerLock()) {
                                mFingerPrintAuthHelper.startAuth();
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                showFingerprintDialog(Integer.toString(retry_cnt));
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            pDialog.dismiss();
                            // A non-empty result is a lock message. Disabling the entry means
                            // typing can never reach six digits, so checkEpayPwd is never called.
                            // An empty result starts fingerprint the same way as
                            // onSuccessWithRetry.
                            if (!result.toString().isEmpty()) {
                                Toast.makeText(EpayPwdActivity.this.activity, result.toString(), Toast.LENGTH_LONG).show();
                                //帳號被鎖定, 顯示訊息並停止輸入密碼
                                txt_paypwd_notice.setText(result.toString());
                                txtPinEntry.setEnabled(false);
                            } else {
                                if (mFingerPrintAuthHelper != null && enableFingerLock()) {
                                    mFingerPrintAuthHelper.startAuth();
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    showFingerprintDialog(Integer.toString(retry_cnt));
                                }
                            }
                        }

                        @Override
                        public void onFailure(String result) {
                            pDialog.dismiss();
                            // A failed lock check also disables PIN entry. The screen then only
                            // offers the back and forgot-password paths.
                            txtPinEntry.setEnabled(false);
                            String err_msg = "檢查帳號狀態失敗, 原因: " + result;
                            Toast.makeText(EpayPwdActivity.this.activity, err_msg, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String result) {
                            onFailure(result);
                        }
                    });


                }
            }
    }




    /**
     * Shown after a new password is saved on a device with enrolled fingerprints. The dialog
     * cannot be cancelled, so a choice is required. The decline button saves ENABLE_TOUCH_ID as
     * false and enable saves it as true; each then shows its own success dialog that leads to
     * switchToEpay. The cancel listener repeats the decline path.
     */
    private void showAddFingerprintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
        builder.setTitle("偵測到有設定指紋解鎖");
        builder.setMessage("請問是否要使用指紋解鎖取代支付密碼");
        builder.setCancelable(false);
        builder.setNegativeButton("不用了, 謝謝",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ENABLE_TOUCH_ID, false).apply();
                        // finger_dialog here is this opt-in dialog itself, so it is closed before
                        // the success dialog opens.
                        if (finger_dialog != null) {
                            finger_dialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                        builder.setTitle("");
                        builder.setMessage("電子支付密碼設定成功");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "完成",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        switchToEpay();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                switchToEpay();
                            }
                        });
                        final AlertDialog mydialog = builder.create();
                        mydialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                //set text color of dialog
                                Button btn = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                btn.setTextColor(EpayPwdActivity.this.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });
                        mydialog.show();
                    }
                });
        builder.setPositiveButton("啟用",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving true is what later lets enableFingerLock, and therefore
                        // fingerprint unlock, be active on PASSWORD screens.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ENABLE_TOUCH_ID, true).apply();
                        if (finger_dialog != null) {
                            finger_dialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                        builder.setTitle("");
                        builder.setMessage("電子支付密碼加上指紋辨識設定成功");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "完成",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        switchToEpay();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                switchToEpay();
                            }
                        });
                        final AlertDialog mydialog = builder.create();
                        mydialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {

                                //set text color of dialog
                                Button btn = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                btn.setTextColor(EpayPwdActivity.this.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });

                        mydialog.show();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ENABLE_TOUCH_ID, false).apply();
                if (finger_dialog != null) {
                    finger_dialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
                builder.setTitle("");
                builder.setMessage("電子支付密碼設定成功");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "完成",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                switchToEpay();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        switchToEpay();
                    }
                });
                final AlertDialog mydialog = builder.create();
                mydialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        //set text color of dialog
                        Button btn = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setTextColor(EpayPwdActivity.this.getResources().getColor(R.color.tintin_blue_29));
                    }
                });
                mydialog.show();
            }
        });

        // The dialog is stored in finger_dialog so the button handlers can dismiss it. Only its
        // negative button is recoloured.
        finger_dialog = builder.create();
        finger_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //set text color of dialog
                Button btn = finger_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn.setTextColor(getResources().getColor(R.color.tintin_blue_29));
            }
        });

        finger_dialog.show();
    }

    /**
     * Builds the prompt the first time. While finger_dialog is non-null, later calls only change
     * its title, so a cnt of "2" gives (2/3).
     */
    private void showFingerprintDialog(String cnt) {
        if (finger_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EpayPwdActivity.this.activity);
            builder.setTitle("請按壓指紋解鎖" + "(" + cnt + "/3)");
            builder.setMessage("");
            builder.setCancelable(false);
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the prompt runs the dismiss listener below, which stops
                            // authentication.
                            finger_dialog.dismiss();
                        }
                    });

            finger_dialog = builder.create();
            finger_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    //set text color of dialog
                    Button btn = finger_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btn.setTextColor(getResources().getColor(R.color.tintin_blue_29));
                }
            });

            // However the prompt closes, scanning stops and focus returns to the PIN field, so the
            // user can type the password instead.
            finger_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mFingerPrintAuthHelper != null) {
                        mFingerPrintAuthHelper.stopAuth();
                    }
                    if (txtPinEntry != null) {
                        txtPinEntry.focus();
                    }
                }
            });

            finger_dialog.show();
        }
        else {
            String txt_err = "請按壓指紋解鎖" + "(" + cnt + "/3)";
            finger_dialog.setTitle(txt_err);
        }

    }

    /**
     * True only when the user opted in and openFingerPrint found the device usable during this
     * process's latest setup.
     */
    private boolean enableFingerLock() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_TOUCH_ID, false) && enable_finger;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing EpayActivity in the task,
     * and finish() removes this screen as well.
     */
    private void switchToEpay() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(this.activity, EpayActivity.class);
        //reset the old activity
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    private void switchToMain() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(this.activity, MainActivity.class);
        //reset the old activity
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    /**
     * The four barcode routes open EpayBarcodeActivity with different "type" values and extras,
     * and each finishes this screen so Back does not return to PIN entry.
     */
    private void switchToEpayBarcode() {
        Intent bcintent = new Intent();
        bcintent.setClass(activity, EpayBarcodeActivity.class);
        bcintent.putExtra("type", "epay");
        bcintent.putExtra("token", pkCardToken);

        startActivity(bcintent);
        finish();
    }

    /**
     * The health-store route forwards only the amount and bonus strings.
     */
    private void switchToEchealthStoreBarcode() {
        Intent bcintent = new Intent();
        bcintent.setClass(activity, EpayBarcodeActivity.class);
        bcintent.putExtra("type", "echealthstore");
        bcintent.putExtra("amount", amount_str);
        bcintent.putExtra("bonus", bonus_str);

        startActivity(bcintent);
        finish();
    }

    /**
     * Used for both ECPAY constants. It is the only route that forwards the item JSON, together
     * with the token, amount and bonus.
     */
    private void switchToEcPay() {
        Intent bcintent = new Intent();
        bcintent.setClass(activity, EpayBarcodeActivity.class);
        bcintent.putExtra("type", "ecpay");
        bcintent.putExtra("item", item_json_str);
        bcintent.putExtra("token", pkCardToken);
        bcintent.putExtra("amount", amount_str);
        bcintent.putExtra("bonus", bonus_str);

        startActivity(bcintent);
        finish();
    }

    /**
     * The health-pay route forwards the same amount and bonus extras as the health-store route but
     * with type echealthpay.
     */
    private void switchToEchealthPayBarcode() {
        Intent bcintent = new Intent();
        bcintent.setClass(activity, EpayBarcodeActivity.class);
        bcintent.putExtra("type", "echealthpay");
        bcintent.putExtra("amount", amount_str);
        bcintent.putExtra("bonus", bonus_str);

        startActivity(bcintent);
        finish();
    }

    /**
     * Opens login without a transition animation and finishes this screen.
     */
    private void switchToLogin() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(this.activity, LoginActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Returns the stored member number when the session is logged in. Any exception during the
     * lookup, including a null record, is logged and yields an empty string, which callers treat
     * as "not logged in".
     */
    private String checkIsLogin() {
        if (session.isLoggedIn()) {
            try {
                String memberNo = ecmemberDao.getAllEcmember().getMberno();
                return memberNo;
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                return "";
            }

        } else {
            return "";
        }
    }

    /**
     * Runs on both gaining and losing window focus, and each time asks the PIN field for focus
     * again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //密碼重新聚焦, 才會跳出鍵盤
        txtPinEntry.requestFocus();
    }

    /**
     * Restarts scanning only while the fingerprint prompt is still on screen, for example after
     * returning from another app. A dismissed prompt is not reopened here.
     */
    @Override
    public void onResume() {
        super.onResume();
        //重新啟動指紋辨識
        if (enableFingerLock() && mFingerPrintAuthHelper != null && finger_dialog != null && finger_dialog.isShowing()) {
            mFingerPrintAuthHelper.startAuth();
        }
    }

    /**
     * Scanning is stopped whenever fingerprint is enabled, whether or not the prompt is showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //停止指紋辨識
        if (enableFingerLock()) {
            if (mFingerPrintAuthHelper != null) {
                mFingerPrintAuthHelper.stopAuth();
            }
        }
    }


    /**
     * Recycles the back-arrow bitmap and closes any open dialogs before the base class tears the
     * activity down. disableSnapshot(false) ends the setting made in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (finger_dialog != null) {
            finger_dialog.dismiss();
        }
        //防錄影及截圖
        disableSnapshot(false);
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus, and does nothing when no
     * view is focused.
     */
    private void closeKeyboard() {
        View view = EpayPwdActivity.this.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
