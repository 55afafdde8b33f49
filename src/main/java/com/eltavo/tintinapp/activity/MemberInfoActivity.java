/*
 * Shows and edits the member record stored on the device, in one of two modes chosen by the
 * caller's isNewUser flag: registration ("Y") or changes to an existing member (any other value).
 * onCreate loads the record from EcmemberDao into the ecmember field, or builds a blank one, and
 * lays out the rows for the mode. Each row's click opens a dialog whose confirm writes into that
 * same ecmember and into the row's summary TextView. The confirm button then either gives the
 * record a random account number and passes it to VerifyOptionActivity, or sends it through
 * MemberManager.memberupdate and saves it locally. A sync link binds the account to a POS member
 * number, letting the user choose when the server returns several matches, and the dialog, pDialog
 * and isChangePwd fields carry state between these steps.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.MberSyncVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.EcmemberSyncInfo;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.receiver.NotifyReceiver;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.NDSpinner;
import com.eltavo.tintinapp.utility.NotificationUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "MemberInfoActivity";
    /**
     * Suffixes appended after the member name in the summary row: "M" gets the male one and "F"
     * the female one.
     */
    private final static String DEFAULT_MALE_GENDER = "先生";
    private final static String DEFAULT_FEMALE_GENDER = "小姐";
    /**
     * Spinner label meaning no gender or no city; changeMberAddress also puts it as a key in the
     * city-to-code map, paired with DEFAULT_NONE_CODE.
     */
    private final static String DEFAULT_NONE = "不提供";
    /**
     * Both "N" values are written into a blank record by initNewEcmember, for isedm and enabled.
     */
    private final static String DEFAULT_NOEDM = "N";
    private final static String DEFAULT_DISABLED = "N";
    private final static String DEFAULT_NO_GENDER = "";
    /**
     * Region code used when a zipcode matches no region array, so the mber_region_ZZ and
     * mber_region_zip_ZZ arrays are loaded instead.
     */
    private final static String DEFAULT_NONE_CODE = "ZZ";
    /**
     * Fallbacks for the birthday picker when the stored fields are empty or not numeric. The month
     * is zero-based as Calendar expects, so together these open the picker at January 1, 2000.
     */
    private static final int DEFAULT_BIRTH_YEAR = 2000;
    private static final int DEFAULT_BIRTH_MONTH = 0; // 0 = january
    private static final int DEFAULT_BIRTH_DAYOFMONTH = 1; // 1st day of month

    private Activity activity;
    private Context context;
    private TextView txt_label_mberinfo_mberno;
    private RelativeLayout rlayout_mberinfo_name;
    private RelativeLayout rlayout_mberinfo_mberno;
    private RelativeLayout rlayout_mberinfo_passwd;
    private RelativeLayout rlayout_mberinfo_promoshop;
    private RelativeLayout rlayout_mberinfo_birth;
    private RelativeLayout rlayout_mberinfo_address;
    private RelativeLayout rlayout_mberinfo_email1;
    private RelativeLayout rlayout_mberinfo_mobile;
    private RelativeLayout rlayout_mberinfo_isedm;
    private LinearLayout llayout_mberinfo_personal_old;
    private TextView txt_mberinfo_name;
    private ImageView img_mber_icon;
    private TextView txt_mberinfo_birth;
    private TextView txt_mberinfo_address;
    private TextView txt_mberinfo_email1;
    private TextView txt_mberinfo_mobile;
    private TextView txt_mberinfo_promoshop;
    private TextView txt_mberinfo_passwd;
    private TextView txt_mberinfo_mberno;
    private TextView txt_mberinfo_isedm;
    private TextView txt_mberinfo_syncmber;
    private ProgressDialog pDialog;
    private SessionManager session;
    /**
     * "Y" selects registration mode. Any other value, including the "" stored when the bundle
     * lacks the key, gets the existing-member layout, but only an exact "N" makes onCreate log out
     * when no local record is found.
     */
    private String isNewUser;
    /**
     * Set only when an existing member confirms a new password. switchToMember then clears the
     * session and local member data after a successful update.
     */
    private Boolean isChangePwd=false;
    private EcmemberDao ecmemberDao;
    private ShopDao shopDao;
    /**
     * The one in-memory record that every edit dialog writes into. It is later sent by
     * updateMberInfo, put into a Parcelable bundle for VerifyOptionActivity, or read by the sync
     * flow.
     */
    private Ecmember ecmember;
    /**
     * Filled only in registration mode, by initShopsLoc or by a successful download. While it is
     * null the promo shop chooser offers only "無".
     */
    private List<ShopLocForm> list_shops;
    /**
     * Created on the first birthday dialog and kept. Each later open resets it from ecmember
     * before the picker is built.
     */
    private Calendar cal_birth_dt=null;
    private SharedPreferences settings;
    /**
     * Holds whichever edit dialog was opened last. Each changeX method overwrites it, their
     * confirm and cancel lambdas read the field rather than a local, and onDestroy dismisses it.
     */
    private AlertDialog dialog;
    private ImageView img_edit_mobile;
    private ImageView img_edit_email1;
    private DatePickerDialog datePickerDialog;
    /**
     * First holds the member icon, then initSelfActionBar reassigns it to the back-arrow image.
     * onDestroy recycles whatever it holds at that time.
     */
    private Bitmap bitmap;

    /**
     * Appended directly to getFilesDir().getPath() to form the path of the saved icon.
     */
    private final static String ICON_NAME = "icon.png";
    private final static int DATE_DIALOG_ID = 0;
    private final static int MSG_UPDATE_SUCCESS = 0;
    private final static int MSG_INSERT_SUCCESS = 1;

    private  Button btn_confirm;


    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SUCCESS:
                    try {
                        switchToMember();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");
                    }
                    break;
            }
        }

    };

    /**
     * Setup order: the bundle is checked, helpers are built, the member is loaded or the user is
     * logged out, the shop list is prepared for registration, and only then are views and the
     * toolbar filled. Any exception along the way closes the screen with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Paired with disableSnapshot(false) in onDestroy; both are BaseActivity methods.
        disableSnapshot(true);
        setContentView(R.layout.activity_member_info);
        // The application context feeds the DAOs, session and preferences. The activity itself is
        // kept for toasts and dialogs, because AlertDialog needs an activity window.
        context=getApplicationContext();
        activity = this;

        try {

            Intent intent = getIntent();
            // Callers must put their extras inside a Bundle under the key "bundle"; without it the
            // activity closes at once.
            Bundle bundle = intent.getBundleExtra("bundle");

            if (bundle==null) {

                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;

            }

            // A missing key becomes "", so later equals and equalsIgnoreCase calls on isNewUser
            // never see null.
            isNewUser=(bundle.getString("isNewUser")==null)?"":bundle.getString("isNewUser");

            ecmemberDao = new EcmemberDao(context);
            session = new SessionManager(context);
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            shopDao = new ShopDao(context);

            // loadMemberInfo always leaves ecmember non-null: either the stored record or a blank
            // one.
            if(!loadMemberInfo()) {  	//本機讀不到資料，會員有誤

                // Only an explicit "N" forces a logout. In registration mode, or with an empty
                // flag, the screen carries on with the blank record.
                if (isNewUser.equals("N")) {  //不是新申請的註冊用戶

                    Toast.makeText(activity, "會員資料存取有誤, 請重新登入會員", Toast.LENGTH_LONG).show();

                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                    // Clears the session, stored e-pay cards and sync markers, and unregisters the
                    // member topic: the same local cleanup switchToMember does after a password
                    // change.
                    if(session.isLoggedIn()) {

                        session.setLogin(false);
                        session.deleteLoginUid();

                    }

                    EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                    epaycardinfoDao.deleteAll();
                    settings.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                    settings.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();
                    Utility.unregMberTopic(context);
                    finish();

                    return;

                }

            }

            // The shop list is needed only by the promo shop row, which is visible only in
            // registration mode.
            if (isNewUser.equalsIgnoreCase("Y")) {

                initShopsLoc();

            }

            // initObjView must run first: it fills the icon from the bitmap field before
            // initSelfActionBar reuses that field for the back arrow.
            initObjView();
            initSelfActionBar();

        } catch(Exception ex) {

            // Reached for any failure above, including the NullPointerException the two init
            // methods declare; the user sees a toast and the screen closes.
            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();

        }

    }

    /**
     * Reads the single stored member through getAllEcmember. It returns true only when a row
     * exists and its mberno is non-empty; otherwise it replaces ecmember with a blank record and
     * returns false.
     */
    private boolean loadMemberInfo() {

        Ecmember member = ecmemberDao.getAllEcmember();

        if(member == null) {

            initNewEcmember();
            return false;

        } else if(member.getMberno().isEmpty()) {

            initNewEcmember();
            return false;
        }

        ecmember = member;
        return true;
        
    }

    /**
     * Builds a blank record in which every string field is "" rather than null, so the isEmpty and
     * equals calls made throughout this class on its getters do not throw.
     */
    private void initNewEcmember() {

        ecmember = new Ecmember();

        ecmember.setMberno("");
        ecmember.setName("");
        ecmember.setIdno("");
        ecmember.setSex("");
        ecmember.setPasswd("");
        ecmember.setTelno("");
        ecmember.setMobile("");
        ecmember.setYear("");
        ecmember.setMonth("");
        ecmember.setDay("");
        ecmember.setCareer("");
        ecmember.setEducation("");
        ecmember.setIncome("");
        ecmember.setChildren("");
        ecmember.setEmail1("");
        ecmember.setEmail2("");
        ecmember.setZipcode("");
        ecmember.setCity("");
        ecmember.setArea("");
        ecmember.setKind("");
        ecmember.setAddress("");
        ecmember.setBabynum("0");
        ecmember.setBaby1day("");
        ecmember.setBaby1month("");
        ecmember.setBaby1name("");
        ecmember.setBaby1year("");
        ecmember.setBaby2day("");
        ecmember.setBaby2month("");
        ecmember.setBaby2name("");
        ecmember.setBaby2year("");
        ecmember.setBaby3day("");
        ecmember.setBaby3month("");
        ecmember.setBaby3name("");
        ecmember.setBaby3year("");
        // Both timestamps start at the epoch (0 ms); babynum starts at "0" and bonus at 0.
        ecmember.setDatetime(new Date(0));
        ecmember.setDatetimeup(new Date(0));
        ecmember.setVichy("");
        ecmember.setBonus(0);
        ecmember.setIsedm(DEFAULT_NOEDM);
        ecmember.setUid("");
        ecmember.setEnabled(DEFAULT_DISABLED);
        // expired is the one field left null here.
        ecmember.setExpired(null);
        ecmember.setRemark("");
        ecmember.setPromoshop("");

    }

    /**
     * Loads the icon, binds every view, then shows or hides rows for the mode and fills the
     * summary texts from ecmember. Click listeners are attached to every row, hidden ones
     * included; a row set to GONE receives no clicks.
     */
    private void initObjView() throws NullPointerException {

        img_mber_icon=(ImageView)findViewById(R.id.img_mber_icon);
        //固定存放的檔案名稱
        String uri = getFilesDir().getPath() + ICON_NAME;
        // The saved icon is used only while the session is logged in and the file exists.
        // Otherwise the anonymous drawable is decoded, sampled down to the icon dimensions in both
        // cases.
        File file = new File(uri);

        if(session.isLoggedIn()) {

            if (file.exists()) {

                bitmap = BitmapUtils.decodeSampledBitmapFromFile(uri,
                        (int) getResources().getDimension(R.dimen.mber_info_img_icon_width),
                        (int) getResources().getDimension(R.dimen.mber_info_img_icon_height));

            } else {

                bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_anonymous,
                        (int) getResources().getDimension(R.dimen.mber_info_img_icon_width),
                        (int) getResources().getDimension(R.dimen.mber_info_img_icon_height));

            }

        } else {

            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_anonymous,
                    (int) getResources().getDimension(R.dimen.mber_info_img_icon_width),
                    (int) getResources().getDimension(R.dimen.mber_info_img_icon_height));

        }

        img_mber_icon.setImageBitmap(bitmap);

        txt_mberinfo_name=(TextView)findViewById(R.id.txt_mberinfo_new_name);
        // In registration mode the account-number row uses a different TextView.
        // changeMberMobile_NewMber writes the verified mobile number into it, because the real
        // account number is generated only when the form is confirmed.
        if (isNewUser.equalsIgnoreCase("Y")) {

            txt_mberinfo_mberno=(TextView)findViewById(R.id.txt_mberinfo_mberno_new);

        } else {

            txt_mberinfo_mberno=(TextView)findViewById(R.id.txt_mberinfo_mberno);

        }

        txt_label_mberinfo_mberno=(TextView)findViewById(R.id.txt_label_mberinfo_mberno);
        txt_mberinfo_birth=(TextView)findViewById(R.id.txt_mberinfo_birth);
        txt_mberinfo_address=(TextView)findViewById(R.id.txt_mberinfo_address);
        txt_mberinfo_email1=(TextView)findViewById(R.id.txt_mberinfo_email1);
        txt_mberinfo_mobile=(TextView)findViewById(R.id.txt_mberinfo_mobile);
        txt_mberinfo_isedm=(TextView)findViewById(R.id.txt_mberinfo_isedm);
        txt_mberinfo_passwd=(TextView)findViewById(R.id.txt_mberinfo_passwd);
        txt_mberinfo_promoshop=(TextView)findViewById(R.id.txt_mberinfo_promoshop);
        txt_mberinfo_syncmber=(TextView)findViewById(R.id.txt_mberinfo_syncmber);

        rlayout_mberinfo_birth=(RelativeLayout)findViewById(R.id.rlayout_mberinfo_birth);
        rlayout_mberinfo_address=(RelativeLayout)findViewById(R.id.rlayout_mberinfo_address);
        rlayout_mberinfo_email1=(RelativeLayout)findViewById(R.id.rlayout_mberinfo_email1);
        rlayout_mberinfo_mobile=(RelativeLayout)findViewById(R.id.rlayout_mberinfo_mobile);
        rlayout_mberinfo_isedm=(RelativeLayout)findViewById(R.id.rlayout_mberinfo_isedm);
        llayout_mberinfo_personal_old=(LinearLayout)findViewById(R.id.llayout_mberinfo_personal_old);

        rlayout_mberinfo_mberno = (RelativeLayout) findViewById(R.id.rlayout_mberinfo_mberno);
        rlayout_mberinfo_passwd = (RelativeLayout) findViewById(R.id.rlayout_mberinfo_passwd);
        rlayout_mberinfo_name = (RelativeLayout) findViewById(R.id.rlayout_mberinfo_name);
        rlayout_mberinfo_promoshop = (RelativeLayout) findViewById(R.id.rlayout_mberinfo_promoshop);
        img_edit_email1 = (ImageView)findViewById(R.id.img_edit_email1);
        img_edit_mobile = (ImageView) findViewById(R.id.img_edit_mobile);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        try {

            // Registration shows account, password, name and promo shop rows and hides the
            // address, mobile, newsletter and old personal block. Editing shows the personal
            // block, name and address rows and hides account, password and promo shop.
            if (isNewUser.equalsIgnoreCase("Y")) {

                llayout_mberinfo_personal_old.setVisibility(View.GONE);

                rlayout_mberinfo_mberno.setVisibility(View.VISIBLE);
                rlayout_mberinfo_passwd.setVisibility(View.VISIBLE);
                rlayout_mberinfo_name.setVisibility(View.VISIBLE);

                rlayout_mberinfo_address.setVisibility(View.GONE);
                rlayout_mberinfo_mobile.setVisibility(View.GONE);
                rlayout_mberinfo_isedm.setVisibility(View.GONE);

                String label_idno = getResources().getString(R.string.label_mber_idno);

                rlayout_mberinfo_promoshop.setVisibility(View.VISIBLE);
                txt_mberinfo_promoshop.setText("無");

                btn_confirm.setText("註冊新會員");

            } else {

                llayout_mberinfo_personal_old.setVisibility(View.VISIBLE);

                rlayout_mberinfo_mberno.setVisibility(View.GONE);
                rlayout_mberinfo_passwd.setVisibility(View.GONE);
                rlayout_mberinfo_name.setVisibility(View.VISIBLE);

                rlayout_mberinfo_address.setVisibility(View.VISIBLE);

                rlayout_mberinfo_promoshop.setVisibility(View.GONE);
                btn_confirm.setText("確認修改");

            }

            // Display name is the stored name plus a space and a suffix: name "Lin" with sex "m"
            // or "M" gives "Lin 先生". Any other sex value, including "", shows the bare name.
            String memberName = ecmember.getName();
            StringBuilder memberFullName = new StringBuilder(memberName);

            if (ecmember.getSex().equalsIgnoreCase("M")) {

                memberFullName.append(" ");
                memberFullName.append(DEFAULT_MALE_GENDER);

            } else if (ecmember.getSex().equalsIgnoreCase("F")) {

                memberFullName.append(" ");
                memberFullName.append(DEFAULT_FEMALE_GENDER);

            }

            txt_mberinfo_name.setText(memberFullName.toString());
            txt_mberinfo_mberno.setText(ecmember.getMberno());

            // The stored strings are joined as they are, so year "1990", month "05" and day "07"
            // show as "1990-05-07"; values saved without padding show unpadded.
            if (!ecmember.getYear().isEmpty()) {

                String memberBirthday = ecmember.getYear() + "-" + ecmember.getMonth() + "-" + ecmember.getDay();

                Log.d(TAG, "INIT YYYY-MM-DD: " + ecmember.getYear() + "-" +ecmember.getMonth() + "-" +ecmember.getDay());
                txt_mberinfo_birth.setText(memberBirthday);

            } else {

                txt_mberinfo_birth.setText("");

            }

            // kind "1", after trimming, marks a foreign address. For example zipcode "100" and
            // address "X Rd" display as "（外籍）100 X Rd"; other kinds display as "100 X Rd".
            String kind = "";
            if(ecmember.getKind().trim().equalsIgnoreCase("1")) {

                kind = "（外籍）";

            }

            String address = kind + ecmember.getZipcode() + " " +ecmember.getAddress();
            txt_mberinfo_address.setText(address);
            txt_mberinfo_email1.setText(ecmember.getEmail1());
            txt_mberinfo_mobile.setText(ecmember.getMobile());

            // An isedm value other than Y or N leaves whatever text the layout gives this view.
            if (ecmember.getIsedm().equalsIgnoreCase("Y")) {
                txt_mberinfo_isedm.setText("訂閱");
            } else if (ecmember.getIsedm().equalsIgnoreCase("N"))
                txt_mberinfo_isedm.setText("不訂閱");

            txt_mberinfo_name.setOnClickListener(this);
            txt_mberinfo_syncmber.setOnClickListener(this);

            rlayout_mberinfo_birth.setOnClickListener(this);
            rlayout_mberinfo_address.setOnClickListener(this);
            rlayout_mberinfo_mobile.setOnClickListener(this);

            img_edit_mobile.setVisibility(View.VISIBLE);

            rlayout_mberinfo_email1.setOnClickListener(this);
            img_edit_email1.setVisibility(View.VISIBLE);

            rlayout_mberinfo_isedm.setOnClickListener(this);
            rlayout_mberinfo_promoshop.setOnClickListener(this);

            rlayout_mberinfo_mberno.setOnClickListener(this);
            rlayout_mberinfo_passwd.setOnClickListener(this);
            rlayout_mberinfo_name.setOnClickListener(this);
            btn_confirm.setOnClickListener(this);

            rlayout_mberinfo_birth.setVisibility(View.VISIBLE);

            // The sync link is offered only while no POS member number is stored. A successful
            // sync finishes this screen, so it is hidden the next time it opens.
            if(ecmember.getPos_mberno()==null||ecmember.getPos_mberno().isEmpty()) {

                txt_mberinfo_syncmber.setVisibility(View.VISIBLE);

            } else {

                txt_mberinfo_syncmber.setVisibility(View.INVISIBLE);

            }

        } catch (Exception e) {

            // A failure while filling views is logged, and the screen stays open with whatever was
            // set so far.
            e.printStackTrace();
            Log.e(TAG, (e.getMessage()!=null?e.getMessage():"error"));

        }

    }

    /**
     * Sets the toolbar title for the mode and replaces the up arrow with a square bitmap whose
     * side comes from Utility.getSuitableIconLength.
     */
    private void initSelfActionBar() throws NullPointerException {

        Toolbar toolbar = (Toolbar)findViewById(R.id.back_toolbar_onlyback);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            if (isNewUser.equalsIgnoreCase("Y")) {

                getSupportActionBar().setTitle("註冊新會員");

            } else {

                getSupportActionBar().setTitle("會員資料變更");

            }

            int targetSize = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, targetSize, targetSize);
            BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);

        }

    }

    /**
     * Home pops the framework fragment back stack when it has entries and otherwise acts as back.
     * Every item then falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                if(getFragmentManager().getBackStackEntryCount() == 0) {

                    super.onBackPressed();

                } else {

                    getFragmentManager().popBackStack();

                }

                break;

            default :
                //do nothing
                break;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Routes clicks by view id. Row clicks only edit ecmember in memory; server work starts from
     * the confirm button, the sync link, or the mobile and account-number dialogs.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            // In registration mode this row captures the mobile number, as described in
            // initObjView.
            case R.id.rlayout_mberinfo_mberno:

                if(isNewUser.equalsIgnoreCase("Y")) {

                    changeMberMobile_NewMber();

                } else {

                    changeMberMberno();

                }
                break;

            case R.id.rlayout_mberinfo_isedm:

                changeMberIsEdm();
                break;

            case R.id.rlayout_mberinfo_passwd:

                changeMberPwd();
                break;

            case R.id.rlayout_mberinfo_name:

                changeMberName();
                break;

            case R.id.rlayout_mberinfo_address:

                changeMberAddress();
                break;

            case R.id.rlayout_mberinfo_email1:

                changeMberEmail1();
                break;

            case R.id.rlayout_mberinfo_mobile:

                changeMberMobile();
                break;

            case R.id.rlayout_mberinfo_birth:

                changeMberBirth();
                break;

            case R.id.rlayout_mberinfo_promoshop:
                changeMberPromoshop();
                break;

            // checkfield applies its rules only in registration mode and otherwise returns true,
            // so existing members go straight to the update request.
            case R.id.btn_confirm:

                if(checkfield()) {

                    if (isNewUser.equalsIgnoreCase("Y")) {

                        // A fresh random account number is generated on every confirm press, just
                        // before the record is handed to VerifyOptionActivity.
                        setupNewMberno();
                        switchToVerifyOption();

                    } else {

                        updateMberInfo();

                    }

                }
                break;

            // The birthday text built here is only for the confirmation message. syncMber
            // re-checks name, birthday parts and mobile on ecmember itself, not on these
            // arguments.
            case R.id.txt_mberinfo_syncmber:

                String year = "", month = "", day = "";

                if (!ecmember.getYear().isEmpty()) {

                    year = ecmember.getYear();
                    month = ecmember.getMonth();
                    day = ecmember.getDay();

                    syncMber(ecmember.getName(), year + "-" + month + "-" + day, ecmember.getMobile());

                } else {

                    syncMber(ecmember.getName(), "", ecmember.getMobile());

                }
                break;

        }

    }

    /**
     * Guards run in order: name, then all three birthday parts, then mobile; the first empty one
     * shows its toast and stops. Only after all pass does it show the confirmation dialog whose
     * positive button starts doSyncMber.
     */
    private void syncMber(String pName, String pBirthday, String pMobile) {

        if (ecmember.getName().isEmpty()) {

            Toast.makeText(activity, "必須要填寫姓名才可以進行會員同步", Toast.LENGTH_LONG).show();
            return;

        }

        if (ecmember.getYear().isEmpty() || ecmember.getMonth().isEmpty() || ecmember.getDay().isEmpty()) {

            Toast.makeText(activity, "必須要填寫西元生日才可以進行會員同步", Toast.LENGTH_LONG).show();
            return;

        }

        if (ecmember.getMobile().isEmpty()) {

            Toast.makeText(activity, "必須要填寫手機號碼才可以進行會員同步", Toast.LENGTH_LONG).show();
            return;

        }

        // The builder is created outside the try, so the buttons are still added and the dialog is
        // shown even if building the message text throws.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        try {

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String mybarcode = settings.getString("PREF_REDCARD_BARCODE", "");

            StringBuilder msgbuilder = new StringBuilder();
            msgbuilder.append("姓名：");
            msgbuilder.append(pName);
            msgbuilder.append("\n");
            msgbuilder.append("生日：");
            msgbuilder.append(pBirthday);
            msgbuilder.append("\n");
            msgbuilder.append("手機：");
            msgbuilder.append(pMobile);
            msgbuilder.append("\n");

            // The red card barcode line appears only when a barcode is stored in preferences;
            // doSyncMber sends the same preference value, "" when absent.
            if (!mybarcode.isEmpty()) {

                msgbuilder.append("紅利卡卡號：");
                msgbuilder.append(mybarcode);

            }

            builder.setTitle("即將會員同步，請檢查資訊無誤");
            builder.setMessage(msgbuilder.toString());

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

        builder.setPositiveButton("確定", (dialog, which) -> {

            doSyncMber();

        });

        builder.setNegativeButton("取消",(dialog, which) -> {

            dialog.dismiss();

        });

        builder.show();

    }

    /**
     * Shows a modal, non-cancelable spinner and calls memberSync with the local account number and
     * stored barcode. Every callback dismisses the spinner before anything else so it never stays
     * on screen.
     */
    private void doSyncMber() {

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        MemberManager manager = new MemberManager();
        pDialog.setMessage("會員整合中, 請稍後 ...");
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        String mberno = ecmember.getMberno();
        // The account number is captured before the request, so the callbacks update the row that
        // was current when the sync began.
        String barcode = settings.getString("PREF_REDCARD_BARCODE", "");

        manager.memberSync(mberno, barcode, new MberSyncVolleyCallback() {
            @Override
            public void onSuccess(String posMberno, String message) {

                if (pDialog != null) pDialog.dismiss();

                // A single match: its POS number is stored against the account, and the screen
                // closes through switchToMember.
                ecmemberDao.updatePosMberno(mberno, posMberno);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                switchToMember();

            }

            @Override
            public void on203Success(List<EcmemberSyncInfo> ecMberSyncInfoList) {

                if (pDialog != null) pDialog.dismiss();

                // Several candidates were returned. An empty or null list ends the flow silently
                // once the spinner is gone; otherwise the user picks one in doMultipleMbernoBind.
                if (ecMberSyncInfoList == null || ecMberSyncInfoList.isEmpty()) return;

                doMultipleMbernoBind(mberno, ecMberSyncInfoList);

            }

            // Errors are shown in a dialog that needs a tap to close rather than a toast, and the
            // screen stays open.
            @Override
            public void onFailure(String message) {

                if (pDialog != null) pDialog.dismiss();

                showErrorDialog(message);

            }

        });

    }

    private void showErrorDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("會員整合失敗");
        builder.setMessage(message);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        builder.show();
    }

    /**
     * Lets the user pick one of several POS accounts to bind. Each entry shows the POS number and
     * the last transaction date, reformatted from yyyyMMdd to yyyy/MM/dd; a missing or unparsable
     * date shows as an empty string.
     */
    private void doMultipleMbernoBind(String mberno, List<EcmemberSyncInfo> ecMberSyncInfoList) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] item = new String[ecMberSyncInfoList.size()];
        SimpleDateFormat posSdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        SimpleDateFormat myExportSdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);

        // A one-element array so the dialog listeners can change the chosen number. It starts as
        // the first candidate because the preselected entry does not fire the choice listener
        // until tapped.
        final String[] vip_no = {""};

        for (int i = 0; i < ecMberSyncInfoList.size(); i++) {

            String laseTrxDate = "";

            if (ecMberSyncInfoList.get(i).getLastd() != null && !ecMberSyncInfoList.get(i).getLastd().isEmpty()) {

                try {

                    Date d = posSdf.parse(ecMberSyncInfoList.get(i).getLastd());

                    if (d != null) {

                        laseTrxDate = myExportSdf.format(d);

                    }

                } catch (ParseException ex) {

                    laseTrxDate = "";

                    if (ex.getMessage() != null) {

                        Log.e(TAG, ex.getMessage());

                    } else {

                        Log.e(TAG, "NULL");

                    }

                }

            }

            item[i] = "POS帳號：" + ecMberSyncInfoList.get(i).getPosmberno() + "\n" +
                    "最新交易日：" + laseTrxDate + "\n";

        }

        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);

        // the first item is selected by default
        if (!ecMberSyncInfoList.isEmpty()) {

            vip_no[0] = ecMberSyncInfoList.get(0).getPosmberno();

        }

        builder.setSingleChoiceItems(item,0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                vip_no[0] = ecMberSyncInfoList.get(which).getPosmberno();

            }

        });

        // Confirm binds the chosen POS number through memberBindByPosCno under a new modal
        // spinner. Success stores that number locally and finishes; failure, including a 404,
        // shows a toast and leaves the screen open.
        builder.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                        MemberManager manager = new MemberManager();
                        pDialog.setMessage("會員整合中, 請稍後 ...");
                        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);
                        pDialog.show();

                        manager.memberBindByPosCno(mberno, vip_no[0], new VolleyCallback() {
                            @Override
                            public void onSuccess(Object result) {

                                if (pDialog != null) pDialog.dismiss();

                                // vip_no[0] is read here, after the request, but the choice dialog
                                // was already dismissed, so it still holds the selection made
                                // before confirm.
                                ecmemberDao.updatePosMberno(mberno, vip_no[0]);
                                Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                                switchToMember();

                            }

                            @Override
                            public void onFailure(String message) {

                                if (pDialog != null) pDialog.dismiss();
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                            }

                            @Override
                            public void on404Failure(String result) {

                                this.onFailure(result);

                            }

                        });

                    }

                }
        );

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                }
        );

        builder.setTitle("有多個相同帳號，請選擇要綁定的帳號");
        builder.show();

    }

    /**
     * Builds 16 characters drawn with java.util.Random from 36 symbols, lowercase letters and
     * digits, for example "k3x0...", giving 36^16 possible values, and stores the result as the
     * account number.
     */
    private void setupNewMberno() {

        StringBuilder stringBuilder = new StringBuilder(16);
        Random random = new Random();
        String availableChar = "abcdefghijklmnopqrstuvwxyz0123456789";

        for(int index = 0; index < 16; index++) {

            stringBuilder.append(availableChar.charAt(random.nextInt(availableChar.length())));

        }

        ecmember.setMberno(stringBuilder.toString());

    }

    /**
     * Starts VerifyOptionActivity with ecmember as a Parcelable inside a "bundle" extra,
     * verify_type "N", and the mobile ("" when unset). This screen is not finished, so back
     * returns to it.
     */
    private void switchToVerifyOption() {

        Bundle bundle = new Bundle();
        bundle.putParcelable("member",ecmember);

        Intent intent = new Intent();
        intent.setClass(activity, VerifyOptionActivity.class);
        intent.putExtra("verify_type", "N");

        String mobile = "", email1 = "";

        if (ecmember != null) {

            if (ecmember.getMobile() != null) {

                if (!ecmember.getMobile().isEmpty()) {

                    mobile = ecmember.getMobile();

                }

            }

            // no_email is true only when email1 is an empty string; a null email sends false, and
            // no_mobile is always false.
            if (ecmember.getEmail1() != null) {

                if (ecmember.getEmail1().isEmpty()) {

                    intent.putExtra("no_email", true);

                } else {

                    intent.putExtra("no_email", false);

                }

            } else {

                intent.putExtra("no_email", false);

            }

            intent.putExtra("no_mobile", false);
            intent.putExtra("mobile", mobile);
            intent.putExtra("bundle", bundle);
            startActivity(intent);

        } else {

            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();

        }

    }

    private void logoutMber() {

        if(session.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            try {

                builder.setMessage("確定登出");

            }catch(Exception e) {

                Log.e(TAG, e.getMessage()!=null?e.getMessage():"error");

            }

            builder.setPositiveButton("登出", (dialog, which) -> {
                // User clicked OK button

                session.setLogin(false);
                session.deleteLoginUid();
                ecmemberDao.deleteall();

                Utility.unregMberTopic(context);
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                Toast.makeText(activity, "登出成功", Toast.LENGTH_LONG).show();

                EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                epaycardinfoDao.deleteAll();
                settings.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                settings.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();

                try {

                    if (!settings.getString("fcm_token", "").isEmpty()) {

                        FcmManager.getInstance().deleteFcmDevToken(context, new VolleyCallback() {
                            @Override
                            public void onSuccess(Object result) {

                                Log.d(TAG, "MAIN, doDeleteToken SUCCESS: " + result.toString());
                                settings.edit().remove("LAST_SYNC_FCMTOKEN").apply();

                            }

                            @Override
                            public void onFailure(String message) {

                                Log.e(TAG, "MAIN, doDeleteToken FAILED: " + message);

                            }

                            @Override
                            public void on404Failure(String result) {

                                this.onFailure(result);

                            }
                        });

                    }

                } catch(Exception ex) {

                    ex.printStackTrace();
                    Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

                }

                finish();

            });

            builder.setNegativeButton("取消", (dialog, which) -> {
                // User cancelled the dialog

                dialog.dismiss();

            });

            builder.show();

        }

    }

    private void disableBirthNotify() {

        NotificationUtils.cancelReminder(this, NotifyReceiver.class, 2);

    }

    /**
     * Edits the name, and in registration mode the sex as well. Confirm starts disabled even with
     * the name prefilled and becomes enabled only after an edit leaves the field non-empty.
     */
    private void changeMberName() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_name,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = (Button)layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);

            TextView txt_sex_label = (TextView) layout.findViewById(R.id.txt_sex_label);
            Spinner sp_sex = (Spinner) layout.findViewById(R.id.sp_sex);

            // Compared with equals here, so only an exact "Y" shows the sex spinner, whereas most
            // mode checks in this class ignore case.
            if (isNewUser.equals("Y")) {

                txt_sex_label.setVisibility(View.VISIBLE);
                sp_sex.setVisibility(View.VISIBLE);

            } else {

                txt_sex_label.setVisibility(View.GONE);
                sp_sex.setVisibility(View.GONE);

            }

            btn_confirm.setEnabled(false);

            final TextView txt_username = (TextView) layout.findViewById(R.id.txt_username);
            builder.setView(layout);

            // Created before the listeners are attached so the confirm and cancel lambdas can
            // close it through the shared dialog field.
            dialog = builder.create();

            txt_username.setText(ecmember.getName());

            txt_username.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled(txt_username.getText().length() != 0);

                }
            });

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.mber_sex, R.layout.spinner_item_black);
            sp_sex.setAdapter(adapter);
            // Preselects 男 for "M", 女 for "F", and the DEFAULT_NONE label for anything else,
            // matched against the mber_sex array entries.
            sp_sex.setSelection(adapter.getPosition(ecmember.getSex().equals("M") ? "男" : ecmember.getSex().equals("F") ? "女" : DEFAULT_NONE));

            // The trimmed name goes into ecmember and the summary. In registration mode the suffix
            // is then appended, so "Lin" with 男 becomes sex "M" and "Lin 先生"; any other choice
            // stores sex "" and shows the bare name. For existing members the summary shows the
            // bare name, without the suffix initObjView adds.
            btn_confirm.setOnClickListener(v -> {

                try {

                    ecmember.setName(txt_username.getText().toString().trim());
                    txt_mberinfo_name.setText(txt_username.getText().toString().trim());

                    if (isNewUser.equals("Y")) {

                        if(sp_sex.getSelectedItem().equals("男")) {

                            ecmember.setSex("M");

                            String mber_name = txt_mberinfo_name.getText().toString() + " " + DEFAULT_MALE_GENDER;
                            txt_mberinfo_name.setText(mber_name);

                        } else if(sp_sex.getSelectedItem().equals("女")) {

                            ecmember.setSex("F");

                            String mber_name = txt_mberinfo_name.getText().toString() + " " + DEFAULT_FEMALE_GENDER;
                            txt_mberinfo_name.setText(mber_name);

                        } else {

                            ecmember.setSex(DEFAULT_NO_GENDER);

                            String mber_name = DEFAULT_NO_GENDER + txt_mberinfo_name.getText().toString();
                            txt_mberinfo_name.setText(mber_name);

                        }

                    }

                    dialog.dismiss();

                } catch (Exception ex) {

                    Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Sets a new password, asking for the old one only for existing members. The accepted value is
     * stored in ecmember and sent with the next update or registration.
     */
    private void changeMberPwd() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_pw,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = (Button)layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);

            btn_confirm.setEnabled(false);

            // The stored password is captured once, when the dialog opens, and every comparison
            // below checks against it.
            String password = ecmember.getPasswd();

            final TextView txt_oldpw = (TextView) layout.findViewById(R.id.txt_oldpw);
            final TextView txt_oldpw_label = (TextView) layout.findViewById(R.id.txt_oldpw_label);

            final TextView txt_newpw = (TextView) layout.findViewById(R.id.txt_newpw);
            final TextView txt_newcheckpw = (TextView) layout.findViewById(R.id.txt_newcheckpw);

            // In registration mode the old-password field is hidden and the enabling checks below
            // ignore it.
            if (isNewUser.equalsIgnoreCase("Y")) {

                txt_oldpw.setVisibility(View.GONE);
                txt_oldpw_label.setVisibility(View.GONE);


            } else {

                txt_oldpw.setVisibility(View.VISIBLE);
                txt_oldpw_label.setVisibility(View.VISIBLE);

            }

            builder.setView(layout);

            dialog = builder.create();
            btn_confirm.setEnabled(false);

            txt_oldpw.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {



                    // The same rule runs in all three watchers: confirm is enabled only when every
                    // visible field is non-empty, with the old field counting as filled in
                    // registration mode.
                    btn_confirm.setEnabled((txt_oldpw.getText().length() != 0 || isNewUser.equalsIgnoreCase("Y"))
                            && txt_newpw.getText().length() != 0 && txt_newcheckpw.getText().length() != 0);

                }
            });

            txt_newpw.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled((txt_oldpw.getText().length() != 0 || isNewUser.equalsIgnoreCase("Y"))
                            && txt_newpw.getText().length() != 0 && txt_newcheckpw.getText().length() != 0);

                }
            });

            txt_newcheckpw.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled((txt_oldpw.getText().length() != 0 || isNewUser.equalsIgnoreCase("Y"))
                            && txt_newpw.getText().length() != 0 && txt_newcheckpw.getText().length() != 0);

                }
            });

            // Existing members must enter the current password and choose a different one. Every
            // mode then needs new and confirmation equal, both at least six characters, and the
            // pattern in checkPwdRegex. For example "abc123" passes, "abc12" fails on length and
            // "abcdef" fails the pattern.
            btn_confirm.setOnClickListener(v -> {

                try {

                    if (!isNewUser.equalsIgnoreCase("Y")) {

                        // Compared case-sensitively with String.equals through IsPwdEqual.
                        if (!IsPwdEqual(password, txt_oldpw.getText().toString())) {

                            Toast.makeText(activity, "舊密碼不正確", Toast.LENGTH_LONG).show();
                            return;

                        }

                        if (IsPwdEqual(password, txt_newpw.getText().toString())) {

                            Toast.makeText(activity, "新密碼不可與舊密碼相同", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (txt_oldpw.getText().length() == 0) {

                            Toast.makeText(activity, "請輸入舊的密碼", Toast.LENGTH_LONG).show();
                            return;

                        }

                        if (!IsPwdEqual(password,txt_oldpw.getText().toString())) {

                            Toast.makeText(activity, "舊密碼不正確", Toast.LENGTH_LONG).show();
                            return;

                        }

                    }

                    if (!IsPwdEqual(txt_newpw.getText().toString(), txt_newcheckpw.getText().toString())) {

                        Toast.makeText(activity, "新密碼與確認密碼不相同", Toast.LENGTH_LONG).show();

                    } else if (txt_newpw.getText().length() == 0) {

                        Toast.makeText(activity, "請輸入新的密碼", Toast.LENGTH_LONG).show();

                    } else if (txt_newcheckpw.getText().length() == 0) {

                        Toast.makeText(activity, "請輸入確認的密碼", Toast.LENGTH_LONG).show();

                    } else if ((txt_newpw.getText().length() < 6) || (txt_newcheckpw.getText().length() < 6)) {

                        // Checked before the pattern so a short entry gets the length message; the
                        // pattern also enforces six or more characters.
                        Toast.makeText(activity, "密碼長度不可少於6位", Toast.LENGTH_LONG).show();

                    } else if (!checkPwdRegex(txt_newpw.getText().toString())) {

                        Toast.makeText(activity, "密碼必須至少包含一個英文字母和數字, 且不可使用特殊字元", Toast.LENGTH_LONG).show();

                    } else {

                        // Only on success is the password stored, and for existing members
                        // isChangePwd is set so switchToMember logs out after the update.
                        ecmember.setPasswd(txt_newpw.getText().toString());

                        Toast.makeText(activity, "密碼設定完成", Toast.LENGTH_LONG).show();

                        txt_mberinfo_passwd.setText("密碼已設定");
                        if (!isNewUser.equalsIgnoreCase("Y")) isChangePwd=true;
                        dialog.dismiss();

                    }

                } catch (Exception ex) {

                    Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

                }


            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Accepts only ASCII letters and digits, with at least one of each and at least six in total:
     * "a1b2c3" matches, while "abc-123" and "123456" do not.
     */
    private boolean checkPwdRegex(String pwd){

        Pattern pattern;
        Matcher matcher;

        final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(pwd);

        return matcher.matches();

    }

    /**
     * Opens a date picker seeded from the stored birthday strings. The chosen date is written back
     * to ecmember as zero-padded strings and shown as yyyy-MM-dd.
     */
    private void changeMberBirth() {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);

        // The lazily made Calendar is reused on later opens, but its year, month and day are
        // always reset below.
        if (cal_birth_dt ==null)
            cal_birth_dt = Calendar.getInstance(Locale.TAIWAN);

        try {

            // Each part falls back to its default on its own when empty. The stored month is
            // 1-based, so "05" becomes Calendar index 4.
            if (ecmember.getYear() != null && !ecmember.getYear().isEmpty()) {

                cal_birth_dt.set(Calendar.YEAR, Integer.parseInt(ecmember.getYear()));

            } else {

                cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);

            }

            if (ecmember.getMonth() != null && !ecmember.getMonth().isEmpty()) {

                cal_birth_dt.set(Calendar.MONTH, Integer.parseInt(ecmember.getMonth()) - 1);

            } else {

                cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);

            }

            if (ecmember.getDay() != null && !ecmember.getDay().isEmpty()) {

                cal_birth_dt.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ecmember.getDay()));

            } else {

                cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);

            }

        } catch(NumberFormatException ex) {

            if (ex.getMessage() == null) {

                Log.e(TAG, "ERROR, ex.getMessage(): NULL ");

            } else {

                Log.e(TAG, ex.getMessage());

            }

            // Any non-numeric part resets all three to the defaults, discarding the parts that did
            // parse.
            cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);

        }

        datePickerDialog = new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        cal_birth_dt.set(Calendar.YEAR, year);
                        cal_birth_dt.set(Calendar.MONTH, monthOfYear);
                        cal_birth_dt.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Year uses four digits, and month converts back to 1-based with two
                        // digits: choosing index 4 and day 7 of year 1990 stores "1990", "05" and
                        // "07", the format initObjView and syncMber later join with "-".
                        ecmember.setYear(String.format(Locale.TAIWAN,"%04d",cal_birth_dt.get(Calendar.YEAR)));
                        ecmember.setMonth(String.format(Locale.TAIWAN,"%02d",cal_birth_dt.get(Calendar.MONTH)+1));
                        ecmember.setDay(String.format(Locale.TAIWAN,"%02d",cal_birth_dt.get(Calendar.DAY_OF_MONTH)));
                        txt_mberinfo_birth.setText(sdf.format(cal_birth_dt.getTime()));
                    }
                },
                cal_birth_dt.get(Calendar.YEAR),
                cal_birth_dt.get(Calendar.MONTH),
                cal_birth_dt.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    /**
     * Edits city, area, zipcode and address with two linked spinners. The city spinner drives the
     * area list through a city-to-code map, and the area choice fills the zipcode and rewrites the
     * address text, while counters keep the first automatic selection events from overwriting the
     * stored address.
     */
    private void changeMberAddress() {

        try {

            // One-element arrays so the anonymous listeners can change the current city and area
            // names.
            final String[] myarea = {""};
            final String[] mycity = {""};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater layoutInflater = getLayoutInflater();

            View layout = layoutInflater.inflate(R.layout.dialog_change_address,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            final TextView txt_zipcode = layout.findViewById(R.id.txt_zipcode);
            btn_confirm.setEnabled(true);
            final TextView txt_address = layout.findViewById(R.id.txt_address);
            final NDSpinner sp_city = (NDSpinner) layout.findViewById(R.id.sp_city);
            final NDSpinner sp_city_code = (NDSpinner) layout.findViewById(R.id.sp_city_code);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mber_city, R.layout.spinner_item_black);
            String[] select_zipcode = {""};
            sp_city.setAdapter(adapter);

            // An empty or null city or area is treated as "其他地區", which is then looked up among
            // the spinner entries.
            if (ecmember.getCity() != null) {

                if (ecmember.getCity().isEmpty()) {

                    mycity[0] = "其他地區";

                } else {

                    mycity[0] = ecmember.getCity();

                }

            } else {

                mycity[0] = "其他地區";

            }

            if (ecmember.getArea() != null) {

                if (ecmember.getArea().isEmpty()) {

                    myarea[0] = "其他地區";

                } else {

                    myarea[0] = ecmember.getArea();

                }

            } else {

                myarea[0] = "其他地區";

            }

            String cur_zipcode;
            // getPosition returns -1 for a name not in the mber_city array, and the first entry is
            // selected instead.
            int position = adapter.getPosition(mycity[0]);

            if (position == -1) {

                sp_city.setSelection(0);

            } else {

                sp_city.setSelection(position);

            }

            final String[] mber_city_array = getResources().getStringArray(R.array.mber_city);
            final String[] mber_city_code = getResources().getStringArray(R.array.mber_city_code);

            // City names and codes are paired by index, so mber_city and mber_city_code must have
            // the same order and at least the same length. DEFAULT_NONE is added with code "ZZ".
            HashMap<String, String> city_code_map = new HashMap<>();
            city_code_map.put(DEFAULT_NONE, DEFAULT_NONE_CODE);
            for (int i = 0; i < mber_city_array.length; i++) {

                city_code_map.put(mber_city_array[i], mber_city_code[i]);

            }

            // A stored name starting with "臺" is rewritten to start with "台", so it matches the
            // map key spelled with "台".
            if (mycity[0].startsWith("臺")) {

                StringBuilder stringBuilder = new StringBuilder(mycity[0]);
                stringBuilder.setCharAt(0, '台');
                mycity[0] = stringBuilder.toString();

            }

            Log.d(TAG, " xxxx mycity[0]: " + mycity[0]);

            String mber_region_str = "mber_region_" + city_code_map.get(mycity[0]);
            Log.d(TAG, "mber_region_str: " + mber_region_str);
            // The region array is looked up by name. A city with no code gives "mber_region_null",
            // the lookup yields no resource, getStringArray throws, and the outer catch logs it
            // without showing the dialog.
            int resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());

            String[] my_data_array = getResources().getStringArray(resourceId);
            ArrayList<String> my_data_array_list = new ArrayList<>(Arrays.asList(my_data_array));
            // This adapter is shared with the area spinner, so the city listener refills the area
            // choices in place.
            final ArrayAdapter my_adapter = new ArrayAdapter(this, R.layout.spinner_item_black, my_data_array_list);
            // Counters and a flag that let the listeners tell the automatic selection events
            // raised while the dialog is set up from the user's own choices.
            final int isFinishInitCity[] = {0};
            final int isFinishInitArea[] = {0};
            final boolean[] isInit = {false};

            sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    if (sp_city_code != null) {

                        // The first city event keeps the preselected area; each later city change
                        // resets the area spinner to its first entry.
                        if (!isInit[0]) {

                            isInit[0] = true;

                        } else {

                            sp_city_code.setSelection(0);

                        }

                    }

                    // The area list is reloaded for the new city's code. A missing region array
                    // leaves just "無" as the only choice.
                    String mber_region_str = "mber_region_" + city_code_map.get(arg0.getSelectedItem().toString());

                    int resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());

                    my_adapter.clear();

                    try {

                        String[] my_data_array = getResources().getStringArray(resourceId);
                        my_adapter.addAll(my_data_array);

                    } catch(Exception ex) {

                        Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");
                        my_adapter.add("無");

                    }

                    my_adapter.notifyDataSetChanged();
                    mycity[0] =arg0.getSelectedItem().toString();

                    // The first city event only increments the counter and clears myarea. On later
                    // events, once the area listener has set myarea again, the address text is
                    // replaced by the city name alone.
                    if (!(mycity[0].isEmpty() || myarea[0].isEmpty())) {

                        String temp;

                        if (mycity[0].equals(myarea[0])) {

                            temp = mycity[0];

                        } else {

                            temp = mycity[0] ;

                        }

                        if (isNewUser.equalsIgnoreCase("Y")) {

                            if (isFinishInitCity[0] < 1) {

                                isFinishInitCity[0]++;

                            } else {

                                txt_address.setText(temp);

                            }

                        } else {

                            if (isFinishInitCity[0] < 1) {

                                isFinishInitCity[0]++;

                            } else {
                                txt_address.setText(temp);

                            }

                        }

                        myarea[0] = "";

                    } else if (!myarea[0].isEmpty()) {


                        String temp = mycity[0];

                        if (isNewUser.equalsIgnoreCase("Y")) {

                            if (isFinishInitCity[0] < 1) {

                                isFinishInitCity[0]++;

                            } else {

                                txt_address.setText(temp);

                            }

                        } else {

                            if (isFinishInitCity[0] < 1) {

                                isFinishInitCity[0]++;

                            } else {

                                txt_address.setText(temp);

                            }

                        }

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            // A null or empty stored zipcode becomes "".
            if (ecmember.getZipcode() != null ) {

                if (!ecmember.getZipcode().isEmpty()) {

                    cur_zipcode = ecmember.getZipcode();

                } else {

                    cur_zipcode = "";

                }

            } else {

                cur_zipcode = "";

            }

            Log.d(TAG, "cur_zipcode: " + cur_zipcode);

            final String[][] area_array = new String[1][1];
            final String[][] area_zipcode_array = new String[1][1];

            final ArrayAdapter area_adapter = my_adapter;
            final NDSpinner sp_area = sp_city_code;
            sp_area.setAdapter(area_adapter);
            // The first three digits of the stored zipcode pick a region code, or "ZZ" when none
            // matches, and the area spinner is first filled from that code's arrays rather than
            // from the city.
            String the_area_code = searchAreaCodeFromZipCode(cur_zipcode);

            if (the_area_code.isEmpty()) {

                the_area_code = DEFAULT_NONE_CODE;

            }

            mber_region_str = "mber_region_" + the_area_code;
            resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());
            area_array[0] = getResources().getStringArray(resourceId);

            mber_region_str = "mber_region_zip_" + the_area_code;
            resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());
            area_zipcode_array[0] = getResources().getStringArray(resourceId);

            // Maps each zipcode to its area name by index: if the zip array holds "100" where the
            // name array holds "X區", a stored zipcode of "10048" is cut to "100" and preselects
            // "X區".
            HashMap<String, String> zipcode_area_code_map = new HashMap<>();
            for (int i = 0; i < area_array[0].length; i++) {

                zipcode_area_code_map.put(area_zipcode_array[0][i], area_array[0][i]);

            }

            String my_area = "";

            if (cur_zipcode.length() >= 3) {

                my_area = zipcode_area_code_map.get(cur_zipcode.substring(0, 3));

            } else {

                my_area = zipcode_area_code_map.get(cur_zipcode);

            }

            area_adapter.clear();
            area_adapter.addAll(area_array[0]);
            area_adapter.notifyDataSetChanged();
            Log.d(TAG, " xxxx AREA NAME: " + my_area);

            // An area not found in the list selects the first entry.
            position = area_adapter.getPosition(my_area);

            Log.d(TAG, " xxxx 2 position: " + position);

            if (position == -1) {

                sp_area.setSelection(0);

            } else {

                sp_area.setSelection(position);

            }

            sp_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // The area code is the selected city's code, and the region name array and zip
                    // array for that code are paired by index to find the zipcode.
                    String the_area_code = city_code_map.get(mycity[0]);

                    if (the_area_code.isEmpty()) {

                        the_area_code = DEFAULT_NONE_CODE;

                    }

                    // The area names and zipcodes for the current city's code are paired by index,
                    // so the selected name yields its zipcode.
                    String mber_region_str = "mber_region_" + the_area_code;
                    int resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());
                    final String[] area_str_array = getResources().getStringArray(resourceId);
                    final String[] array_select_zipcode;

                    mber_region_str = "mber_region_zip_" + the_area_code;
                    resourceId = getResources().getIdentifier(mber_region_str, "array", getApplicationContext().getPackageName());
                    array_select_zipcode = getResources().getStringArray(resourceId);

                    HashMap<String, String> area_zip_code_map = new HashMap<>();
                    for (int i = 0; i < area_str_array.length; i++) {

                        area_zip_code_map.put(area_str_array[i], array_select_zipcode[i]);

                    }

                    String selected_item = arg0.getItemAtPosition(arg0.getSelectedItemPosition()).toString();
                    select_zipcode[0] = area_zip_code_map.get(selected_item);

                    myarea[0] = arg0.getSelectedItem().toString();

                    // When area and city names are equal the address becomes the city alone;
                    // otherwise the two are joined, so city "A市" and area "B區" give "A市B區". The
                    // zipcode label always updates.
                    if (!(mycity[0].isEmpty() || myarea[0].isEmpty())) {

                        String temp;

                        if (mycity[0].equals(myarea[0])) {

                            temp = mycity[0];
                            txt_zipcode.setText(select_zipcode[0]);

                            if (isNewUser.equalsIgnoreCase("Y")) {

                                if (isFinishInitArea[0] < 1) {

                                    isFinishInitArea[0]++;

                                } else {

                                    txt_address.setText(temp);

                                }

                            } else {

                                // Existing members skip the first two area events and new users
                                // only the first, before the address text starts being
                                // overwritten.
                                if (isFinishInitArea[0] < 2) {

                                    isFinishInitArea[0]++;

                                } else {

                                    txt_address.setText(temp);

                                }

                            }

                        } else {

                            temp = mycity[0] + myarea[0];
                            txt_zipcode.setText(select_zipcode[0]);

                            if (isNewUser.equalsIgnoreCase("Y")) {

                                if (isFinishInitArea[0] < 1) {

                                    isFinishInitArea[0]++;

                                } else {

                                    txt_address.setText(temp);

                                }

                            } else {

                                if (isFinishInitArea[0] < 2) {

                                    isFinishInitArea[0]++;

                                } else {

                                    txt_address.setText(temp);

                                }

                            }

                        }

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            builder.setView(layout);

            dialog = builder.create();

            // The zipcode label and address start from the stored values, and the listeners above
            // replace them as the user changes spinners.
            txt_zipcode.setText(cur_zipcode);

            String cur_address = "";
            cur_address = ecmember.getAddress();

            txt_address.setText(cur_address);
            txt_address.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled(txt_address.getText().length() != 0);

                }

            });

            // Saves address, area and city from the current widgets and the zipcode from the last
            // area selection. If the area listener never ran, the zipcode saved is the initial "".
            // The summary then shows the bare address, without the zipcode or foreign-address
            // prefix that initObjView adds.
            btn_confirm.setOnClickListener(v -> {

                try {

                    ecmember.setAddress(txt_address.getText().toString().trim());
                    ecmember.setArea(sp_area.getSelectedItem().toString());   //the selected item
                    ecmember.setCity(sp_city.getSelectedItem().toString());   //the selected item
                    ecmember.setZipcode(select_zipcode[0]);

                    String postalcode = txt_zipcode.getText().toString().trim();
                    String address = txt_address.getText().toString().trim();

                    txt_mberinfo_address.setText(txt_address.getText().toString().trim());
                    dialog.dismiss();

                } catch(Exception ex) {

                    Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()==null?"unknown exception":ex.getMessage());
            ex.printStackTrace();

        }

    }

    /**
     * Finds the region code for a zipcode by scanning 23 zipcode arrays in the order listed and
     * returning the part of the first matching array's name after "mber_region_zip_". For example
     * "10048" is cut to "100", and if "100" sits in mber_region_zip_A the result is "A"; no match
     * returns "".
     */
    private String searchAreaCodeFromZipCode(String zipcode) {

        int idForArray;
        String[] my_area_code = null;
        String[]my_area_column={"mber_region_zip_A","mber_region_zip_B","mber_region_zip_C",
                "mber_region_zip_D","mber_region_zip_E","mber_region_zip_F",
                "mber_region_zip_G","mber_region_zip_H","mber_region_zip_I"
                ,"mber_region_zip_J","mber_region_zip_K","mber_region_zip_M",
                "mber_region_zip_N","mber_region_zip_O","mber_region_zip_P",
                "mber_region_zip_Q","mber_region_zip_T","mber_region_zip_U",
                "mber_region_zip_V","mber_region_zip_W","mber_region_zip_X",
                "mber_region_zip_Z","mber_region_zip_XX"};

        String cur_code;

        // Zipcodes of three characters or fewer are compared whole.
        if (zipcode.length() > 3) {

            cur_code = zipcode.substring(0, 3);

        } else {

            cur_code = zipcode;

        }

        for (int i = 0; i < my_area_column.length; i++) {

            idForArray = getResources().getIdentifier(my_area_column[i], "array", getApplicationContext().getPackageName());
            my_area_code = getResources().getStringArray(idForArray);

            for (int j = 0; j < my_area_code.length; j++) {

                if (my_area_code[j].equals(cur_code)) {

                    int index = i + 65;

                    // strip the "mber_region_zip_" prefix
                    return my_area_column[index - 65].substring(16);

                }

            }

        }

        return "";

    }

    private String searchAreaCodeFromZipName(String zipname) {

        int idForArray;
        String[]my_area_code = null;
        String[] my_area_column={"mber_region_A","mber_region_B","mber_region_C","mber_region_D",
                "mber_region_E","mber_region_F","mber_region_G",
                "mber_region_H","mber_region_I","mber_region_J",
                "mber_region_K","mber_region_M","mber_region_N",
                "mber_region_O","mber_region_P","mber_region_Q",
                "mber_region_T","mber_region_U","mber_region_V",
                "mber_region_W","mber_region_X","mber_region_Z","mber_region_XX"};
        String cur_code;

        if (zipname.length() > 3) {

            cur_code = zipname.substring(0, 3);

        } else {

            cur_code = zipname;

        }

        for (int i = 0; i < my_area_column.length; i++) {

            idForArray = getResources().getIdentifier(my_area_column[i], "array", getApplicationContext().getPackageName());
            my_area_code = getResources().getStringArray(idForArray);

            for(int j = 0; j < my_area_code.length; j++) {

                if (my_area_code[j].equals(cur_code)) {

                    int temp = 65+i;

                    // strip the "mber_region_" prefix
                    return my_area_column[temp-65].substring(12);

                }

            }

        }

        return "";

    }

    /**
     * Exact, case-sensitive String comparison.
     */
    private boolean IsPwdEqual(String password, String inputPwd) {

        return password.equals(inputPwd);

    }

    /**
     * Edits the first e-mail address. Confirm stays disabled until an edit leaves the field
     * non-empty, and the trimmed value must pass checkValidEmail before it is stored.
     */
    private void changeMberEmail1() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_email1,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(false);
            final TextView txt_email1 = layout.findViewById(R.id.txt_email1);

            builder.setView(layout);
            dialog = builder.create();
            txt_email1.setText(ecmember.getEmail1());

            txt_email1.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled(txt_email1.getText().length() != 0);

                }
            });

            btn_confirm.setOnClickListener(v -> {

                // Trims before checking, so input made only of spaces gets the empty message even
                // though the button was enabled.
                if((txt_email1.getText().toString().trim().length()==0))
                {
                    Toast.makeText(activity, "電子信箱不可空", Toast.LENGTH_LONG).show();
                }
                else if(!checkValidEmail(txt_email1.getText().toString().trim())) {

                    Toast.makeText(activity, "無效的Email格式", Toast.LENGTH_LONG).show();

                }
                else {

                    ecmember.setEmail1(txt_email1.getText().toString().trim());
                    txt_mberinfo_email1.setText(txt_email1.getText().toString().trim());
                    dialog.dismiss();

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    private void changeMberTelno() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_telno,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(true);
            final TextView txt_telno = layout.findViewById(R.id.txt_telno);
            final TextView txt_telno_header = layout.findViewById(R.id.txt_telno_header);

            builder.setView(layout);

            dialog = builder.create();

            if (ecmember.getTelno().contains("-")) {

                txt_telno_header.setText(ecmember.getTelno().substring(0, ecmember.getTelno().indexOf("-")));
                txt_telno.setText(ecmember.getTelno().substring(ecmember.getTelno().indexOf("-") + 1));

            } else {

                txt_telno.setText(ecmember.getTelno());

            }

            txt_telno.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (txt_telno.getText().length() == 0 || txt_telno_header.getText().length() == 0) {

                        if(txt_telno.getText().length() == 0 && txt_mberinfo_mobile.getText().length() == 0) {

                            btn_confirm.setEnabled(false);
                            Toast.makeText(activity, "電話或手機號碼至少擇一填寫", Toast.LENGTH_LONG).show();

                        } else {

                            btn_confirm.setEnabled(true);

                        }
                    } else {

                        btn_confirm.setEnabled(true);

                    }
                }
            });

            btn_confirm.setOnClickListener(v -> {

                if((txt_telno.getText().toString().trim().length()==0)
                        &&(txt_telno_header.getText().length()!=0))
                {
                    if(txt_mberinfo_mobile.getText().toString().trim().length()==0){

                        Toast.makeText(activity, "電話或行動電話號碼至少擇一填寫", Toast.LENGTH_LONG).show();

                    } else {

                        ecmember.setTelno(txt_telno_header.getText().toString().trim() + "-" + txt_telno.getText().toString().trim());
                        String header_telno = txt_telno_header.getText().toString().trim();
                        String tail_telno = txt_telno.getText().toString().trim();
                        dialog.dismiss();

                    }

                } else {

                    ecmember.setTelno(txt_telno_header.getText().toString().trim() + "-" + txt_telno.getText().toString().trim());
                    String header_telno = txt_telno_header.getText().toString().trim();
                    String tail_telno = txt_telno.getText().toString().trim();
                    dialog.dismiss();

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Registration-mode mobile entry. The number is stored only after it matches checkMobileRegex
     * and the server accepts it through verifyMobile; the verified number is shown in the
     * account-number row.
     */
    private void changeMberMobile_NewMber() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_mobile,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(true);
            final TextView txt_mobile = layout.findViewById(R.id.txt_mobile);
            // mymobile starts as the prefilled number and follows each edit.
            final String[] mymobile = {ecmember.getMobile()};

            builder.setView(layout);
            dialog = builder.create();
            txt_mobile.setText(ecmember.getMobile());

            txt_mobile.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Clearing the field disables confirm and shows the required toast; mymobile
                    // keeps its previous non-empty value.
                    if (s.length() != 0) {

                        btn_confirm.setEnabled(true);
                        mymobile[0] = s.toString();

                    } else if (s.length() == 0) {

                        btn_confirm.setEnabled(false);
                        Toast.makeText(activity, "行動電話號碼為必填", Toast.LENGTH_LONG).show();

                    } else {

                        btn_confirm.setEnabled(true);
                        mymobile[0] = s.toString();

                    }

                }

            });

            // A server rejection, including a 404, shows the message and leaves the dialog open so
            // the number can be corrected.
            btn_confirm.setOnClickListener(v -> {

                if((mymobile[0]==null)||(mymobile[0].length() == 0)) {

                    Toast.makeText(activity, "行動電話號碼為必填", Toast.LENGTH_LONG).show();

                } else if(checkMobileRegex(txt_mobile.getText().toString().trim())) {

                    MemberManager manager = new MemberManager();
                    manager.verifyMobile(txt_mobile.getText().toString().trim(), new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {

                            // Both the record and the row are set from the field's text at the
                            // time the reply arrives.
                            ecmember.setMobile(txt_mobile.getText().toString().trim());
                            txt_mberinfo_mberno.setText(txt_mobile.getText().toString().trim());
                            dialog.dismiss();

                        }

                        @Override
                        public void onFailure(String message) {

                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                        }

                        @Override
                        public void on404Failure(String result) {

                            this.onFailure(result);

                        }
                    });

                } else {

                    Toast.makeText(activity, "無效的手機號碼", Toast.LENGTH_LONG).show();

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Mobile change for existing members: the same validation and server check as the registration
     * version, with the result shown in the mobile row.
     */
    private void changeMberMobile() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_mobile,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(true);
            final TextView txt_mobile = layout.findViewById(R.id.txt_mobile);

            builder.setView(layout);
            dialog = builder.create();
            txt_mobile.setText(ecmember.getMobile());

            txt_mobile.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (txt_mobile.getText().length() != 0) {

                        btn_confirm.setEnabled(true);

                    } else if (txt_mobile.getText().length() == 0) {

                        btn_confirm.setEnabled(false);
                        Toast.makeText(activity, "行動電話號碼為必填", Toast.LENGTH_LONG).show();

                    } else {

                        btn_confirm.setEnabled(true);

                    }

                }

            });

            // The trimmed text is checked for emptiness, then the pattern, then the server; only a
            // successful verification changes ecmember.
            btn_confirm.setOnClickListener(v -> {

                if((txt_mobile.getText().toString().trim().length()==0)) {

                    Toast.makeText(activity, "行動電話號碼為必填", Toast.LENGTH_LONG).show();

                } else if(checkMobileRegex(txt_mobile.getText().toString().trim())) {

                    MemberManager manager = new MemberManager();
                    manager.verifyMobile(txt_mobile.getText().toString().trim(), new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {

                            ecmember.setMobile(txt_mobile.getText().toString().trim());
                            txt_mberinfo_mobile.setText(txt_mobile.getText().toString().trim());
                            dialog.dismiss();

                        }

                        @Override
                        public void onFailure(String message) {

                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                        }

                        @Override
                        public void on404Failure(String result) {

                            this.onFailure(result);

                        }
                    });

                } else {

                    Toast.makeText(activity, "無效的手機號碼", Toast.LENGTH_LONG).show();

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Requires exactly ten digits starting with "09": "0912345678" matches, while "912345678" and
     * "+886912345678" do not.
     */
    private boolean checkMobileRegex(String mobilePhone) {

        Pattern pattern;
        Matcher matcher;

        final String MOBILE_PATTERN = "^09\\d{8}$";

        pattern = Pattern.compile(MOBILE_PATTERN);
        matcher = pattern.matcher(mobilePhone);

        return matcher.matches();

    }

    /**
     * Chooses whether the member receives the newsletter, mapping Y to 是 and N to 否 for the
     * spinner and back again on confirm.
     */
    private void changeMberIsEdm() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_isedm,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(true);

            builder.setView(layout);
            dialog = builder.create();

            Spinner sp_isedm = layout.findViewById(R.id.sp_isedm);
            String my_edm_value = "";

            if(ecmember.getIsedm().equalsIgnoreCase("Y")) {

                my_edm_value="是";

            } else if(ecmember.getIsedm().equalsIgnoreCase("N")) {

                my_edm_value="否";

            }

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.mber_isedm, R.layout.spinner_item_black);
            sp_isedm.setAdapter(adapter);
            // Any other stored value leaves the lookup at "", which is not in the list.
            sp_isedm.setSelection(adapter.getPosition(my_edm_value));

            // A selection other than 是 or 否 leaves isedm unchanged but still closes the dialog.
            btn_confirm.setOnClickListener(v -> {

                if(sp_isedm.getSelectedItem().equals("是")) {

                    ecmember.setIsedm("Y");
                    txt_mberinfo_isedm.setText("訂閱");

                } else if(sp_isedm.getSelectedItem().equals("否")) {

                    ecmember.setIsedm("N");
                    txt_mberinfo_isedm.setText("不訂閱");

                }

                dialog.dismiss();

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    public String checkDigit(int number) {

        return number <= 9 ? "0" + number : String.valueOf(number);

    }

    /**
     * Sends the whole ecmember through memberupdate behind a modal spinner. Only after the server
     * reports success is the same record written to the local table.
     */
    private void updateMberInfo() {

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        MemberManager manager = new MemberManager();
        pDialog.setMessage("更新中,請稍後 ...");
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        manager.memberupdate(ecmember, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                if(pDialog!=null) pDialog.dismiss();
                ecmemberDao.update(ecmember);

                String showmsg = "更新成功";

                // After a password change the toast also reminds the user to log in again, since
                // switchToMember clears the session.
                if (isChangePwd) {

                    showmsg = showmsg + ", 請記得重新登入會員";

                }

                Toast.makeText(activity, showmsg, Toast.LENGTH_LONG).show();
                switchToMember();

            }

            // On failure, including a 404, the screen stays open and the edits remain in memory
            // for another try.
            @Override
            public void onFailure(String message) {

                if(pDialog!=null) pDialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void on404Failure(String result) {

                this.onFailure(result);

            }
        });

    }

    /**
     * Closes the screen. When an existing member changed the password, it first clears the
     * session, the local member table, the e-pay cards and the sync preferences.
     */
    private void switchToMember() {

        if (isChangePwd) {

            doLogout(ecmember.getMberno());
            session.setLogin(false);
            session.deleteLoginUid();
            ecmemberDao.deleteall();

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
            epaycardinfoDao.deleteAll();
            settings.edit().remove("LAST_SYNC_EPAY_INFO").apply();
            settings.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();

        }

        finish();

    }

    private void doLogout(String mberno) {
    }

    /**
     * Edits the account number. It checks the text locally, then asks the server through
     * checkmberno, and adopts the number only after the server accepts it.
     */
    private void changeMberMberno() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = getLayoutInflater();

            View layout = li.inflate(R.layout.dialog_change_mberno,
                    (ViewGroup) findViewById(android.R.id.content), false);

            Button btn_confirm = layout.findViewById(R.id.btn_confirm);
            Button btn_cancel = layout.findViewById(R.id.btn_cancel);
            btn_confirm.setEnabled(true);
            final TextView txt_mberno = layout.findViewById(R.id.txt_mberno);

            builder.setView(layout);
            dialog = builder.create();
            txt_mberno.setText(ecmember.getMberno());

            txt_mberno.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    btn_confirm.setEnabled(txt_mberno.getText().length() != 0);

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    btn_confirm.setEnabled(txt_mberno.getText().length() != 0);

                }

            });

            btn_confirm.setOnClickListener(v -> {

                if(!(txt_mberno.getText().toString().trim().length()==0)) {

                    if (txt_mberno.getText().toString().trim().length() < 4) {

                        // Rules in order: at least four characters after trimming, no uppercase
                        // letters, none of the characters in checkMbernoRegexSpecChar, and only
                        // lowercase letters and digits. "ab12" passes them all, "Ab12" fails the
                        // second and "ab_1" the last.
                        Toast.makeText(activity, "帳號長度至少要4位以上", Toast.LENGTH_LONG).show();

                    } else if (!txt_mberno.getText().toString().toLowerCase().equals(txt_mberno.getText().toString())) {

                        Toast.makeText(activity, "帳號不可使用大寫英文字母", Toast.LENGTH_LONG).show();

                    } else if(checkMbernoRegexSpecChar(txt_mberno.getText().toString().trim()))  {

                        Toast.makeText(activity, "帳號不可有特殊字元", Toast.LENGTH_LONG).show();

                    } else if (checkMbernoRegexAllEnglish(txt_mberno.getText().toString().trim())) {

                        Toast.makeText(activity, "帳號必須為小寫英文字母加上數字組合", Toast.LENGTH_LONG).show();

                    } else {

                        // The edit dialog is passed in so a successful server check can close it.
                        checkmberno(txt_mberno.getText().toString().trim(), dialog);

                    }

                } else if (txt_mberno.getText().toString().trim().length()==0) {

                    Toast.makeText(activity, "帳號欄位必填, 不可為空", Toast.LENGTH_LONG).show();

                }

            });

            btn_cancel.setOnClickListener(v -> {

                dialog.cancel();

            });

            dialog.show();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage()!=null?ex.getMessage():"error");

        }

    }

    /**
     * True when any character lies outside a to z and 0 to 9: "abc1" gives false, while "ab-1" or
     * "ab 1" gives true.
     */
    private boolean checkMbernoRegexAllEnglish(String mberno) {

        Pattern pattern;
        Matcher matcher;

        final String MBERNO_PATTERN = ".*[^a-z0-9]+.*";

        pattern = Pattern.compile(MBERNO_PATTERN);
        matcher = pattern.matcher(mberno);

        return matcher.matches();

    }

    /**
     * True when the text contains any of the characters ! & ^ % $ # @ ( ) /; the ^ is literal
     * because it is not first in the class.
     */
    private boolean checkMbernoRegexSpecChar(String mberno) {

        Pattern pattern;
        Matcher matcher;

        final String MBERNO_PATTERN = ".*[!&^%$#@()/]+.*";

        pattern = Pattern.compile(MBERNO_PATTERN);
        matcher = pattern.matcher(mberno);

        return matcher.matches();

    }

    /**
     * On success both the spinner and the edit dialog close, the server's message is shown and the
     * trimmed number becomes the account number. On failure only the spinner closes, so the user
     * can edit and retry.
     */
    public void checkmberno(final String mberno, final AlertDialog aDialog) {

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        MemberManager manager = new MemberManager();
        pDialog.setMessage("檢查中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        manager.membercheck(mberno, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                if (pDialog != null) pDialog.dismiss();
                if (aDialog != null) aDialog.dismiss();

                Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                ecmember.setMberno(mberno.trim());
                txt_mberinfo_mberno.setText(mberno.trim());

            }

            @Override
            public void onFailure(String message) {

                if(pDialog != null) pDialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void on404Failure(String result) {
                this.onFailure(result);
            }
        });

    }

    /**
     * Downloads the shop list at most once per calendar day. The preference holds the end-of-day
     * time of the last successful download, 0 when there has been none, and the local table is
     * used until that moment passes.
     */
    private void initShopsLoc() {

        final long start_time = settings.getLong("PREF_LAST_SYNC_SHOP", 0);
        Date date_start_time = new Date(start_time);
        Date current_time = new Date();

        // For example, after a download during a day the stamp is that day's end, so reopening
        // later the same day reads the table; the next day the current time is past it and a
        // download starts. An empty table also forces a download.
        if (current_time.after(date_start_time)) {

            setShopsLocByWeb();

        } else {

            list_shops = shopDao.getAllShops();

            if (list_shops.isEmpty()) {

                setShopsLocByWeb();

            }

        }

    }

    /**
     * Fetches all shops behind a modal spinner. A non-empty result replaces both the table and
     * list_shops and records today's end as the sync time.
     */
    public void setShopsLocByWeb() {

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        final ShopLocManager shopLocManager = new ShopLocManager();
        pDialog.setMessage("下載分店資訊中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                if (pDialog != null)
                    pDialog.dismiss();

                List<ShopLocForm> jsontToList = shopLocManager.JSONgetShops(result.toString());

                if (jsontToList != null) {

                    if(!jsontToList.isEmpty()) {

                        // The old rows are deleted only once a non-empty list has been parsed, so
                        // an empty or unparsable reply leaves the previous shops in place.
                        list_shops = jsontToList;
                        shopDao.deleteAll();

                        for (ShopLocForm info : jsontToList) {

                            shopDao.save(info);

                        }

                        Date current_date = new Date();
                        Date day_end_time = Utility.getEndOfDay(current_date);
                        long end_of_day_tstr = day_end_time.getTime();
                        settings.edit().putLong("PREF_LAST_SYNC_SHOP", end_of_day_tstr).apply();

                    } else {

                        Toast.makeText(activity, "無分店資訊", Toast.LENGTH_LONG).show();

                    }

                } else {

                    Toast.makeText(activity, "取得資訊格式錯誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();

                }
            }

            // On failure, including a 404, list_shops keeps whatever it held before, which may be
            // null.
            @Override
            public void onFailure(String message) {

                if (pDialog != null) pDialog.dismiss();

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void on404Failure(String result) {

                this.onFailure(result);

            }
        });

    }

    /**
     * Offers "無" followed by one entry per loaded shop and stores the chosen shop number as the
     * promo shop.
     */
    private void changeMberPromoshop() {
        Map myPromoshop = new HashMap();
        List item = new ArrayList();
        final String[] promo_name = {""};

        // "無" maps to an empty shop number; each shop label has the form "(shop_no)shop_name", so
        // shop "A01" named "Main" shows as "(A01)Main".
        myPromoshop.put("無", "");
        item.add("無");
        final String[] promo_shop_no = {""};

        if (list_shops != null) {

            for (Iterator<ShopLocForm> it = list_shops.iterator(); it.hasNext(); ) {

                ShopLocForm f = it.next();
                myPromoshop.put("("+f.getShop_no()+")"+f.getShop_name(), f.getShop_no());
                item.add("("+f.getShop_no()+")"+f.getShop_name());

            }

        }

        final CharSequence[] finalMyitems = (CharSequence[]) item.toArray(new CharSequence[item.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("選擇推薦分店");
        // Index 0 is preselected without firing this listener, so confirming before tapping any
        // entry writes the initial empty strings to the record and the row.
        builder.setSingleChoiceItems(finalMyitems, 0, (DialogInterface.OnClickListener) (dialog, which) -> {

            promo_name[0] = finalMyitems[which].toString();
            promo_shop_no[0] = (String) myPromoshop.get(promo_name[0]);

        });

        builder.setPositiveButton("確定", (dialog, which) -> {

            ecmember.setPromoshop(promo_shop_no[0]);
            txt_mberinfo_promoshop.setText(promo_name[0]);

        });

        builder.setNegativeButton("取消", (dialog, which) -> {

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    private void setBindMberAccount(List<EcmemberSyncInfo> ecMberSyncInfoList) {

        Map mbermap = new HashMap();
        List item = new ArrayList<>();
        final String[] posmberno = {""};

        EcmemberSyncInfo[] ecmemberSyncInfo = new EcmemberSyncInfo[1];

        if (ecMberSyncInfoList != null) {

            for (Iterator<EcmemberSyncInfo> it = ecMberSyncInfoList.iterator(); it.hasNext(); ) {

                EcmemberSyncInfo f = it.next();
                mbermap.put(f.getPosmberno(), f);
                item.add(f.getPosmberno());

            }

        }

        final CharSequence[] finalMyitems = (CharSequence[]) item.toArray(new CharSequence[item.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("請選擇要綁定的帳號");
        builder.setSingleChoiceItems(finalMyitems, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                posmberno[0] = finalMyitems[which].toString();
                ecmemberSyncInfo[0] = (EcmemberSyncInfo) mbermap.get(posmberno[0]);

            }

        });

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }

        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * In registration mode it checks, in order, a password is set, it differs from the account
     * number, name, all three birthday parts, email1, and at least one of telno or mobile; the
     * first failure shows a toast and returns false. In any other mode it returns true, and any
     * exception returns false.
     */
    private boolean checkfield() {

        try {

            if(isNewUser.equalsIgnoreCase("Y")) {

                if(ecmember.getMberno() != null) {

                    ecmember.getMberno().trim().isEmpty();

                }

                if(ecmember.getPasswd()==null || ecmember.getPasswd().isEmpty()) {

                    Toast.makeText(activity, "必須設定密碼", Toast.LENGTH_LONG).show();
                    return false;

                }

                if(ecmember.getPasswd().equals(ecmember.getMberno())) {

                    Toast.makeText(activity, "帳號與密碼不可相同", Toast.LENGTH_LONG).show();
                    return false;

                }

                if(ecmember.getName()==null || ecmember.getName().trim().isEmpty()) {

                    Toast.makeText(activity, "必須設定姓名", Toast.LENGTH_LONG).show();
                    return false;

                }

                // Blank after trimming counts as missing for each of the three birthday parts.
                if(ecmember.getYear()==null || ecmember.getYear().trim().isEmpty() ||
                        ecmember.getMonth()==null|| ecmember.getMonth().trim().isEmpty() ||
                        ecmember.getDay()==null ||ecmember.getDay().trim().isEmpty() ) {

                    Toast.makeText(activity, "必須設定生日", Toast.LENGTH_LONG).show();
                    return false;

                }

                if(ecmember.getEmail1()==null || ecmember.getEmail1().trim().isEmpty()) {

                    Toast.makeText(activity, "必須設定電子郵件信箱", Toast.LENGTH_LONG).show();
                    return false;

                }

                // Either a telephone number or a mobile number satisfies this rule.
                if((ecmember.getTelno()==null || ecmember.getTelno().trim().isEmpty())
                        &&(ecmember.getMobile()==null||ecmember.getMobile().trim().isEmpty())) {

                    Toast.makeText(activity, "必須設定手機號碼", Toast.LENGTH_LONG).show();
                    return false;

                }

            }

            return true;

        } catch(Exception ex) {

            Log.e(TAG, "Blowfish decrypt error");

            return false;

        }

    }

    private boolean checkValidEmail(String email) {

        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);

        return matcher.matches();

    }

    private Ecmember parseJSONToEcmember(JSONObject jsonObject) {

        Ecmember member = new Ecmember();

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            member.setMberno(jsonObject.getString("mberno"));
            member.setName(jsonObject.getString("name"));
            member.setIdno(jsonObject.getString("idno"));
            member.setSex(jsonObject.getString("sex"));
            member.setPasswd(jsonObject.getString("passwd"));
            member.setTelno(jsonObject.getString("telno"));
            member.setMobile(jsonObject.getString("mobile"));
            member.setYear(jsonObject.getString("year"));
            member.setMonth(jsonObject.getString("month"));
            member.setDay(jsonObject.getString("day"));
            member.setCareer(jsonObject.getString("career"));
            member.setEducation(jsonObject.getString("education"));
            member.setIncome(jsonObject.getString("income"));
            member.setChildren(jsonObject.getString("children"));
            member.setEmail1(jsonObject.getString("email1"));
            member.setEmail2(jsonObject.getString("email2"));
            member.setZipcode(jsonObject.getString("zipcode"));
            member.setCity(jsonObject.getString("city"));
            member.setArea(jsonObject.getString("area"));
            member.setKind(jsonObject.getString("kind"));
            member.setAddress(jsonObject.getString("address"));
            member.setBabynum(jsonObject.getString("babynum"));
            member.setBaby1name(jsonObject.getString("baby1name"));
            member.setBaby1year(jsonObject.getString("baby1year"));
            member.setBaby1month(jsonObject.getString("baby1month"));
            member.setBaby1day(jsonObject.getString("baby1day"));
            member.setBaby2name(jsonObject.getString("baby2name"));
            member.setBaby2year(jsonObject.getString("baby2year"));
            member.setBaby2month(jsonObject.getString("baby2month"));
            member.setBaby2day(jsonObject.getString("baby2day"));
            member.setBaby3name(jsonObject.getString("baby3name"));
            member.setBaby3year(jsonObject.getString("baby3year"));
            member.setBaby3month(jsonObject.getString("baby3month"));
            member.setBaby3day(jsonObject.getString("baby3day"));
            member.setDatetime(jsonObject.getString("datetime").length()==0||jsonObject.getString("datetime").equalsIgnoreCase("null")?null:sdf.parse(jsonObject.getString("datetime")));
            member.setDatetimeup(jsonObject.getString("datetimeup").length()==0||jsonObject.getString("datetimeup").equalsIgnoreCase("null")?null:sdf.parse(jsonObject.getString("datetimeup")));
            member.setVichy(jsonObject.getString("vichy"));
            member.setBonus(jsonObject.getInt("bonus"));
            member.setIsedm(jsonObject.getString("isedm"));
            member.setEnabled(jsonObject.getString("enabled"));
            member.setExpired(!jsonObject.has("expired")||jsonObject.getString("expired").equalsIgnoreCase("null")?null:sdf.parse(jsonObject.getString("expired")));
            String remark = jsonObject.has("remark")?jsonObject.getString("remark"):null;
            member.setRemark(remark);

        } catch (JSONException |ParseException e) {

            Log.e(TAG, e.getMessage()!=null?e.getMessage():"error");
            e.printStackTrace();

        }

        return member;

    }

    /**
     * Releases the bitmap and dismisses any open spinner or edit dialog before the window goes
     * away; Android reports a leaked window when a dialog is still showing as its activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {

        if (bitmap != null && !bitmap.isRecycled()) {

            bitmap.recycle();
            bitmap = null;

        }

        if(pDialog != null) pDialog.dismiss();
        if(dialog != null) dialog.dismiss();

        // Undoes the disableSnapshot(true) made in onCreate before handing off to the superclass.
        disableSnapshot(false);
        super.onDestroy();
    }

}
