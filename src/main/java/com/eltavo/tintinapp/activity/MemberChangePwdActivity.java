/*
 * Lets a logged-in member set a new password and then forces a fresh login. onCreate loads the
 * stored member through loadMemberInfo; if none is usable it clears login state and closes,
 * otherwise it wires the confirm button and the toolbar. The button handler checks the two fields
 * in order and calls doChangePassword, whose success dialog leads to doLogout, which wipes member
 * data and preferences and returns to MainActivity. The ecmember field must be set by
 * loadMemberInfo before the button can reach doChangePassword, and the bitmap and dialog fields
 * are kept so onDestroy can release them.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemberChangePwdActivity extends BaseActivity{

    private final static String TAG = "ChangePwdActivity";
    /**
     * Application context, used for the DAOs, the session and the preferences; toasts and dialogs
     * use the activity field instead, since an AlertDialog needs an activity context.
     */
    private Context context;
    private Activity activity;

    private SharedPreferences settings;
    private SessionManager session;
    /**
     * Set only by loadMemberInfo; doChangePassword reads its member number, so it is set whenever
     * the confirm button has been wired.
     */
    private Ecmember ecmember;
    private EcmemberDao ecmemberDao;

    /**
     * Back-arrow bitmap decoded in initSelfActionBar and held here so onDestroy can recycle it.
     */
    private Bitmap bitmap;

    private EditText     txt_newpw,  txt_newcheckpw;
    private Button       btn_confirm;

    /**
     * Both dialogs are kept as fields so onDestroy can dismiss any still showing when the activity
     * goes away.
     */
    private ProgressDialog pDialog;
    private AlertDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(true);
        setContentView(R.layout.activity_member_change_pwd);
        context = getApplicationContext();
        activity = this;

        try {
            getIntent();
            ecmemberDao = new EcmemberDao(context);
            this.session = new SessionManager(context);
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing member record or an empty member number means there is no usable login, so
            // the session flags, stored card info and sync preferences are cleared, the member
            // topic is unregistered, and the screen closes before any view is wired. Unlike
            // doLogout, this path leaves the member table and the FCM token alone.
            if (!loadMemberInfo()) {
                String errmsg = "會員資料存取有誤, 請重新登入會員";
                Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                if (this.session.isLoggedIn()) {
                    //login tag
                    this.session.setLogin(false);
                    //LOGIN_UID tag
                    this.session.deleteLoginUid();
                }
                new EpaycardinfoDao(activity).deleteAll();
                pref.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                pref.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();
                Utility.unregMberTopic(context);
                finish();
                return;
            }

            // Views are wired only after the member has loaded, so every click reaches
            // doChangePassword with ecmember set.
            initObjView();
            initSelfActionBar();
        }

        catch(Exception e) {
            String errmsg = (e.getMessage() != null ? e.getMessage() : "error");
            android.util.Log.e(TAG, errmsg);
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initSelfActionBar() throws NullPointerException {

        //下面程式碼可修改Android系統預設的Toolbar[Back]小圖示改成自訂的圖片
        //設定 toolbar 取代 actionBar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.back_toolbar_onlyback);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("會員資料變更");
            // The back arrow is decoded as a square of this side length and set as the home
            // indicator in place of the default one.
            int suit_icon_length = Utility.getSuitableIconLength(this);

            //系統會根據螢幕dpi，選取合適大小的圖
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_back_arrow, suit_icon_length, suit_icon_length);
            BitmapDrawable dw =  new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(dw);
        }

    }

    private void initObjView() throws NullPointerException {

        txt_newpw      = (EditText)findViewById(R.id.txt_newpw);
        txt_newcheckpw     = (EditText)findViewById(R.id.txt_newcheckpw);
        btn_confirm       = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String newpw = txt_newpw.getText().toString();
                String newcheckpw = txt_newcheckpw.getText().toString();

                // The checks run in this order and stop at the first failure, each with its own
                // toast. Removing spaces first means a field of only spaces counts as empty, e.g.
                // "   " gives length 0.
                if (newpw.replaceAll(" ", "").trim().length() == 0) {
                    String errmsg = "必須輸入密碼";
                    Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (newcheckpw.replaceAll(" ", "").trim().length() == 0) {
                    String errmsg = "必須輸入確認密碼";
                    Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    return;
                }

                // The comparison is exact, so two entries that differ only by spaces are rejected
                // here.
                if (!newpw.equals(newcheckpw)) {
                    String errmsg = "新密碼與確認密碼不相同";
                    Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Length is measured after trimming outer whitespace: "  ab1  " trims to "ab1" (3)
                // and is rejected. Both strings are equal by this point, so either side gives the
                // same result.
                if (newpw.trim().length() < 6 || newcheckpw.trim().length() < 6) {
                    String errmsg = "密碼長度不可少於6位    ";
                    Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    return;
                }
                // checkPwdRegex also requires six or more characters, all letters or digits, with
                // at least one of each: "abc123" passes, "abcdef" fails for lacking a digit, and
                // "abc 12" fails because of the space.
                if (!checkPwdRegex(newpw)) {
                    String errmsg = "密碼必須至少包含一個英文字母和數字, 且不可使用特殊字元";
                    Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    return;
                }

                doChangePassword(newpw);
            }
        });
    }

    /**
     * Sends the new password for the loaded member and reports the result; the click handler has
     * already validated newPwd.
     */
    private void doChangePassword(String newPwd) {

        final String mberno = ecmember.getMberno();
        MemberManager mberMgr = new MemberManager();

        Log.d(TAG, "MBERNO: " + mberno);

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("變更密碼中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the user cannot leave or resubmit mid-request; every callback
        // dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        mberMgr.changeMberPwd(mberno, newPwd, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // The dialog's only button runs doLogout, ending the session so that the next
                // login uses the new password.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("密碼變更完成");
                builder.setMessage("會員\"" + mberno + "\"密碼變更完成，請用新密碼重新登入會員");
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        doLogout();
                    }
                });
                dialog = builder.show();

            }
            @Override
            public void onFailure(String errmsg) {

                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // On failure the typed fields stay as they are, so the user can try again from
                // this screen.
                Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
            }
            @Override
            public void on404Failure(String errmsg) {

                // A 404 is reported the same way as any other failure.
                onFailure(errmsg);
            }
        });
    }

    /**
     * Ends the member session on the device, clears synced member data, then restarts at
     * MainActivity.
     */
    private void doLogout() {

        //Start Delete Login Status

        //login tag
        session.setLogin(false);
        //LOGIN_UID tag
        session.deleteLoginUid();
        //delete Ecmember table value
        ecmemberDao.deleteall();
        //unreg Tintin MberNo topic
        Utility.unregMberTopic(context);
        //reset all member synced data
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        new EpaycardinfoDao(activity).deleteAll();
        pref.edit().remove("LAST_SYNC_EPAY_INFO").apply();
        //更新是否會員登入的設定
        pref.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();

        try {
            String fcm_token = pref.getString(
                    "fcm_token", "");

            // The server-side token is deleted only when a device token is stored, and
            // LAST_SYNC_FCMTOKEN is removed only on success. An exception here is logged and does
            // not stop the navigation below.
            if (!fcm_token.isEmpty()) {

                FcmManager fcmMgr = FcmManager.getInstance();
                fcmMgr.deleteFcmDevToken(context, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object jsonObject) {

                        Log.d(TAG,"MAIN, doDeleteToken SUCCESS: " + jsonObject.toString());
                        pref.edit().remove("LAST_SYNC_FCMTOKEN").apply();
                    }

                    @Override
                    public void onFailure(String errmsg) {

                        Log.e(TAG, "MAIN, doDeleteToken FAILED: " + errmsg);
                    }
                    @Override
                    public void on404Failure(String errmsg) {
                        onFailure(errmsg);
                    }
                });
            }

        } catch(Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }

        //End Delete Login Status
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean checkPwdRegex(String pwd) {

        // The two lookaheads require at least one ASCII letter and one digit. The body allows only
        // ASCII letters and digits, six or more, matched against the whole string.
        String pwdregex = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$";

        Pattern p = Pattern.compile(pwdregex);
        Matcher m = p.matcher(pwd);
        return m.matches();
    }

    /**
     * Returns true and sets ecmember only when the DAO returns a member with a non-empty member
     * number; otherwise the field stays unset.
     */
    private boolean loadMemberInfo() {

        //處理此會員要顯示的資訊
        Ecmember find_mber = ecmemberDao.getAllEcmember();
        if (find_mber == null) {

            return false;
        }
        if (find_mber.getMberno().isEmpty()) {

            return false;
        }
        this.ecmember = find_mber;
        return true;
    }

    @Override
    protected void onDestroy() {
        // The null check skips recycling when the toolbar was never set up, e.g. after the early
        // finish in onCreate.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // Reverses the disableSnapshot(true) call made in onCreate before BaseActivity tears down.
        disableSnapshot(false);
        super.onDestroy();
    }




}
