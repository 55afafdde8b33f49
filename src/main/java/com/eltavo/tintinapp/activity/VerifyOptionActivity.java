/*
 * Lets the user pick how to confirm an account action: by an OTP text message or by an e-mail, for
 * the verify_type values "F", "C", "N" and, on the OTP path only, "p". onCreate reads the intent
 * extras and the stored member number, then initObjView fills the labels, masks the phone number,
 * and shows or hides each option before the toolbar is set up. The OTP button leads to
 * EpayPwdActivity with a PWDMODE that matches the type; for "N" the member is first inserted
 * through MemberManager. The mail button either asks EpayManager to send a mail under a 60-second
 * cooldown, or, for "N", registers the member and shows a dialog that leads to MainActivity.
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
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VerifyOptionActivity extends BaseActivity {
    private static final String TAG = VerifyOptionActivity.class.getSimpleName();
    /**
     * Compile-time switch for the registration analytics event logged in doActivateMberByMail.
     */
    private static final boolean ENABLE_FIREBASE_EVENT = true;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AlertDialog dialog = null;

    private Activity activity;
    private Context context;

    private ProgressDialog pDialog;
    private TextView txt_verifyoption_label;
    private TextView txt_verifyoption_phone_label;
    private TextView txt_verifyoption_phone_note;
    private TextView edittext_verifyoption_mobile;
    private Button btn_verifyoption_submit_otp;
    private TextView txt_verifyoption_mail_label;
    private TextView txt_verifyoption_mail_note;
    private Button btn_verifyoption_submit_mail;
    private RelativeLayout rrlayout_verify_mail;
    private RelativeLayout rrlayout_verify_phone;

    /**
     * Chosen by the "verify_type" extra. The switches in initObjView and doSendMail are
     * case-sensitive, but switchToEpayPwd uses equalsIgnoreCase, so "f" or "P" reach only the OTP
     * path.
     */
    private String verify_type = "";
    private boolean no_mobile = false;
    private boolean no_email = false;
    private String mobile = "";
    /**
     * Empty when no session is found; only the "N" flow may go on with it empty.
     */
    private String mymberno;

    private SessionManager session;
    private EcmemberDao ecmemberDao;
    private Ecmember ecmember = null;
    /**
     * Kept so onDestroy can recycle the toolbar arrow bitmap decoded in initSelfActionBar.
     */
    private Bitmap bitmap = null;
    /**
     * Kept so onDestroy can cancel a running cooldown whose callbacks write to the mail button.
     */
    private CountDownTimer mailTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 允許截圖
        disableSnapshot(false);
        setContentView(R.layout.activity_verify_option);
        try {
            activity = this;
            context = getApplicationContext();
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);

            Intent intent = getIntent();
            // A missing extra gives "", which matches no case in any of the switches below.
            verify_type = intent.hasExtra("verify_type") ? intent.getStringExtra("verify_type") : "";

            mymberno = checkIsLogin();     // 取得會員編號
            // For "N" the member is not stored yet, so an empty member number is allowed only
            // there.
            if (mymberno.isEmpty() && !verify_type.equals("N")) {
                // 如果取不到會員編號 則轉至登入畫面
                switchToLogin();
            } else {
                if (verify_type.equals("N")) {
                    // 取出新會員資料
                    Bundle bundle = intent.getBundleExtra("bundle");
                    if (bundle != null) {
                        // For "N" the member to register arrives as a Parcelable;
                        // doActivateMberByMail and switchToEpayPwd later send it to memberinsert.
                        ecmember = bundle.getParcelable("member");
                    } else {
                        Log.d(TAG, "ECMEMBER IS NULL");
                        Toast.makeText(this, "ECMEMBER IS NULL", Toast.LENGTH_LONG).show();
                        // finish() only marks the activity to close, and execution goes on to
                        // initObjView.
                        finish();
                    }
                    // 是否有會員手機號碼
                    no_mobile = intent.hasExtra("no_mobile") && intent.getBooleanExtra("no_mobile", false);
                } else {
                    // 是否有會員手機號碼
                    no_mobile = intent.hasExtra("no_mobile") && intent.getBooleanExtra("no_mobile", false);
                }
                // 是否有會員E-mail
                no_email = intent.hasExtra("no_email") && intent.getBooleanExtra("no_email", false);
                // 儲存 mobile
                mobile = intent.hasExtra("mobile") ? intent.getStringExtra("mobile") : "";
            }
            // Must follow the extras parsing, because initObjView reads verify_type, no_mobile,
            // no_email and mobile.
            initObjView();                  // 初始化物件
            initSelfActionBar();            // 初始化自定義工具列
            // obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 初始化自定義工具列
     */
    private void initSelfActionBar() throws NullPointerException {
        // Replaces the default home indicator with a back arrow decoded at a size that suits the
        // device, so large resources are not loaded at full size.
        Toolbar toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);      // 決定左上角的圖示是否可以點擊
            getSupportActionBar().setHomeButtonEnabled(true);           // 顯示應用程式圖示，預設就是 true

            int iconWidthAndHeight = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, iconWidthAndHeight, iconWidthAndHeight);
            BitmapDrawable bit = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bit);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment if one is on the fragment back stack; otherwise it runs the normal back
        // behaviour.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 目前只會有這個id, 即返回紐
            case android.R.id.home:
                // 點擊工具列的返回紐
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
        // Runs for the home item as well, after the back handling above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Recycles the arrow bitmap and dismisses the dialog; it also stops the cooldown so onTick
        // and onFinish no longer write to the mail button.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (mailTimer != null) {
            mailTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the toolbar shows no menu entries.
        return true;
    }

    /**
     * 檢查是否登入, 回傳會員編號
     */
    private String checkIsLogin() {
        // Reads the member number from the local member table, but only while the session reports
        // a login. Any exception from the DAO is logged and turned into "".
        if (session.isLoggedIn()) {
            try {
                return ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * 轉換至主畫面
     */
    private void switchToMain() {
        Intent intent = new Intent();
        // CLEAR_TOP brings an existing MainActivity forward and clears the activities above it,
        // then this screen finishes as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(activity, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 轉換至登入畫面
     */
    private void switchToLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        // 轉換時不使用動畫
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化物件
     */
    private void initObjView() throws NullPointerException {
        txt_verifyoption_label = (TextView) findViewById(R.id.txt_verifyoption_label);
        txt_verifyoption_phone_label = (TextView) findViewById(R.id.txt_verifyoption_phone_label);
        txt_verifyoption_phone_note = (TextView) findViewById(R.id.txt_verifyoption_phone_note);
        edittext_verifyoption_mobile = (TextView) findViewById(R.id.edittext_verifyoption_mobile);
        btn_verifyoption_submit_otp = (Button) findViewById(R.id.btn_verifyoption_submit_otp);
        txt_verifyoption_mail_label = (TextView) findViewById(R.id.txt_verifyoption_mail_label);
        txt_verifyoption_mail_note = (TextView) findViewById(R.id.txt_verifyoption_mail_note);
        btn_verifyoption_submit_mail = (Button) findViewById(R.id.btn_verifyoption_submit_mail);
        rrlayout_verify_mail = (RelativeLayout) findViewById(R.id.rrlayout_verify_mail);
        rrlayout_verify_phone = (RelativeLayout) findViewById(R.id.rrlayout_verify_phone);

        // 設定元素的文字
        switch (verify_type) {
            case "F":
                // 設為忘記密碼
                txt_verifyoption_label.setText(getResources().getString(R.string.txt_verify_option_label_forgetpwd));
                // 手機認證用label
                txt_verifyoption_phone_label.setText(getResources().getString(R.string.txt_verify_option_phone_label));
                // 手機認證用說明
                txt_verifyoption_phone_note.setText(getResources().getString(R.string.txt_verify_option_phone_note));
                // E-mail認證用label
                txt_verifyoption_mail_label.setText(getResources().getString(R.string.txt_verify_option_email_label));
                // E-mail認證用說明
                txt_verifyoption_mail_note.setText(getResources().getString(R.string.txt_verify_option_email_note_forgetpwd));
                break;
            case "N":
                // 設為新註冊會員
                txt_verifyoption_label.setText(getResources().getString(R.string.txt_verify_option_label_newmber));
                // 手機認證用label
                txt_verifyoption_phone_label.setText(getResources().getString(R.string.txt_verify_option_phone_newmber_label));
                // 手機認證用說明
                txt_verifyoption_phone_note.setText(getResources().getString(R.string.txt_verify_option_phone_newmber_note));
                // E-mail認證用label
                txt_verifyoption_mail_label.setText(getResources().getString(R.string.txt_verify_option_email_newmber_label));
                // E-mail認證用說明
                txt_verifyoption_mail_note.setText(getResources().getString(R.string.txt_verify_option_email_newmber_note));
                break;
            case "C":
                // 設為變更手機號碼
                txt_verifyoption_label.setText(getResources().getString(R.string.txt_verify_option_label_resetphone));
                // 手機認證用label
                txt_verifyoption_phone_label.setText(getResources().getString(R.string.txt_verify_option_phone_label));
                // 手機認證用說明
                txt_verifyoption_phone_note.setText(getResources().getString(R.string.txt_verify_option_phone_note));
                // E-mail認證用label
                txt_verifyoption_mail_label.setText(getResources().getString(R.string.txt_verify_option_email_label));
                // E-mail認證用說明
                txt_verifyoption_mail_note.setText(getResources().getString(R.string.txt_verify_option_email_note_resetphone));
                break;
        }
        btn_verifyoption_submit_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OTP flow uses the unmasked mobile field, not this displayed (possibly
                // masked) text.
                String tel = edittext_verifyoption_mobile.getText().toString().trim();

                // OTP驗證
                switchToEpayPwd();
            }
        });
        btn_verifyoption_submit_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For existing members ("F", "C"), the mail is sent and the button is locked. For
                // "N", the button instead registers the member and relies on an activation mail.
                if (!verify_type.equals("N")) {
                    doSendMail();

                    // 60 秒內不可重複寄信
                    btn_verifyoption_submit_mail.setEnabled(false);
                    mailTimer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division gives whole seconds: with 59,500 ms left the label
                            // reads 等待59秒.
                            String text = "等待" + millisUntilFinished / 1000 + "秒";
                            btn_verifyoption_submit_mail.setText(text);
                        }

                        @Override
                        public void onFinish() {
                            String text = getResources().getString(R.string.txt_verify_option_send_email);
                            btn_verifyoption_submit_mail.setText(text);
                            btn_verifyoption_submit_mail.setEnabled(true);
                        }
                    }.start();
                } else {
                    // 是註冊會員才執行
                    doActivateMberByMail();
                }
            }
        });
        // When the no_mobile extra is true, the phone section is hidden and its button disabled;
        // otherwise both are shown. A missing extra counts as false.
        if (no_mobile) {
            // 沒有手機號碼
            btn_verifyoption_submit_otp.setEnabled(false);
            rrlayout_verify_phone.setVisibility(View.GONE);
        } else {
            btn_verifyoption_submit_otp.setEnabled(true);
            rrlayout_verify_phone.setVisibility(View.VISIBLE);
        }
        if (no_email) {
            // 沒有email
            btn_verifyoption_submit_mail.setEnabled(false);
            rrlayout_verify_mail.setVisibility(View.GONE);
        } else {
            btn_verifyoption_submit_mail.setEnabled(true);
            rrlayout_verify_mail.setVisibility(View.VISIBLE);
        }
        // Only a 10-character number is masked, hiding indexes 4 to 6: 0912345678 is shown as
        // 0912***678. Other lengths, including "", are shown unchanged.
        if (mobile.length() == 10) {
            StringBuilder phoneSb = new StringBuilder(mobile);
            phoneSb.setCharAt(4, '*');
            phoneSb.setCharAt(5, '*');
            phoneSb.setCharAt(6, '*');
            edittext_verifyoption_mobile.setText(phoneSb.toString());
        } else {
            edittext_verifyoption_mobile.setText(mobile);
        }
    }

    /**
     * 註冊會員, 以 Email 開通
     */
    private void doActivateMberByMail() {
        // A spinner that cannot be cancelled keeps the user on this screen until memberinsert
        // calls back with a success or a failure.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        MemberManager mManager = new MemberManager();

        pDialog.setMessage("註冊會員中, 請稍後 ...");
        PreferenceManager.getDefaultSharedPreferences(context);
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        // Sends the member parcelled in from the intent to the server, which registers it.
        mManager.memberinsert(ecmember, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                try {
                    String userMemberNo = "";
                    // The member number comes from the local DAO after the insert and stays ""
                    // when the DAO returns null.
                    if (ecmemberDao.getAllEcmember() != null) {
                        userMemberNo = ecmemberDao.getAllEcmember().getMberno();
                    }
                    if(ENABLE_FIREBASE_EVENT) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mberno", userMemberNo);
                        // The event time uses local device time in the form yyyy-MM-dd HH:mm:ss.
                        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                        bundle.putString("event_time", time.format(new Date()));
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("event_mber_registered", bundle);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog cannot be dismissed by back or an outside tap; its only button leads
                // to MainActivity.
                builder.setCancelable(false);
                builder.setTitle("註冊會員成功");
                builder.setMessage("請到\"" + (ecmember != null ? ecmember.getEmail1() : "") + "\"收取帳號開通信並啟用會員\n（若收不到信件請檢查是否被歸類到垃圾信）");
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switchToMain();
                    }
                });
                final AlertDialog alertD = builder.create();
                // The button colour is set in onShow, because AlertDialog.getButton returns null
                // until the dialog has been shown.
                alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btnPositive = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
                        btnPositive.setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                    }
                });
                alertD.show();

            }

            @Override
            public void onFailure(String error) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void on404Failure(String error) {
                // A 404 is handled like any other failure: the spinner closes and the error text
                // is shown.
                onFailure(error);
            }
        });
    }

    /**
     * 轉換至 OTP驗證 畫面
     */
    private void switchToEpayPwd() {
        // Takes the unmasked number from the extras and passes it as the "PHONE" extra in every
        // branch.
        String phoneno = mobile;
        // Declared final because the "N" branch fills it inside the memberinsert callback.
        final Intent intent = new Intent();
        intent.setClass(this, EpayPwdActivity.class);
        // Each type maps to one EpayPwdActivity.PWDMODE. A verify_type that matches none of these
        // branches starts nothing.
        if (verify_type.equalsIgnoreCase("F")) {
            // OTP驗證, 忘記密碼
            intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.VERIFY_OTP_FORGETPWD);
            intent.putExtra("PHONE", phoneno);
            startActivity(intent);
        } else if (verify_type.equalsIgnoreCase("C")) {
            // OTP驗證, 變更手機號碼
            intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.VERIFY_OTP_RESETPHONE);
            intent.putExtra("PHONE", phoneno);
            startActivity(intent);
        } else if (verify_type.equalsIgnoreCase("p")) {
            // OTP驗證, 變更儲值密碼
            intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.VERIFY_CHNAGEPWD);
            intent.putExtra("PHONE", phoneno);
            startActivity(intent);
        } else if (verify_type.equalsIgnoreCase("N")) {
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            MemberManager mManager = new MemberManager();

            pDialog.setMessage("註冊會員中,請稍後 ...");
            PreferenceManager.getDefaultSharedPreferences(context);
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();
            mManager.memberinsert(ecmember, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // OTP驗證, 新會員
                    intent.putExtra("PHONE", phoneno);
                    intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.VERIFY_OTP_NEWMBER);
                    String newMberNote = "若無法收到認證簡訊，請到\"" + (ecmember != null ? ecmember.getEmail1() : "") + "\"收取帳號開通信並開通會員\n（若收不到信件請檢查是否被歸類到垃圾信）";
                    intent.putExtra("newMberNote", newMberNote);
                    intent.putExtra("newMberno", ecmember.getMberno());
                    startActivity(intent);
                }

                @Override
                public void onFailure(String error) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // On failure no activity is started, so the user stays here and can tap the
                    // button again.
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String error) {
                    onFailure(error);
                }
            });
        }
    }

    /**
     * 執行 寄信 功能
     */
    private void doSendMail() {
        Toast.makeText(activity, "寄信中, 請稍候", Toast.LENGTH_LONG).show();
        EpayManager epayManager = new EpayManager(activity);
        // 依驗證類型寄送對應的認證信
        switch (verify_type) {
            case "F":       // 寄送忘記密碼認證信
                epayManager.sendMailForForgetPwd(mymberno, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(activity, "寄信成功", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        // The server's error text is dropped, and a fixed failure message is shown
                        // instead.
                        Toast.makeText(activity, "寄信失敗", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void on404Failure(String error) {
                        onFailure(error);
                    }
                });
                break;
            case "C":       // 寄送變更手機號碼認證信
                epayManager.sendMailForForgetResetPhone(mymberno, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(activity, "寄信成功", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        Toast.makeText(activity, "寄信失敗", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void on404Failure(String error) {
                        onFailure(error);
                    }
                });
                break;
        }
    }
}
