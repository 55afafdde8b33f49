/*
 * Runs the member login screen. It reads an account id and password, checks them locally, then
 * calls MemberManager.memberlogin behind a modal progress dialog. On success it stores the
 * returned profile in the local database through EcmemberDao (insert when empty, otherwise
 * update), marks the session as logged in, and logs an analytics event. It then starts a red card
 * update and an FCM token update, and doLogin optionally opens WebActivity with a rewritten post
 * body before finishing. The screen's look (background image, light text) and the auto-login
 * checkbox come from default SharedPreferences.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.LoginVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.RedCardManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.receiver.NotifyReceiver;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CopyrightConstant;
import com.eltavo.tintinapp.utility.NotificationUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the login, sign-up and forgot-password buttons itself through onClick; the other
 * listeners are anonymous classes set up in initObjView.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private Button btn_login;
    private Button btn_signup;
    private Button btn_forgetpw;

    private EditText txt_login_id;
    private EditText txt_login_pw;

    private SessionManager session;

    /**
     * Compile-time switch: when false, mFirebaseAnalytics is never created and the login event
     * block is skipped, so both must stay gated by this same flag.
     */
    private static final boolean ENABLE_FIREBASE_EVENT = true;
    private Activity activity;
    private Context context;

    /**
     * Created only inside the login success callback, just before saveInfoToDB or updateInfoToDB
     * runs; those methods rely on it being set first.
     */
    private EcmemberDao ecmemberDao;

    /**
     * Filled from intent extras in onCreate. The defaults keep webUrl non-empty only when a caller
     * asked for a follow-up page, which is what doLogin tests.
     */
    private String webUrl = "";
    private String postbody = "";
    private Boolean goToSalesWeb = false;


    private CheckBox cbox_check_autologin;
    private TextView cbox_check_autologin_label;
    private AlertDialog dialog;

    /**
     * A new dialog is created on each login attempt; every login callback dismisses it, and
     * onDestroy does too in case the activity dies while it shows.
     */
    private ProgressDialog pDialog;

    private static final int DEFAULT_BIRTH_HR = 10;
    private static final int DEFAULT_MIN = 0;

    private ImageView img_login_bg;
    /**
     * Kept as a field only so onDestroy can recycle the decoded back-arrow bitmap.
     */
    private Bitmap bitmap;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final int NOT_LOGIN_NOT_SYNC = 0;

    /**
     * Written to PREF_IS_LOGIN_SYNC after a successful login so other screens can see that a sync
     * is due.
     */
    private static final int LOGIN_NEED_SYNC = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disableSnapshot is inherited from BaseActivity; onDestroy calls it again with the same
        // argument.
        disableSnapshot(false);
        setContentView(R.layout.activity_login);

        try {
            // Assigned first inside the try so the error toast in the catch below always has a
            // non-null context.
            activity = LoginActivity.this;
            context = getApplicationContext();

            // Views must be bound before the intent extras are read; any exception here shows the
            // error toast and closes the screen instead of leaving it half built.
            initSelfActionBar();
            initObjView();

            Intent intent = getIntent();

            if (intent.hasExtra("postbody")) {
                postbody = intent.getStringExtra("postbody");
            }

            if (intent.hasExtra("webUrl")) {
                webUrl = intent.getStringExtra("webUrl");
            }

            // Only read when the extra is present; it matters only when webUrl is also set, since
            // doLogin checks webUrl first.
            if (intent.hasExtra("goToSalesWeb")) {
                goToSalesWeb = intent.getBooleanExtra("goToSalesWeb", false);
            }

            if (ENABLE_FIREBASE_EVENT) {
                // Get Analytics instance
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Puts the layout's toolbar in place as the action bar and swaps the default Up arrow for a
     * bitmap scaled to Utility.getSuitableIconLength, decoded at that size to keep memory low.
     */
    private void initSelfActionBar() {
        Toolbar toolbarTop = (Toolbar) findViewById(com.eltavo.tintinapp.R.id.default_toolbar);
        setSupportActionBar(toolbarTop);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            int iconLen = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.ic_back_arrow,
                    iconLen, iconLen);

            BitmapDrawable iconBitmap = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(iconBitmap);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back one fragment when the fragment back stack has entries; otherwise it behaves
        // like the Back key and leaves the screen. Other items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds views, wires listeners, restores the auto-login setting and applies the saved
     * background theme. session is created here because doLogin and the login callbacks read it.
     */
    private void initObjView() {
        session = new SessionManager(context);

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_signup = (Button) findViewById(R.id.btn_signup);
        btn_forgetpw = (Button) findViewById(R.id.btn_forget_pw);
        txt_login_id = (EditText) findViewById(R.id.txt_login_id);
        txt_login_pw = (EditText) findViewById(R.id.txt_login_pw);
        cbox_check_autologin_label = (TextView) findViewById(R.id.cbox_check_autologin_label);
        cbox_check_autologin = (CheckBox) findViewById(R.id.cbox_check_autologin);
        img_login_bg = this.findViewById(R.id.img_login_bg);

        btn_login.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
        btn_forgetpw.setOnClickListener(this);

        // Starts disabled; the two text watchers below enable it only once both fields hold text.
        btn_login.setEnabled(false);

        // The box shows the saved setting; set before its listener, so nothing is written.
        cbox_check_autologin.setChecked(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("PREF_AUTO_LOGIN", false));

        // Tapping the label toggles the auto-login checkbox
        cbox_check_autologin_label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setChecked fires the checkbox listener below, which also writes PREF_AUTO_LOGIN,
                // so the same value is written twice per tap.
                if (cbox_check_autologin.isChecked()) {
                    cbox_check_autologin.setChecked(false);
                    PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit()
                            .putBoolean("PREF_AUTO_LOGIN", false).apply();
                } else {
                    cbox_check_autologin.setChecked(true);
                    PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit()
                            .putBoolean("PREF_AUTO_LOGIN", true).apply();
                }
            }
        });

        // Runs for user taps and for programmatic setChecked calls made after it is attached,
        // keeping the preference equal to the box's state.
        cbox_check_autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext())
                        .edit()
                        .putBoolean("PREF_AUTO_LOGIN", isChecked).apply();
            }

        });

        txt_login_id.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks raw lengths, not trimmed text, so a field of only spaces enables the
                // button; onClick then trims and reports the empty field with a toast.
                if ((txt_login_id.getText().length() == 0)
                        || (txt_login_pw.getText().length() == 0)) {
                    btn_login.setEnabled(false);
                } else {
                    btn_login.setEnabled(true);
                }
            }
        });

        // Same rule as the id watcher, so the button state is right whichever field is edited
        // last.
        txt_login_pw.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((txt_login_id.getText().length() == 0)
                        || (txt_login_pw.getText().length() == 0)) {
                    btn_login.setEnabled(false);
                } else {
                    btn_login.setEnabled(true);
                }
            }
        });

        //INIT LOGIN IMAGE & Background text color
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String login_bg_url = sharedPref.getString("login_bg_url", "");
        // An empty or missing URL hides the image; INVISIBLE rather than GONE keeps its space in
        // the layout.
        if (login_bg_url != null && !login_bg_url.isEmpty()) {
            img_login_bg.setVisibility(View.VISIBLE);
            Glide.with(activity).load(login_bg_url).dontTransform().into(img_login_bg);
        } else {
            img_login_bg.setVisibility(View.INVISIBLE);
        }

        String is_light_text = sharedPref.getString("login_text_light", "");
        if (is_light_text == null) {
            is_light_text = "";
        }

        int tintin_blue = getResources().getColor(R.color.tintin_blue_29);
        int white = getResources().getColor(R.color.md_white);

        int white_alpha = getResources().getColor(R.color.md_white_alpha05);
        Drawable edit_text_bg = ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_login_light, null);
        ColorStateList checkbox_color_state = ResourcesCompat.getColorStateList(getResources(), R.color.md_white, null);

        // Only the text "true", in any case, switches to white text and the light field
        // background; any other value, including a missing key, keeps the layout's own colours.
        if (is_light_text.equalsIgnoreCase("true")) {
            btn_login.setTextColor(white);
            btn_signup.setTextColor(white);
            btn_forgetpw.setTextColor(white);

            txt_login_id.setBackground(edit_text_bg);
            txt_login_id.setTextColor(white);
            txt_login_id.setHintTextColor(white_alpha);
            txt_login_pw.setTextColor(white);
            txt_login_pw.setBackground(edit_text_bg);
            txt_login_pw.setHintTextColor(white_alpha);

            cbox_check_autologin_label.setTextColor(white);

            cbox_check_autologin.setButtonTintList(checkbox_color_state);
            cbox_check_autologin.setTextColor(white);
        }
    }

    /**
     * Runs after a successful login. When a follow-up URL was passed in it opens WebActivity,
     * optionally with a post body carrying the session uid. It then flags PREF_IS_LOGIN_SYNC and
     * closes the screen. Exceptions propagate to the caller, which catches them and shows an error
     * toast.
     */
    public void doLogin() {

        if (!webUrl.isEmpty()) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), WebActivity.class);
            intent.putExtra("webUrl", webUrl);

            if (goToSalesWeb) {
                // Requires postbody to contain "uid=" before its first "&"; otherwise indexOf
                // gives -1 or a lower end and substring throws. Example: "uid=7&shop=3" gives
                // pos_uid "uid=7".
                String pos_uid = postbody.substring(postbody.indexOf("uid="), postbody.indexOf("&"));

                Log.d(TAG, "UID: " + pos_uid);

                String uid = "";

                uid = session.getLoginUid();

                // The session uid is appended after the existing pair, not put in its place: with
                // pos_uid "uid=7" and session uid X the pair becomes "uid=7X". replace changes
                // every occurrence of pos_uid in the body.
                uid = pos_uid + uid;

                postbody = postbody.replace(pos_uid, uid);

                Log.d(TAG, "NEW POSTBODY ready");

                intent.putExtra("postbody", postbody);
            }

            startActivity(intent);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The flag is set whether or not WebActivity was started, and before finish so the next
        // screen can read it.
        sharedPref.edit().putInt("PREF_IS_LOGIN_SYNC", LOGIN_NEED_SYNC).apply();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;

        // Runs on every focus change and sets the background image to the full display height in
        // pixels, measured at that moment.
        img_login_bg.getLayoutParams().height = h;
        img_login_bg.requestLayout();

    }

    public static void checkMemberBirthNotify() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * Builds an Ecmember from the login response and inserts it. Each getString key is required: a
     * missing key throws JSONException, and a badly formed date throws ParseException. Either is
     * logged and nothing is saved, while the caller goes on with the login.
     */
    private void saveInfoToDB(JSONObject result) {

        try {

            // One pattern serves all three date fields; a value must match it from the start or
            // parse fails and the whole record is dropped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.TAIWAN);

            Ecmember input = new Ecmember();
            input.setMberno(result.getString("mberno"));
            input.setName(result.getString("name"));
            input.setIdno(result.getString("idno"));
            input.setSex(result.getString("sex"));
            input.setPasswd(result.getString("passwd"));
            input.setTelno(result.getString("telno"));
            input.setMobile(result.getString("mobile"));
            // Birth date parts and the baby date parts below are trimmed before storing, so a
            // padded value such as " 5" is saved as "5".
            input.setYear(result.getString("year").trim());
            input.setMonth(result.getString("month").trim());
            input.setDay(result.getString("day").trim());
            input.setCareer(result.getString("career"));
            input.setEducation(result.getString("education"));
            input.setIncome(result.getString("income"));
            input.setChildren(result.getString("children"));
            input.setEmail1(result.getString("email1"));
            input.setEmail2(result.getString("email2"));
            input.setZipcode(result.getString("zipcode"));
            input.setCity(result.getString("city"));
            input.setArea(result.getString("area"));
            input.setKind(result.getString("kind"));
            input.setAddress(result.getString("address"));
            input.setBabynum(result.getString("babynum"));
            input.setBaby1name(result.getString("baby1name"));
            input.setBaby1year(result.getString("baby1year").trim());
            input.setBaby1month(result.getString("baby1month").trim());
            input.setBaby1day(result.getString("baby1day").trim());
            input.setBaby2name(result.getString("baby2name"));
            input.setBaby2year(result.getString("baby2year").trim());
            input.setBaby2month(result.getString("baby2month").trim());
            input.setBaby2day(result.getString("baby2day").trim());
            input.setBaby3name(result.getString("baby3name"));
            input.setBaby3year(result.getString("baby3year").trim());
            input.setBaby3month(result.getString("baby3month").trim());
            input.setBaby3day(result.getString("baby3day").trim());

            Date date = null;
            // An empty string or the literal text "null", in any case, gives a null datetime
            // instead of a parse attempt.
            if (result.getString("datetime").length() == 0
                    || result.getString("datetime").equalsIgnoreCase("null")) {
                date = null;
            } else {
                date = format
                        .parse(result.getString("datetime"));
            }
            input.setDatetime(date);

            date = null;
            if (result.getString("datetimeup").length() == 0
                    || result.getString("datetimeup").equalsIgnoreCase("null")) {
                date = null;
            } else {
                date = format.parse(result
                        .getString("datetimeup"));

            }
            input.setDatetimeup(date);

            input.setVichy(result.getString("vichy"));
            // getInt fails for a value that is not numeric, which aborts the save like a missing
            // key.
            input.setBonus(result.getInt("bonus"));
            input.setIsedm(result.getString("isedm"));
            // The uid is always stored empty here; the session keeps the uid separately through
            // setLoginUid in the success callback.
            input.setUid("");
            input.setEnabled(result.getString("enabled"));

            date = null;
            // expired is optional: a missing key or literal "null" leaves it null. An empty string
            // is not caught here and goes to parse.
            if (result.has("expired")
                    && !result.getString("expired").equalsIgnoreCase("null")) {
                date = format.parse(result
                        .getString("expired"));
            }
            input.setExpired(date);

            // The remaining fields are optional and become null when their key is absent.
            input.setRemark((!result.has("remark")) ? null : result
                    .getString("remark"));
            input.setPhonecode((!result.has("phonecode")) ? null : result
                    .getString("phonecode"));
            input.setPromoshop((!result.has("promoshop")) ? null : result
                    .getString("promoshop"));

            input.setPos_mberno((result.has("pos_mberno") ? result
                    .getString("pos_mberno") : null));

            ecmemberDao.save(input);
        } catch (JSONException | ParseException ex) {
            // Failures are only logged; the caller is not told, so the login continues without a
            // stored profile.
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
        }
    }

    /**
     * Same mapping as saveInfoToDB but passed to ecmemberDao.update. Required keys, date rules and
     * error handling are the same.
     */
    private void updateInfoToDB(JSONObject result) {

        try {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.TAIWAN);

            Ecmember input = new Ecmember();
            input.setMberno(result.getString("mberno"));
            input.setName(result.getString("name"));
            input.setIdno(result.getString("idno"));
            input.setSex(result.getString("sex"));
            input.setPasswd(result.getString("passwd"));
            input.setTelno(result.getString("telno"));
            input.setMobile(result.getString("mobile"));
            // Unlike saveInfoToDB, the birth and baby date parts here are stored without trim().
            input.setYear(result.getString("year"));
            input.setMonth(result.getString("month"));
            input.setDay(result.getString("day"));
            input.setCareer(result.getString("career"));
            input.setEducation(result.getString("education"));
            input.setIncome(result.getString("income"));
            input.setChildren(result.getString("children"));
            input.setEmail1(result.getString("email1"));
            input.setEmail2(result.getString("email2"));
            input.setZipcode(result.getString("zipcode"));
            input.setCity(result.getString("city"));
            input.setArea(result.getString("area"));
            input.setKind(result.getString("kind"));
            input.setAddress(result.getString("address"));
            input.setBabynum(result.getString("babynum"));
            input.setBaby1name(result.getString("baby1name"));
            input.setBaby1year(result.getString("baby1year"));
            input.setBaby1month(result.getString("baby1month"));
            input.setBaby1day(result.getString("baby1day"));
            input.setBaby2name(result.getString("baby2name"));
            input.setBaby2year(result.getString("baby2year"));
            input.setBaby2month(result.getString("baby2month"));
            input.setBaby2day(result.getString("baby2day"));
            input.setBaby3name(result.getString("baby3name"));
            input.setBaby3year(result.getString("baby3year"));
            input.setBaby3month(result.getString("baby3month"));
            input.setBaby3day(result.getString("baby3day"));

            Date date = null;
            // An empty string or a literal "null" maps to null here, as in saveInfoToDB.
            if (result.getString("datetime").length() == 0
                    || result.getString("datetime").equalsIgnoreCase("null")) {
                date = null;
            } else {
                date = format
                        .parse(result.getString("datetime"));
            }
            input.setDatetime(date);

            date = null;
            if (result.getString("datetimeup").length() == 0
                    || result.getString("datetimeup").equalsIgnoreCase("null")) {
                date = null;
            } else {
                date = format.parse(result
                        .getString("datetimeup"));

            }
            input.setDatetimeup(date);

            input.setVichy(result.getString("vichy"));
            input.setBonus(result.getInt("bonus"));
            input.setIsedm(result.getString("isedm"));
            input.setUid("");
            input.setEnabled(result.getString("enabled"));

            date = null;
            // As in saveInfoToDB, expired may be absent or "null"; an empty string would be parsed
            // and fail.
            if (result.has("expired")
                    && !result.getString("expired").equalsIgnoreCase("null")) {
                date = format.parse(result
                        .getString("expired"));
            }
            input.setExpired(date);

            input.setRemark((!result.has("remark")) ? null : result
                    .getString("remark"));
            input.setPhonecode((!result.has("phonecode")) ? null : result
                    .getString("phonecode"));
            input.setPromoshop((!result.has("promoshop")) ? null : result
                    .getString("promoshop"));

            input.setPos_mberno((result.has("pos_mberno") ? result
                    .getString("pos_mberno") : null));

            // Which row update targets is decided inside EcmemberDao; the record built here always
            // carries an empty uid.
            ecmemberDao.update(input);
        } catch (JSONException | ParseException we) {
            Log.e(TAG, we.getMessage() != null ? we.getMessage() : "error");
        }
    }

    // Button Click Event
    public void onClick(View v) {

        // Login button Click Event
        if (v.getId() == R.id.btn_login) {
            // Read here so the anonymous callbacks below can use it; it is effectively final.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Both values are trimmed, so spaces typed around the id or password are never sent.
            String username = txt_login_id.getText().toString().trim();
            String password = txt_login_pw.getText().toString().trim();

            // Check for empty data in the form
            if (!username.isEmpty() && !password.isEmpty()) {

                // Rejects ids containing any of the listed characters; because '@' is one of them,
                // an email address cannot be used as the id.
                if (checkMbernoRegexSpecChar(username.trim())) {
                    Toast.makeText(activity,
                            "登入帳號不可有特殊字元: !&^%$#@()/, 且不是Email信箱",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Non-cancelable, so the user cannot dismiss it and tap login again while the
                // request is in flight; each callback path dismisses it.
                pDialog = new ProgressDialog(activity,
                        R.style.MyAlertDialogStyle);
                MemberManager memberMngr = new MemberManager();

                pDialog.setMessage("登入中,請稍後 ...");
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.show();

                // memberlogin runs the request and reports through one of the callbacks below;
                // onSuccess receives an object whose toString is parsed as a JSON profile.
                memberMngr.memberlogin(username, password, new LoginVolleyCallback() {

                    public void onSuccess(Object result) {
                        // Do something with response string

                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        Toast.makeText(activity, "登入成功!",
                                Toast.LENGTH_LONG).show();
                        try {
                            // A response that is not valid JSON throws here; the outer catch shows
                            // an error toast and the screen stays open.
                            JSONObject json_obj = new JSONObject(result.toString());

                            // Must be created before saveInfoToDB or updateInfoToDB, both of which
                            // use this field. A null table result or an empty stored member number
                            // leads to an insert, anything else to an update.
                            ecmemberDao = new EcmemberDao(context);

                            // if no data in table, store data to local DB
                            if (ecmemberDao.getAllEcmember() == null || ecmemberDao.getAllEcmember().getMberno().isEmpty()) {
                                saveInfoToDB(json_obj);
                            } else {// update to local DB
                                updateInfoToDB(json_obj);
                            }

                            // The session is marked logged in even if the database write above
                            // failed, since those methods only log their errors.
                            session.setLogin(true);

                            // The uid is stored only when the response has one; otherwise the
                            // session keeps whatever uid it already held, and doLogin later reads
                            // it.
                            if (json_obj.has("uid")) {
                                session.setLoginUid(Utility.quote(json_obj
                                        .getString("uid")));
                            }

                            boolean fcmEnable = sharedPref.getBoolean("PREF_MEMBER_FCM_ENABLE", true);

                            // Analytics runs in its own try so a failure there cannot stop the
                            // rest of the login.
                            if (ENABLE_FIREBASE_EVENT) {
                                try {
                                    // The member number is read back from the local table, so it
                                    // shows what was saved, or "" when nothing is there.
                                    String mberno = (ecmemberDao.getAllEcmember() != null)
                                            ? ecmemberDao.getAllEcmember()
                                            .getMberno()
                                            : "";
                                    Bundle eventBundle = new Bundle();

                                    eventBundle.putString("mberno", mberno);

                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

                                    eventBundle.putString("event_time",
                                            format.format(new Date()));

                                    mFirebaseAnalytics.logEvent("event_mber_login", eventBundle);
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                                }
                            }

                            ///update redcard mberno
                            String redcardBarcode = sharedPref.getString("PREF_REDCARD_BARCODE", "");

                            // The red card update is asynchronous and its result is only logged.
                            // It is keyed by the typed id and the stored barcode, which is "" when
                            // none was saved.
                            RedCardManager redCardMgr = new RedCardManager();
                            redCardMgr.doUpdateRedCardMberno(new VolleyCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    Log.d(TAG, "紅利卡更新會員結果: " + result);
                                }

                                @Override
                                public void onFailure(String result) {
                                    Log.e(TAG, "紅利卡更新會員結果: " + result);
                                }

                                @Override
                                public void on404Failure(String result) {
                                    onFailure(result);
                                }
                            }, username, redcardBarcode);

                            try { //update fcm token with mberno
                                // The token update needs the stored member number; a missing token
                                // preference is sent as "".
                                String mberno = (ecmemberDao.getAllEcmember() != null)
                                        ? ecmemberDao.getAllEcmember()
                                        .getMberno()
                                        : "";

                                String fcmToken = sharedPref.getString("fcm_token", "");
                                fcmToken = (fcmToken == null) ? "" : fcmToken;

                                FcmManager.getInstance().updateFcmDevToken(context, mberno,
                                        "", fcmToken, "", new VolleyCallback() {

                                            @Override
                                            public void onSuccess(Object result) {

                                                Log.d(TAG, "MAIN, doUpdateToken SUCCESS: " + result.toString());
                                                long currentTs = (new Date()).getTime();
                                                // The saved sync time is the end of the current day
                                                // as computed by Utility.getEndOfDay, not the moment
                                                // of the call; the first assignment is overwritten.
                                                currentTs = Utility.getEndOfDay(new Date()).getTime();
                                                sharedPref.edit().putLong("LAST_SYNC_FCMTOKEN", currentTs).apply();
                                            }

                                            @Override
                                            public void onFailure(String result) {
                                                Log.e(TAG, "MAIN, doUpdateToken FAILED: " + result);
                                            }

                                            @Override
                                            public void on404Failure(String result) {
                                                onFailure(result);
                                            }
                                        });
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                            }

                            // Runs last because it calls finish(). Any exception earlier in this
                            // block skips it, so the screen stays open with an error toast.
                            doLogin();
                        } catch (Exception ex) {
                            // Any exception in the success path, including from doLogin, lands
                            // here: the screen stays open and the user sees a retry message.
                            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(String result) {

                        // Server failures and 404s share this path: the progress dialog closes and
                        // the server's message is shown as a toast.
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        Toast.makeText(activity, result,
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void on404Failure(String result) {
                        onFailure(result);
                    }

                    // Used for an account that is not yet enabled: instead of a toast it shows the
                    // server message in an alert the user must close.
                    public void on405Failure(String result) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        AlertDialog.Builder dialogBuilder =
                                new AlertDialog.Builder(activity);

                        try {
                            dialogBuilder.setTitle("會員尚未開通");
                            dialogBuilder.setMessage(result);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                        }

                        dialogBuilder.setPositiveButton("確定",
                                (dialog, which) -> {
                                    dialog.dismiss();
                                });

                        // The dialog comes straight from the builder and is not kept in the dialog
                        // field, so onDestroy does not dismiss it.
                        dialogBuilder.show();
                    }


                });
            } else if (username.isEmpty()) {
                // Only reached when a field is empty after trimming, for example a field of only
                // spaces that still enabled the button.
                Toast.makeText(activity, "請輸入帳號!",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "請輸入密碼!",
                        Toast.LENGTH_LONG).show();
            }
        }

        // goto sign up form Button Click Event
        else if (v.getId() == R.id.btn_signup) {

            Bundle isNewUser = new Bundle();

            isNewUser.putString("isNewUser", "Y");

            Intent i = new Intent();
            i.setClass(activity, CopyRightActivity.class);

            i.putExtra("CopyrightConstant", CopyrightConstant.MEMBER_REG);
            startActivity(i);
        } else if (v.getId() == R.id.btn_forget_pw) {
            Intent i = new Intent();
            i.setClass(activity, ForgetPwdActivity.class);
            startActivity(i);
        }
    }

    /**
     * matches() must cover the whole string, so the leading and trailing .* make this true when
     * any of !&^%$#@()/ appears anywhere. Example: "ann@x" returns true, "ann01" returns false.
     */
    private boolean checkMbernoRegexSpecChar(String phoneno) {
        String regexStr = ".*[!&^%$#@()/]+.*";

        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(phoneno);
        return matcher.matches();

    }


    private static final int MSG_LOGIN_SUCCESS = 0;
    /**
     * On MSG_LOGIN_SUCCESS it runs the same steps as doLogin inside its own try, so an error here
     * is only logged and the screen is not finished.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_LOGIN_SUCCESS) {
                try {
                    if (!webUrl.isEmpty()) {

                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), WebActivity.class);
                        intent.putExtra("webUrl", webUrl);

                        if (goToSalesWeb) {
                            // Needs the same "uid=...&" layout in postbody as doLogin, or
                            // substring throws and the catch below logs it.
                            String pos_uid = postbody.substring(postbody.indexOf("uid="), postbody.indexOf("&"));
                            Log.d(TAG, "UID: " + pos_uid);

                            String uid = "";

                            uid = session.getLoginUid();

                            uid = pos_uid + uid;

                            postbody = postbody.replace(pos_uid, uid);

                            Log.d(TAG, "NEW POSTBODY ready");

                            intent.putExtra("postbody", postbody);
                        }

                        startActivity(intent);
                    }

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    sharedPref.edit().putInt("PREF_IS_LOGIN_SYNC", LOGIN_NEED_SYNC).apply();
                    finish();

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                }
            }

        }
    };

    private void disableBirthNotify() {
        NotificationUtils.cancelReminder(this, NotifyReceiver.class, 2);
    }

    /**
     * Schedules reminder id 2 for one day before the birth date next year, at the current hour
     * plus three minutes, or cancels it when that moment has already passed.
     */
    private void setBirthNotify(String birth_name, int birth_month, int birth_day) {
        Log.d(TAG, "DO SET BIRTH NOTIFY ");

        Calendar cal = Calendar.getInstance();
        String title_birth = "生日通知禮品";

        cal.setTimeInMillis(System.currentTimeMillis());

        int year = cal.get(Calendar.YEAR);

        // The target year is always the next calendar year, whatever the birth date.
        year++;

        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        hour = cal.get(Calendar.HOUR_OF_DAY);
        // A minute value of 60 or more is allowed; GregorianCalendar is lenient by default and
        // carries it into the next hour, so at 10:58 the target time is 11:01.
        minute = cal.get(Calendar.MINUTE) + 3;

        // birth_month is taken as 1-based and shifted to Calendar's 0-based months. birth_day - 1
        // moves one day back, and lenient handling turns day 0 into the previous month's last day:
        // month 3, day 1 gives the last day of February.
        cal = new GregorianCalendar(year, birth_month - 1, birth_day - 1, hour, minute, sec);

        String content_text = birth_name + "您好, 這是您的生日訊息通知";
        String message = "生日禮通知";

        Log.d(TAG, "1 CAL: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.TAIWAN).format(cal.getTime()));

        Log.d(TAG, "1 CURRENT: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.TAIWAN).format(Calendar.getInstance()
                .getTimeInMillis()));

        // When the computed moment is already past, reminder 2 is cancelled instead of scheduled,
        // so there is never a schedule in the past.
        if (Calendar.getInstance().getTimeInMillis() > cal.getTimeInMillis()) {
            Log.d(TAG, " xxxx 1 TIME EXPIRED ");
            NotificationUtils.cancelReminder(context, NotifyReceiver.class, 2);
        } else {
            Log.d(TAG, " xxxx 1 NOT EXPIRED ");
            NotificationUtils.scheduleNotification(context, NotifyReceiver.class, title_birth, content_text, message,
                    cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 2);
        }

        Log.d(TAG, " xxxxxxxxxx DONE SET BIRTH NOTIFY xxxxxxxxx");
    }

    @Override
    protected void onDestroy() {
        // Recycles the back-arrow bitmap decoded in initSelfActionBar; the null check and
        // isRecycled guard against doing it twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Dismissing open dialogs here stops Android from reporting a leaked window when the
        // activity is destroyed while a dialog is showing.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        disableSnapshot(false);

        super.onDestroy();
    }
}
