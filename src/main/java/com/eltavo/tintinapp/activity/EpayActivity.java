/*
 * Runs the e-payment home screen. It asks the server whether the logged-in member has the
 * e-payment service, then loads the primary bound card, then loads the echealth account, and shows
 * each result on its own card view. Each onResume restarts this chain through checkIsSetEPayPwd,
 * and the steps hand off through handler messages, so a card load only follows an activation
 * success and an echealth load only follows a card-load outcome. Server replies fill shared fields
 * (epay_status, pkepayCardInfo, echealthAccInfo, amount_str, bonus_str) and two static tri-state
 * flags, which the click handlers then read to pick a payment, binding, activation or login
 * screen. A 401 or 403 activation reply starts a rebind flow that may ask for a missing birthday
 * before opening member verification.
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
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.EpaySyncDataVolleyCallback;
import com.eltavo.tintinapp.callback.EpayVerifyVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.EchealthAccInfo;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.EpayCardInfo;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CopyrightConstant;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in instance fields that asynchronous callbacks write and click handlers read. A
 * tap that lands before those callbacks return sees the initial values: epay_status is empty, and
 * both pkepayCardInfo and echealthAccInfo are null.
 */
public class EpayActivity extends BaseActivity {
    private static final String TAG = "EpayActivity";

    /**
     * Holds the application context, used for preferences and DAOs. The activity field holds this
     * instance and is used for dialogs, toasts and Glide, which need an activity.
     */
    private Context context;
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    private RelativeLayout rrlayout_cardview_epay;
    private ImageButton img_btn_epaybarcode, img_btn_traderec, img_btn_epay_mgn_card, img_btn_setting;
    private ImageButton img_btn_echealth_pay, img_btn_echealth_store;
    private TextView txt_epay_cardno, txt_epay_name;
    private TextView txt_echealth_cash, txt_echealth_bonus, txt_echealth_mberno;
    private TextView txt_echealth_notify_2;
    private ImageView img_epay_cardtype, img_bottom;
    private ImageView img_cardview_epay;
    private LinearLayout llayout_cash, llayout_bonus;
    /**
     * A single progress dialog shared by every loader in this class. Most loaders dismiss the
     * current one before they replace it, so only one spinner is on screen at a time.
     */
    private ProgressDialog pDialog;
    private Activity activity;
    private Bitmap bitmap;
    /**
     * Tri-state result of the last echealth account lookup. checkEchealthAcc sets FALSE on a
     * parsed reply, TRUE on a 404 and ERROR on any other failure or unreadable reply. It is
     * static, so a new instance starts from the previous instance's value until its own lookup
     * returns.
     */
    private static RESULT isNeedOpenEchealthAcc = RESULT.ERROR;
    /**
     * Static like isNeedOpenEchealthAcc. A 404 from getPrimaryCardInfo sets TRUE, and only TRUE
     * makes cardview_epay open the card-binding page.
     */
    private static RESULT isNeedBindCard = RESULT.ERROR;
    private CardView cardview_echealth, cardview_epay;
    private DatePickerDialog datePickerDialog;

    /**
     * Created on first use in needUpdateBirth and kept, so a second birthday prompt starts from
     * the fields the first one left.
     */
    private Calendar cal_birth_dt = null;

    /**
     * Null unless the last echealth lookup parsed. onEpayBtnClick reads it to gate the echealth
     * pay and store buttons.
     */
    private EchealthAccInfo echealthAccInfo;
    /**
     * The primary card, taken from the network reply or from the local DAO. It is null after any
     * card-load failure, and the barcode button refuses to proceed while it is null.
     */
    private EpayCardInfo pkepayCardInfo;

    private final String OFFICAL_EINVOICE_URL = "https://www.einvoice.nat.gov.tw/index";

    /**
     * ERROR means the result is not known or the request failed. TRUE and FALSE come only from a
     * definite server answer.
     */
    enum RESULT {
        ERROR, TRUE, FALSE
    }

    /**
     * One timestamp is shared by both card views and onEpayBtnClick, so any tap blocks every other
     * tap for the whole interval. For example, a tap at 5000 ms of elapsedRealtime after one at
     * 4500 ms gives 500, which is under 1000, so it is ignored.
     */
    private double lastClickTime = 0;
    /**
     * The interval is in milliseconds, matching SystemClock.elapsedRealtime.
     */
    private static final double DEFAULT_MIN_CLICKTIME = 1000;
    /**
     * Handler message codes. HAS_EPAY starts the card load, DONE_PK_CARD starts the echealth load,
     * GET_PK_CARD_FROM_NET forces a network card load, and NO_EPAY shows the activation prompt.
     */
    private static final int MSG_HAS_EPAY = 1;
    private static final int MSG_NO_EPAY = 0;
    private static final int MSG_DONE_PK_CARD = 2;
    private static final int MSG_GET_PK_CARD_FROM_NET = 3;
    /**
     * Empty when no member is logged in. checkIsSetEPayPwd refreshes it on each resume, and the
     * loaders treat an empty value as a reason to go to login.
     */
    private String mymberno = "";
    /**
     * Filled as decimal strings by checkEchealthAcc and passed as intent extras to the password
     * screen. Both stay empty until the first echealth lookup succeeds.
     */
    private String amount_str = "", bonus_str = "";
    private String accountId = "";
    /**
     * The activation status from the last activation check. Only "Y", compared ignoring case,
     * unlocks the e-payment buttons, and any other value makes those buttons show epay_status_msg
     * instead.
     */
    private String epay_status = "";
    private String epay_status_msg = "";

    /**
     * Fallback birthday used when the stored one is missing or unparsable. Calendar months start
     * at 0, so this is year 2000, January, day 1.
     */
    private static final int DEFAULT_BIRTH_YEAR = 2000;
    private static final int DEFAULT_BIRTH_MONTH = 0;
    private static final int DEFAULT_BIRTH_DAYOFMONTH = 1;

    /**
     * Shows the consent dialog only when the need_epayrule preference is exactly "true" and
     * isagree_epayrule is still empty. Agreeing stores the flag, and refusing closes this screen.
     */
    private void showNotify() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String need_epayrule = shared.getString("need_epayrule", "");
        String isagree_epayrule = shared.getString("isagree_epayrule", "");
        if (need_epayrule.equals("true")) {
            if (isagree_epayrule.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_check_privacy_epay, null);
                Button btn_confirm = view.findViewById(R.id.btn_confirm);
                Button btn_cancel = view.findViewById(R.id.btn_cancel);
                btn_confirm.setEnabled(true);
                btn_cancel.setText("不同意");
                btn_confirm.setText("同意");
                builder.setView(view);
                // Because the dialog is cancelable, Back closes it without either button. The flag
                // then stays empty, and the dialog comes back the next time showNotify runs.
                builder.setTitle("電子支付條款更新，同意後才可以繼續使用電子支付").setCancelable(true);

                // The dialog is built before the button listeners are attached so both listeners
                // can capture it and dismiss it.
                AlertDialog dialog = builder.create();

                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        Toast.makeText(activity, "已同意條款變更", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Only emptiness is tested at the check above, so any stored value, not
                        // just "true", stops the dialog from appearing again.
                        editor.putString("isagree_epayrule", "true").apply();
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Refusing the terms closes the whole e-payment screen.
                        activity.finish();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Opens the terms screen in EPAY mode. It is reached from the "not activated" prompt in the
     * handler.
     */
    private void switchToActivateEpay() {
        Intent intent = new Intent();
        intent.setClass(activity, CopyRightActivity.class);
        intent.putExtra("CopyrightConstant", CopyrightConstant.EPAY);
        startActivity(intent);
    }

    /**
     * The body is empty, so any recreate() call on this activity does nothing, and the current
     * instance keeps its views and fields.
     */
    @Override
    public void recreate() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);

        // Any exception during setup is logged, shown as a load-error toast, and ends the
        // activity.
        try {
            setContentView(R.layout.activity_epay);
            context = getApplicationContext();
            session = new SessionManager(context);
            activity = this;
            ecmemberDao = new EcmemberDao(context);
            // initObjView runs before initSelfActionBar. Each method overwrites the bitmap field,
            // so after onCreate the field holds the back-arrow bitmap.
            initObjView();

            initSelfActionBar();

            // When no member number is found, the login screen opens but this activity is not
            // finished. onResume still runs, and checkIsSetEPayPwd repeats the login check.
            mymberno = checkIsLogin();
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Installs the toolbar as the action bar with an up button. The up button's icon is the
     * back-arrow resource, decoded at a size from Utility.getSuitableIconLength for both width and
     * height.
     */
    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            int length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.ic_back_arrow, length, length);

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    /**
     * For the home button, pops the framework fragment back stack when it has entries and
     * otherwise performs a normal back press. The call then falls through to super for every item.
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
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view, sets the placeholder state (card type and name hidden, card number shown),
     * decodes the button icons, wires the two card-view clicks and loads the optional bottom
     * image.
     */
    private void initObjView() throws NullPointerException {
        cardview_epay = findViewById(R.id.cardview_epay);
        cardview_echealth = findViewById(R.id.cardview_echealth);

        txt_epay_cardno = findViewById(R.id.txt_epay_cardno);
        txt_epay_name = findViewById(R.id.txt_epay_name);

        img_epay_cardtype = findViewById(R.id.img_epay_cardtype);
        img_epay_cardtype.setVisibility(View.INVISIBLE);

        txt_epay_cardno.setVisibility(View.VISIBLE);
        txt_epay_name.setVisibility(View.INVISIBLE);
        
        img_btn_epaybarcode = findViewById(R.id.img_btn_epaybarcode);
        img_btn_traderec = findViewById(R.id.img_btn_traderec);
        img_btn_epay_mgn_card = findViewById(R.id.img_btn_epay_mgn_card);
        img_btn_setting = findViewById(R.id.img_btn_setting);

        rrlayout_cardview_epay = findViewById(R.id.rrlayout_cardview_epay);
        img_cardview_epay = findViewById(R.id.img_cardview_epay);

        img_btn_echealth_pay = findViewById(R.id.img_btn_echealth_pay);
        img_btn_echealth_store = findViewById(R.id.img_btn_echealth_store);

        llayout_cash = findViewById(R.id.llayout_cash);
        llayout_bonus = findViewById(R.id.llayout_bonus);
        txt_echealth_cash = findViewById(R.id.txt_echealth_cash);
        txt_echealth_bonus = findViewById(R.id.txt_echealth_bonus);
        txt_echealth_mberno = findViewById(R.id.txt_echealth_mberno);
        txt_echealth_notify_2 = findViewById(R.id.txt_echealth_notify_2);
        img_bottom = findViewById(R.id.img_bottom);

        // Each decode reassigns the bitmap field. The ImageButtons keep their own references, so
        // only the field's last value is what onDestroy later sees.
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_epay_barcode,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_epaybarcode.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_invoice,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_traderec.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_epay_cardlist,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_epay_mgn_card.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_setting,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_setting.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_echealth_pay,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_echealth_pay.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getResources(), R.drawable.ic_m_echealth_store,
                (int) getResources().getDimension(R.dimen.main_btn_width),
                (int) getResources().getDimension(R.dimen.main_btn_height)
        );
        img_btn_echealth_store.setImageBitmap(bitmap);

        // Tapping the echealth card is a no-op unless the last lookup returned 404 (TRUE). In that
        // case it opens the echealth terms screen to open an account.
        cardview_echealth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 進行防暴連點
                if( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                if (isNeedOpenEchealthAcc == RESULT.TRUE) {
                    switchToOpenEchealthAcc();
                }
            }
        });
        cardview_echealth.setVisibility(View.VISIBLE);
        llayout_bonus.setVisibility(View.INVISIBLE);
        llayout_cash.setVisibility(View.INVISIBLE);

        // Tapping the e-payment card does something only when isNeedBindCard is TRUE. A logged-in
        // member then gets a bind URL from the server, and anyone else is sent to login.
        cardview_epay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 進行防暴連點
                if( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                if (isNeedBindCard==RESULT.TRUE) {
                    if (!mymberno.isEmpty()) {
                        final String memberNo = mymberno;
                        String mobile = "";
                        Ecmember ecmember = ecmemberDao.getAllEcmember();
                        if (ecmember != null) {
                            mobile = ecmemberDao.getAllEcmember().getMobile();
                        }
                        // The spinner is not cancelable, so it stays up until one of the
                        // getBindUrl callbacks dismisses it.
                        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("載入綁定網頁中, 請稍候");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);
                        pDialog.show();
                        // The result's string form is used as the URL for WebActivity, and the
                        // epaybindcard extra marks the page as card binding.
                        new EpayManager(activity).getBindUrl(memberNo, new VolleyCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                String url = result.toString();
                                pDialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(activity, WebActivity.class);
                                intent.putExtra("webUrl", url);
                                intent.putExtra("epaybindcard", true);
                                startActivity(intent);
                            }

                            @Override
                            public void onFailure(String error) {
                                pDialog.dismiss();
                                Log.e(TAG, " ON FAILURE: " + error);
                                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            }

                            // A 404 is handled the same way as any other failure here.
                            @Override
                            public void on404Failure(String error) {
                                onFailure(error);
                            }

                        });

                    } else {
                        switchToMemberLogin();
                    }
                }
            }
        });

        // The bottom image is shown only when the epay_bg_url preference holds a non-empty URL.
        // Otherwise it is hidden but still takes its space.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String epay_bg_url = shared.getString("epay_bg_url", "");
        if (epay_bg_url != null) {
            if (!epay_bg_url.isEmpty()) {
                img_bottom.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(epay_bg_url)
                        .dontTransform()
                        .into(img_bottom);
            } else {
                img_bottom.setVisibility(View.INVISIBLE);
            }
        } else {
            img_bottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the terms screen in ECHEALTH mode. It is reached from a tap on the echealth card after
     * a 404 lookup.
     */
    private void switchToOpenEchealthAcc() {
        Intent intent = new Intent();
        intent.setClass(this, CopyRightActivity.class);
        intent.putExtra("CopyrightConstant", CopyrightConstant.ECHEALTH);
        startActivity(intent);
    }
    
    /**
     * Opens EchealthActivity with the amount and account id only when an account is known to exist
     * (FALSE). TRUE shows the activation hint, and ERROR does nothing.
     */
    private void switchToEchealth() {
        if (isNeedOpenEchealthAcc==RESULT.FALSE) {
            Intent intent = new Intent();
            intent.setClass(this, EchealthActivity.class);
            intent.putExtra("amount", amount_str);
            intent.putExtra("accountId", accountId);
            startActivity(intent);
        } else if (isNeedOpenEchealthAcc==RESULT.TRUE) {
            Toast.makeText(activity, getResources().getString(R.string.txt_echealth_activiate_notify), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offered after a 401 or 403 activation reply. Confirming runs the birthday check, which leads
     * to phone change. Declining closes this screen.
     */
    private void doRebind() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("重新綁定電子支付");
        builder.setMessage("此電子支付帳號已經綁定另一支手機, 請問是否要進行換機流程?");
        builder.setCancelable(false);
        builder.setPositiveButton("重新綁定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                checkBirth();
            }
        });
        builder.setNegativeButton("不用了, 謝謝", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                activity.finish();
            }
        });
        AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons only when it is shown, so the positive button is
        // recolored in an OnShowListener instead of right after create().
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
            }
        });
        dialog.show();
    }

    /**
     * Checks the member with the server before a phone change. Success goes to verification, a 404
     * asks for the birthday, and other failures show the error.
     */
    private void checkBirth() {
        // This local DAO and the member number below shadow the fields of the same names. The
        // number comes from the stored member row, not from the mymberno field.
        EcmemberDao ecmemberDao = new EcmemberDao(context);
        final Ecmember ecmember = ecmemberDao.getAllEcmember();
        if (ecmember != null) {
            // The previous spinner is dismissed first so that replacing the shared field does not
            // leave an orphaned dialog on screen.
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("檢查會員資訊中, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            String mymberno = ecmember.getMberno();

            MemberManager memberManager = new MemberManager();
            memberManager.checkMberForEpay(mymberno, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    switchToChangePhone();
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
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    needUpdateBirth(ecmember);
                }
            });
        } else {
            Toast.makeText(activity, "請重新登入會員", Toast.LENGTH_LONG).show();
        }
    }

    /*
        生日尚未設定
     */
    private void needUpdateBirth(final Ecmember ecmember) {
        // Seeds a date picker from the stored birthday and, after the user picks a date, sends it
        // to the server. Missing fields fall back to the defaults one by one.
        if (cal_birth_dt == null) {
            cal_birth_dt = Calendar.getInstance(java.util.Locale.TAIWAN);
        }
        String year, month, day;
        // Fields are set in order: year, month, day. For example, year "1985", month "" and day
        // "x" set 1985, then January, then throw on the day, and the catch resets all three to the
        // defaults.
        try {
            year = ecmember.getYear();
            if ((year == null) || (year.isEmpty())) {
                cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            } else {
                int iyear = Integer.parseInt(year);
                cal_birth_dt.set(Calendar.YEAR, iyear);
            }

            month = ecmember.getMonth();
            if ((month == null) || (month.isEmpty())) {
                cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            } else {
                // Stored months run from 1 to 12 while Calendar months run from 0 to 11, so "03"
                // becomes 2, which is March.
                int imonth = Integer.parseInt(month) - 1;
                cal_birth_dt.set(Calendar.MONTH, imonth);
            }

            day = ecmember.getDay();
            if ((day == null) || (day.isEmpty())) {
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
            } else {
                int iday = Integer.parseInt(day);
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, iday);
            }
        } catch (NumberFormatException ex) {
            if (ex.getMessage() == null) {
                Log.e(TAG, "ERROR, ex.getMessage(): NULL ");
            } else {
                Log.e(TAG, ex.getMessage());
            }
            cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
        }

        // The picker opens on the seeded date. Calendar is lenient by default, so a stored day
        // that does not exist in its month rolls into the next month when these get() calls run.
        datePickerDialog = new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle,
                new DatePickerDialog.OnDateSetListener() {
                    // Picker months are 0-based like Calendar, so they are stored straight into
                    // the calendar and shifted back by one only when formatted.
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        cal_birth_dt.set(Calendar.YEAR, year);
                        cal_birth_dt.set(Calendar.MONTH, monthOfYear);
                        cal_birth_dt.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The date is stored as zero-padded strings, for example year 2000, month
                        // 0 and day 5 become "2000", "01" and "05", the same 1-based form the
                        // parsing above reads.
                        ecmember.setYear(String.format(Locale.TAIWAN, "%04d", cal_birth_dt.get(Calendar.YEAR)));
                        ecmember.setMonth(String.format(Locale.TAIWAN, "%02d", cal_birth_dt.get(Calendar.MONTH) + 1));
                        ecmember.setDay(String.format(Locale.TAIWAN, "%02d", cal_birth_dt.get(Calendar.DAY_OF_MONTH)));

                        datePickerDialog.dismiss();
                        // The member object is updated in memory first. The local database changes
                        // only after the server accepts the date, in updateMberBirthInfo.
                        updateMberBirthInfo(ecmember.getMberno(), ecmember.getYear(), ecmember.getMonth(), ecmember.getDay());
                    }
                }, cal_birth_dt.get(Calendar.YEAR), cal_birth_dt.get(Calendar.MONTH), cal_birth_dt.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
        // The toast is raised after the picker opens, so it explains the prompt while the picker
        // is on screen.
        Toast.makeText(activity, "會員生日尚未設定, 請設定生日以完成電子支付開通", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens member verification with verify_type "C". It is reached after the member check
     * succeeds or after the birthday update succeeds.
     */
    private void switchToChangePhone() {
        Intent intent = new Intent();
        intent.putExtra("verify_type", "C");
        intent.setClass(activity, VerifyMberActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the new birthday to the server and, on success, writes it to the local member row and
     * continues to phone change. On failure it shows the error and stays here.
     */
    private void updateMberBirthInfo(final String mberno, final String year, final String month, final String day) {
        final EcmemberDao ecmemberDao = new EcmemberDao(context);

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        MemberManager memberManager = new MemberManager();
        pDialog.setMessage("更新會員生日中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        memberManager.memberUpdateBirth(mberno, year, month, day, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                // The local row is updated only after the server succeeds, and the current time is
                // recorded with it.
                java.util.Date now = new java.util.Date();
                ecmemberDao.updateOnlyBirth(mberno, year, month, day, now);

                switchToChangePhone();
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
                onFailure(error);
            }
        });
    }
    
    /**
     * Before going to login, clears the locally stored cards and the last-sync preference so that
     * a different member does not see the previous cards. This activity itself stays on the stack.
     */
    private void switchToMemberLogin() {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
        epaycardinfoDao.deleteAll();
        shared.edit().remove("LAST_SYNC_EPAY_INFO").apply();

        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // SINGLE_TOP reuses LoginActivity if it is already at the top instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void switchToCardList() {
        Intent intent = new Intent();
        intent.setClass(this, EpayCardListsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the password screen for one of three payment sources. Only EPAY sends the card token,
     * and both echealth modes send the amount and bonus strings.
     */
    private void switchToEpayPwd(int mode) {
        Intent intent = new Intent();
        intent.setClass(this, EpayPwdActivity.class);
        intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.PASSWORD);
        if (mode==BarcodeSrcConstant.EPAY) {
            // EPAY mode needs a non-null pkepayCardInfo. onEpayBtnClick only calls this after
            // checking that. A null token is sent as an empty string.
            intent.putExtra("token", pkepayCardInfo.getToken() == null ? "" : pkepayCardInfo.getToken());
        } else if (mode==BarcodeSrcConstant.ECHEALTH_STORE) {
            intent.putExtra("amount", amount_str);
            intent.putExtra("bonus", bonus_str);
        } else if (mode==BarcodeSrcConstant.ECHEALTH_PAY) {
            intent.putExtra("amount", amount_str);
            intent.putExtra("bonus", bonus_str);
        }
        intent.putExtra("BarcodeSrcConstant", mode);
        startActivity(intent);
    }

    /**
     * Returns the stored member number, or "" when the session is not logged in. A missing member
     * row makes getMberno throw, and the catch turns that into "".
     */
    private String checkIsLogin() {
        String mymberno = "";
        if (session.isLoggedIn()) {
            try {
                Ecmember ecmember = ecmemberDao.getAllEcmember();
                mymberno = ecmember.getMberno();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
        return mymberno;
    }

    /**
     * Despite its name, this checks whether the e-payment service is activated. It is the first
     * step of the load chain and runs on every onResume.
     */
    private void checkIsSetEPayPwd() {
        // Refreshes the field so that the later card and echealth loads use the current login.
        this.mymberno = checkIsLogin();
        final String mymberno = this.mymberno;
        if (!mymberno.isEmpty()) {
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("檢查是否有啟用電子支付服務, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            // The reply is split by outcome. Success and 404 post handler messages, 401 and 403
            // start the rebind flow, 406 closes the screen, and the remaining failures only show a
            // message.
            new EpayManager(activity).checkIsActivated(mymberno,
                    new EpayVerifyVolleyCallback() {
                        @Override
                        public void onSuccess(Map<String, String> result) {
                            pDialog.dismiss();
                            // The mail-notify preference is true only when mail_notify equals "Y",
                            // ignoring case. A missing key stores false.
                            boolean isSignMailNotifyAgree = result.get("mail_notify") != null && Objects.requireNonNull(result.get("mail_notify")).equalsIgnoreCase("Y");
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("PREF_MAIL_NOFITY", isSignMailNotifyAgree).apply();

                            // The status is saved before the handoff so the buttons can check it.
                            // A missing status becomes "", which keeps the buttons locked.
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            Log.d(TAG, "SUCCESS EPAY");
                            // Posting through the handler defers the card load until this callback
                            // has returned.
                            Message msg = new Message();
                            msg.what = MSG_HAS_EPAY;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(String error) {
                            pDialog.dismiss();
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onOtherFailure(Map<String, String> result) {
                            pDialog.dismiss();
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            String description = result.get("description") == null ? "" : Objects.requireNonNull(result.get("description"));
                            txt_epay_cardno.setVisibility(View.VISIBLE);
                            txt_epay_cardno.setText(epay_status_msg);
                            Log.e(TAG, " ON FAILURE: " + description);
                            Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(Map<String, String> result) {
                            pDialog.dismiss();
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            txt_epay_cardno.setVisibility(View.VISIBLE);
                            txt_epay_cardno.setText(epay_status_msg);
                            Message msg = new Message();
                            msg.what = MSG_NO_EPAY;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void on403Failure(Map<String, String> result) {
                            pDialog.dismiss();
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            String description = result.get("description") == null ? "" : Objects.requireNonNull(result.get("description"));
                            Log.e(TAG, " xxxx ON 403 FAILURE: " + description);
                            doRebind();
                        }

                        @Override
                        public void on406Failure(Map<String, String> result) {
                            pDialog.dismiss();
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            String description = result.get("description") == null ? "" : Objects.requireNonNull(result.get("description"));
                            txt_epay_cardno.setVisibility(View.VISIBLE);
                            txt_epay_cardno.setText(epay_status_msg);
                            Log.e(TAG, " ON 406 FAILURE: " + result);
                            Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
                            finish();

                        }

                        @Override
                        public void on405Failure(Map<String, String> result) {
                            pDialog.dismiss();
                            epay_status = result.get("status") == null ? "" : Objects.requireNonNull(result.get("status"));
                            epay_status_msg = result.get("status_msg") == null ? "" : Objects.requireNonNull(result.get("status_msg"));
                            String description = result.get("description") == null ? "" : Objects.requireNonNull(result.get("description"));
                            txt_epay_cardno.setVisibility(View.VISIBLE);
                            txt_epay_cardno.setText(epay_status_msg);
                            Log.e(TAG, " ON 405 FAILURE: " + result);
                            Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on401Failure(Map<String, String> result) {
                            on403Failure(result);
                        }
                    });

        } else {
            switchToMemberLogin();
        }
    }

    /**
     * Loads the echealth account after the card step. The spinner is shown before the login check
     * because switchToMemberLogin dismisses it on the empty-number path.
     */
    private void checkEchealthAcc() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("取得健康金資訊中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        if (!mymberno.isEmpty()) {
            final String mymberno = this.mymberno;
            // Success parses and shows the account, a 404 marks it as needing to be opened, and
            // any other failure marks it as an error.
            new EchealthManager(activity).getAccStatus(mymberno, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    try {
                        // A reply that is not a JSON object throws JSONException and is handled by
                        // the error branch below.
                        JSONObject object = new JSONObject(result.toString());
                        // The flag is set to FALSE before parsing. If parsing then fails, the
                        // catch sets it back to ERROR.
                        isNeedOpenEchealthAcc = RESULT.FALSE;
                        Log.d(TAG, "SUCCESS ECHEALTH ACC");
                        echealthAccInfo = parseFromJSONForEchealthAcc(object);
                        if (echealthAccInfo == null) {
                            throw new JSONException("echealth acc parse error");
                        }
                        String accountId = echealthAccInfo.getAccountId();
                        // Only status "Y", ignoring case, shows the balance. A missing status
                        // parses as "" and takes the else branch, which shows the reserve text.
                        if (echealthAccInfo.getStatus().equalsIgnoreCase("Y")) {
                            String memberNo = "會員：" + accountId;

                            llayout_bonus.setVisibility(View.INVISIBLE);
                            // The bonus row's layout params are changed in place to height 0,
                            // while the bonus text is still set below.
                            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) llayout_bonus.getLayoutParams();
                            params.height = 0;
                            llayout_cash.setVisibility(View.VISIBLE);
                            txt_echealth_notify_2.setVisibility(View.INVISIBLE);
                            txt_echealth_mberno.setText(memberNo);

                            DecimalFormatSymbols symbols= new DecimalFormatSymbols();
                            symbols.setGroupingSeparator(',');
                            symbols.setDecimalSeparator('.');
                            // Formats whole numbers with comma grouping, for example 12345 becomes
                            // "$ 12,345".
                            DecimalFormat myformatter = new DecimalFormat("$ #,###", symbols);
                            txt_echealth_cash.setText(myformatter.format(echealthAccInfo.getAmount()));

                            String bonus = Integer.toString(echealthAccInfo.getBonus());
                            txt_echealth_bonus.setText(bonus);
                        } else {
                            String memberNo = "會員：" + accountId;
                            llayout_bonus.setVisibility(View.INVISIBLE);
                            llayout_cash.setVisibility(View.INVISIBLE);
                            txt_echealth_notify_2.setVisibility(View.VISIBLE);
                            txt_echealth_mberno.setText(memberNo);
                            txt_echealth_notify_2.setText(echealthAccInfo.getReserve());

                            txt_echealth_cash.setText("");
                            txt_echealth_bonus.setText("");
                        }
                        // Stored for the password and echealth screens. Both values are set for
                        // active and non-active accounts alike.
                        try {
                            amount_str = Integer.toString(echealthAccInfo.getAmount());
                        } catch (Exception ex) {
                            amount_str = "";
                        }
                        try {
                            bonus_str = Integer.toString(echealthAccInfo.getBonus());
                        } catch (Exception ex) {
                            bonus_str = "";
                        }
                        // The qualified field is needed because a local variable with the same
                        // name shadows accountId inside this callback.
                        EpayActivity.this.accountId = accountId;
                    } catch (JSONException ex) {
                        echealthAccInfo = null;
                        isNeedOpenEchealthAcc = RESULT.ERROR;

                        llayout_bonus.setVisibility(View.INVISIBLE);
                        llayout_cash.setVisibility(View.INVISIBLE);
                        txt_echealth_notify_2.setText(getResources().getString(R.string.label_echealth_error));
                        txt_echealth_notify_2.setVisibility(View.VISIBLE);

                        Log.e(TAG, " 2 ON FAILURE: " + result);
                        Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    }
                    // The terms dialog is checked after every successful reply, parsed or not, but
                    // not after a failure.
                    showNotify();
                }

                @Override
                public void onFailure(String error) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    echealthAccInfo = null;
                    isNeedOpenEchealthAcc = RESULT.ERROR;
                    llayout_bonus.setVisibility(View.INVISIBLE);
                    llayout_cash.setVisibility(View.INVISIBLE);
                    txt_echealth_notify_2.setText(getResources().getString(R.string.label_echealth_error));
                    txt_echealth_notify_2.setVisibility(View.VISIBLE);

                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String error) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    echealthAccInfo = null;
                    isNeedOpenEchealthAcc = RESULT.TRUE;
                    llayout_bonus.setVisibility(View.INVISIBLE);
                    llayout_cash.setVisibility(View.INVISIBLE);
                    txt_echealth_notify_2.setText(getResources().getString(R.string.txt_echealth_activiate_notify));
                    txt_echealth_notify_2.setVisibility(View.VISIBLE);
                }
            });
        } else {
            switchToMemberLogin();
        }
    }

    /**
     * Copies the known keys into an EchealthAccInfo. A missing key becomes "" or 0, and the result
     * is null when the input is null or any read throws.
     */
    private EchealthAccInfo parseFromJSONForEchealthAcc(JSONObject jsonObject) {
        EchealthAccInfo echealthAccInfo;

        if (jsonObject != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

                echealthAccInfo = new EchealthAccInfo();

                String accountId = jsonObject.has("AccountId") ? jsonObject.getString("AccountId") : "";
                echealthAccInfo.setAccountId(accountId);

                String accountType = jsonObject.has("AccountType") ? jsonObject.getString("AccountType") : "";
                echealthAccInfo.setAccountType(accountType);

                // getInt throws when the value is neither a number nor a numeric string. The catch
                // then returns null, and the caller shows its error state.
                int amount = jsonObject.has("Amount") ? jsonObject.getInt("Amount") : 0;
                echealthAccInfo.setAmount(amount);

                int bonus = jsonObject.has("Bonus") ? jsonObject.getInt("Bonus") : 0;
                echealthAccInfo.setBonus(bonus);

                int dayUpper = jsonObject.has("DayUpper") ? jsonObject.getInt("DayUpper") : 0;
                echealthAccInfo.setDayUpper(dayUpper);

                int eachUpper = jsonObject.has("EachUpper") ? jsonObject.getInt("EachUpper") : 0;
                echealthAccInfo.setEachUpper(eachUpper);

                String guaranteeNo = jsonObject.has("GuaranteeNo") ? jsonObject.getString("GuaranteeNo") : "";
                echealthAccInfo.setGuaranteeNo(guaranteeNo);

                int monthUpper = jsonObject.has("MonthUpper") ? jsonObject.getInt("MonthUpper") : 0;
                echealthAccInfo.setMonthUpper(monthUpper);

                String merchantId = jsonObject.has("MerchantId") ? jsonObject.getString("MerchantId") : "";
                echealthAccInfo.setMerchantId(merchantId);

                String name = jsonObject.has("Name") ? jsonObject.getString("Name") : "";
                echealthAccInfo.setName(name);

                String status = jsonObject.has("Status") ? jsonObject.getString("Status") : "";
                echealthAccInfo.setStatus(status);

                // This key is read in lower case, while the other keys start with a capital
                // letter.
                String reserve = jsonObject.has("reserve") ? jsonObject.getString("reserve") : "";
                echealthAccInfo.setReserve(reserve);

                return echealthAccInfo;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Shows the primary card from the local DAO when one is stored and then moves on to the
     * echealth step. Without a stored card it asks the handler for a network load.
     */
    private void getPrimaryCardInfo_local() {
        EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
        EpayCardInfo epayCardInfo = epaycardinfoDao.getPriEpayCardinfo();
        if (epayCardInfo != null) {
            pkepayCardInfo = epayCardInfo;
            img_epay_cardtype.setVisibility(View.VISIBLE);
            txt_epay_name.setVisibility(View.VISIBLE);
            txt_epay_cardno.setVisibility(View.VISIBLE);

            // Only a 16-character number is masked, for example "1234567812345678" becomes "****
            // **** **** 5678". Any other length shows a toast and leaves the previous text.
            if (epayCardInfo.getCardno().length() != 16) {
                // 防呆
                Toast.makeText(activity, "卡號長度非16位數字", Toast.LENGTH_LONG).show();
            } else {
                String cardno = "**** **** **** " + epayCardInfo.getCardno().substring(12, 16);
                txt_epay_cardno.setText(cardno);
            }

            // A card whose status is not "Y" shows its reserve text on the plain card background
            // instead of the card name.
            if (!pkepayCardInfo.getStatus().equalsIgnoreCase("Y")) {
                txt_epay_name.setText(pkepayCardInfo.getReserve());
                rrlayout_cardview_epay.setBackgroundColor(getResources().getColor(R.color.tintin_blue_29));
                img_epay_cardtype.setVisibility(View.VISIBLE);
                txt_epay_name.setVisibility(View.VISIBLE);
                img_cardview_epay.setVisibility(View.INVISIBLE);
            } else {
                // A card with an empty cobranded code is drawn as plain text on a colored
                // background. Any other code loads that code's card image over the view.
                if (pkepayCardInfo.getCobranded().isEmpty()) {
                    txt_epay_name.setText(pkepayCardInfo.getCardname());
                    rrlayout_cardview_epay.setBackgroundColor(getResources().getColor(R.color.tintin_blue_29));
                    img_epay_cardtype.setVisibility(View.VISIBLE);
                    txt_epay_name.setVisibility(View.VISIBLE);
                    img_cardview_epay.setVisibility(View.GONE);
                } else {
                    String cobrandedName = "(聯名卡)" + pkepayCardInfo.getCardname();
                    txt_epay_name.setText(cobrandedName);
                    img_epay_cardtype.setVisibility(View.INVISIBLE);
                    txt_epay_name.setVisibility(View.INVISIBLE);

                    String urlcard_img = "https://www.shop.example/Template/epaycard/card_" + pkepayCardInfo.getCobranded() + ".png";

                    // The Glide signature changes when the clock hour changes, so a cached card
                    // image is reused within one hour and fetched again in the next.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
                    String yyyyMMddHH = sdf.format(new Date());

                    Glide.with(activity)
                            .load(urlcard_img)
                            .signature(new ObjectKey(yyyyMMddHH))
                            .dontTransform()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(img_cardview_epay);
                    img_cardview_epay.setVisibility(View.VISIBLE);
                }
            }

            // Maps type codes "1" to "5" to brand icons. Each matched case makes the icon visible,
            // including for co-branded cards that were hidden above. Any other code hides it.
            if (!(epayCardInfo.getCardtype() == null)) {
                switch (epayCardInfo.getCardtype()) {
                    case "1":
                        // VISA
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_visa);
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        // MASTERCARD
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_mastercard);
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        break;
                    case "3":
                        // JCB
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_jcb);
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        break;
                    case "4":
                        // AMEX
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_amex);
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        break;
                    case "5":
                        // CHINA UNION CARD
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_unionpay);
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        break;
                    default:
                        img_epay_cardtype.setVisibility(View.INVISIBLE);
                }
            } else {
                img_epay_cardtype.setVisibility(View.INVISIBLE);
            }
            // With a local card the flow skips the network and goes straight to the echealth step.
            Message msg = new Message();
            msg.what = MSG_DONE_PK_CARD;
            handler.sendMessage(msg);
        } else {
            // 載入主要卡片資訊
            Message msg = new Message();
            msg.what = MSG_GET_PK_CARD_FROM_NET;
            handler.sendMessage(msg);
        }
    }

    /**
     * Fetches the primary card from the server, shows it, and caches it. Every outcome posts
     * DONE_PK_CARD, so the echealth step always follows.
     */
    private void getPrimaryCardInfo() {

        // The shared dialog field is replaced without dismissing it first. The handler dismisses
        // the previous spinner before it calls this method.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("初始化丁丁PAY主要綁定卡片資訊中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        if (!mymberno.isEmpty()) {
            final String mymberno = this.mymberno;
            new EpayManager(activity).getPKCardInfo(mymberno, new EpaySyncDataVolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    String description;
                    try {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        // Any reply sets FALSE first, so a tap on the card does not open binding.
                        // If processing then throws, the catch sets ERROR.
                        isNeedBindCard = RESULT.FALSE;
                        img_epay_cardtype.setVisibility(View.VISIBLE);
                        txt_epay_name.setVisibility(View.VISIBLE);
                        txt_epay_cardno.setVisibility(View.VISIBLE);
                        // A reply that is not valid JSON only gets a toast. The views stay in the
                        // visible state set just above.
                        if (Utility.isJSONValid(result.toString())) {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            pkepayCardInfo = new EpayCardInfo();
                            // A date string that does not match this pattern throws
                            // ParseException, which the outer catch turns into the error state
                            // with the cache cleared.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                            pkepayCardInfo.setMberno(jsonObject.has("mberno") ? jsonObject.getString("mberno") : "");
                            pkepayCardInfo.setToken(jsonObject.has("token") ? jsonObject.getString("token") : "");
                            pkepayCardInfo.setOrderno(jsonObject.has("orderno") ? jsonObject.getString("orderno") : "");
                            pkepayCardInfo.setStatus(jsonObject.has("status") ? jsonObject.getString("status") : "");
                            pkepayCardInfo.setCardno(jsonObject.has("cardno") ? jsonObject.getString("cardno") : "");
                            pkepayCardInfo.setCardname(jsonObject.has("cardname") ? jsonObject.getString("cardname") : "");
                            pkepayCardInfo.setIsdefault(jsonObject.has("isdefault") ? jsonObject.getString("isdefault") : "");
                            pkepayCardInfo.setUpdatedt(jsonObject.has("updatedt") ? sdf.parse(jsonObject.getString("updatedt")) : null);
                            pkepayCardInfo.setCreatedt(jsonObject.has("createdt") ? sdf.parse(jsonObject.getString("createdt")) : null);
                            pkepayCardInfo.setReserve(jsonObject.has("reserve") ? jsonObject.getString("reserve") : "");
                            pkepayCardInfo.setCardtype(jsonObject.has("cardtype") ? jsonObject.getString("cardtype") : "");
                            pkepayCardInfo.setBankno(jsonObject.has("bankno") ? jsonObject.getString("bankno") : "");
                            pkepayCardInfo.setCobranded(jsonObject.has("cobranded") ? jsonObject.getString("cobranded") : "");

                            String cardno = pkepayCardInfo.getCardno();
                            // The masking works the same way as in the local load: only 16
                            // characters are masked to the last four digits.
                            if (cardno.length() != 16) {
                                Toast.makeText(activity, "卡號長度非16位數字", Toast.LENGTH_LONG).show();
                            } else {
                                cardno = "**** **** **** " + cardno.substring(12, 16);
                                txt_epay_cardno.setText(cardno);
                            }
                            if (!pkepayCardInfo.getStatus().equalsIgnoreCase("Y")) {
                                txt_epay_name.setText(pkepayCardInfo.getReserve());
                                rrlayout_cardview_epay.setBackgroundColor(getResources().getColor(R.color.tintin_blue_29));
                                img_epay_cardtype.setVisibility(View.VISIBLE);
                                txt_epay_name.setVisibility(View.VISIBLE);
                            } else {
                                if (pkepayCardInfo.getCobranded().isEmpty()) {
                                    txt_epay_name.setText(pkepayCardInfo.getCardname());
                                    rrlayout_cardview_epay.setBackgroundColor(getResources().getColor(R.color.tintin_blue_29));
                                    img_epay_cardtype.setVisibility(View.VISIBLE);
                                    txt_epay_name.setVisibility(View.VISIBLE);
                                    img_cardview_epay.setVisibility(View.GONE);
                                } else {
                                    String cobrandedName = "(聯名卡)" + pkepayCardInfo.getCardname();
                                    txt_epay_name.setText(cobrandedName);

                                    // Uses the same hourly cache signature as the local load.
                                    String urlcard_img = "https://www.shop.example/Template/epaycard/card_" + pkepayCardInfo.getCobranded() + ".png";
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
                                    String yyyyMMddHH = sdf2.format(new Date());

                                    Glide.with(activity)
                                            .load(urlcard_img)
                                            .signature(new ObjectKey(yyyyMMddHH))
                                            .dontTransform()
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(img_cardview_epay);

                                    img_epay_cardtype.setVisibility(View.INVISIBLE);
                                    txt_epay_name.setVisibility(View.INVISIBLE);
                                    img_cardview_epay.setVisibility(View.VISIBLE);
                                }
                            }
                            // Unlike the local load, these cases only set the image. The
                            // visibility chosen above stays, so a co-branded card keeps its icon
                            // hidden.
                            if (!(pkepayCardInfo.getCardtype() == null)) {
                                switch (pkepayCardInfo.getCardtype()) {
                                    case "1":
                                        // VISA
                                        img_epay_cardtype.setImageResource(R.drawable.ic_card_visa);
                                        break;
                                    case "2":
                                        // MASTERCARD
                                        img_epay_cardtype.setImageResource(R.drawable.ic_card_mastercard);
                                        break;
                                    case "3":
                                        // JCB
                                        img_epay_cardtype.setImageResource(R.drawable.ic_card_jcb);
                                        break;
                                    case "4":
                                        // AMEX
                                        img_epay_cardtype.setImageResource(R.drawable.ic_card_amex);
                                        break;
                                    case "5":
                                        // CHINA UNION CARD
                                        img_epay_cardtype.setImageResource(R.drawable.ic_card_unionpay);
                                        break;
                                    default:
                                        img_epay_cardtype.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                img_epay_cardtype.setVisibility(View.INVISIBLE);
                            }

                            // Stores the card as the local primary card when none exists.
                            // Otherwise only updateToken is called on the stored card.
                            if (!(pkepayCardInfo.getCardtype() == null)) {
                                EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                                if (epaycardinfoDao.getPriEpayCardinfo() == null) {
                                    // no primary card stored locally yet
                                    epaycardinfoDao.save(pkepayCardInfo);
                                } else {
                                    epaycardinfoDao.updateToken(pkepayCardInfo);
                                }

                                // The sync preference stores, in milliseconds, the value
                                // Utility.getEndOfDay returns for the current time.
                                java.util.Date endOfDay = Utility.getEndOfDay(new java.util.Date());
                                long mill = endOfDay.getTime();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putLong("LAST_SYNC_EPAY_INFO", mill).apply();
                            }
                        } else {
                            description = result != null ? result.toString() : "";
                            Log.e(TAG, " ON FAILURE: " + description);
                            Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                        }
                        // Posted for both parsed and non-JSON replies, so the echealth step runs
                        // either way.
                        Message msg = new Message();
                        msg.what = MSG_DONE_PK_CARD;
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        isNeedBindCard = RESULT.ERROR;
                        Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                        img_epay_cardtype.setVisibility(View.GONE);
                        txt_epay_name.setText("");
                        txt_epay_name.setVisibility(View.INVISIBLE);
                        txt_epay_cardno.setText(getResources().getString(R.string.label_epay_error));
                        txt_epay_cardno.setVisibility(View.VISIBLE);

                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                        epaycardinfoDao.deleteAll();
                        sharedPrefs.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                        Message msg = new Message();
                        msg.what = MSG_DONE_PK_CARD;
                        handler.sendMessage(msg);

                    }
                }

                @Override
                public void onFailure(String error) {
                    isNeedBindCard = RESULT.ERROR;
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    pkepayCardInfo = null;
                    Log.e(TAG, " ON FAILURE: " + error);
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

                    img_epay_cardtype.setVisibility(View.GONE);
                    txt_epay_name.setText("");
                    txt_epay_name.setVisibility(View.INVISIBLE);
                    txt_epay_cardno.setText(getResources().getString(R.string.label_epay_error));
                    txt_epay_cardno.setVisibility(View.VISIBLE);

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                    epaycardinfoDao.deleteAll();
                    sharedPrefs.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                    Message msg = new Message();
                    msg.what = MSG_DONE_PK_CARD;
                    handler.sendMessage(msg);
                }

                @Override
                public void on404Failure(String error) {
                    isNeedBindCard = RESULT.TRUE;
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    pkepayCardInfo = null;
                    Log.e(TAG, " ON 404 FAILURE: " + error);
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

                    img_epay_cardtype.setVisibility(View.GONE);
                    txt_epay_name.setText(getResources().getString(R.string.label_epay_pleasebindcard_note));
                    txt_epay_name.setVisibility(View.VISIBLE);
                    txt_epay_cardno.setText(getResources().getString(R.string.label_epay_pleasebindcard));
                    txt_epay_cardno.setVisibility(View.VISIBLE);
                    img_cardview_epay.setVisibility(View.GONE);

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                    epaycardinfoDao.deleteAll();
                    sharedPrefs.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                    Message msg = new Message();
                    msg.what = MSG_DONE_PK_CARD;
                    handler.sendMessage(msg);
                }

                // Like a generic failure, this sets isNeedBindCard to ERROR. Unlike the other
                // failures, it keeps the local card rows and LAST_SYNC_EPAY_INFO.
                @Override
                public void onTimeoutFailure(String error) {
                    isNeedBindCard = RESULT.ERROR;
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    pkepayCardInfo = null;
                    Log.e(TAG, " ON Timeout FAILURE: " + error);
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

                    img_epay_cardtype.setVisibility(View.GONE);
                    txt_epay_name.setText("");
                    txt_epay_name.setVisibility(View.INVISIBLE);
                    txt_epay_cardno.setText(getResources().getString(R.string.label_epay_error));
                    txt_epay_cardno.setVisibility(View.VISIBLE);
                    img_cardview_epay.setVisibility(View.GONE);

                    Message msg = new Message();
                    msg.what = MSG_DONE_PK_CARD;
                    handler.sendMessage(msg);
                }
            });
        } else {
            switchToMemberLogin();
        }
    }

    /**
     * Handles taps on the six buttons by id. Every button except settings requires epay_status
     * "Y", and otherwise shows the stored status message.
     */
    public void onEpayBtnClick(View view) {
        // 進行防暴連點
        if( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // The barcode path also needs a loaded primary card whose status is "Y". Otherwise it
        // shows the bind hint or the card's reserve text.
        if (view.getId() == R.id.img_btn_epaybarcode) {
            if (epay_status.equalsIgnoreCase("Y")) {
                if (pkepayCardInfo == null) {
                    Toast.makeText(activity, "請先綁定預設支付信用卡", Toast.LENGTH_LONG).show();
                } else {
                    if (pkepayCardInfo.getStatus().equalsIgnoreCase("Y")) {
                        switchToEpayPwd(BarcodeSrcConstant.EPAY);
                    } else {
                        Toast.makeText(activity, "錯誤: " + pkepayCardInfo.getReserve(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(activity, epay_status_msg, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.img_btn_traderec) {
            if (epay_status.equalsIgnoreCase("Y")) {
                switchToEpayRec();
            } else {
                Toast.makeText(activity, epay_status_msg, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.img_btn_epay_mgn_card) {
            if (epay_status.equalsIgnoreCase("Y")) {
                switchToCardList();
            } else {
                Toast.makeText(activity, epay_status_msg, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.img_btn_echealth_pay) {
            // The echealth pay and store paths need an account object whose status is "Y". A
            // missing account asks the user to enable it first.
            if (epay_status.equalsIgnoreCase("Y")) {
                if (echealthAccInfo == null) {
                    Toast.makeText(activity, "請先啟用丁丁健康金", Toast.LENGTH_LONG).show();
                } else {
                    if (echealthAccInfo.getStatus().equalsIgnoreCase("Y")) {
                        switchToEpayPwd(BarcodeSrcConstant.ECHEALTH_PAY);
                    } else {
                        Toast.makeText(activity, "錯誤: " + echealthAccInfo.getReserve(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(activity, epay_status_msg, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.img_btn_echealth_store) {
            if (epay_status.equalsIgnoreCase("Y")) {
                if (echealthAccInfo == null) {
                    Toast.makeText(activity, "請先啟用丁丁健康金", Toast.LENGTH_LONG).show();
                } else {
                    if (echealthAccInfo.getStatus().equalsIgnoreCase("Y")) {
                        switchToEpayStorePwd();
                    } else {
                        Toast.makeText(activity, "錯誤: " + echealthAccInfo.getReserve(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(activity, epay_status_msg, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.img_btn_setting) {
            // The settings button opens EpaySettingsActivity even when the service is not
            // activated.
            switchToEchealthSetting();
        }
    }
    
    /**
     * Builds the same intent as switchToEpayPwd with ECHEALTH_STORE: the password mode, the
     * amount, the bonus and the source constant.
     */
    private void switchToEpayStorePwd() {
        Intent intent = new Intent();
        intent.setClass(activity, EpayPwdActivity.class);
        intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.PASSWORD);

        intent.putExtra("amount", amount_str);
        intent.putExtra("bonus", bonus_str);

        intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.ECHEALTH_STORE);
        startActivity(intent);

    }
    
    private void switchToEpayRec() {
        Intent intent = new Intent();
        intent.setClass(this, EpayRecordActivity.class);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP removes any activities above an existing EpaySettingsActivity instead of starting
     * another copy.
     */
    private void switchToEchealthSetting() {
        Intent intent = new Intent();
        intent.setClass(this, EpaySettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The whole load chain restarts every time the screen comes back, so returning from
        // binding, activation or payment screens shows fresh data.
        checkIsSetEPayPwd();
    }

    @Override
    protected void onDestroy() {
        // Only the bitmap the field holds now is recycled, which after onCreate is the back-arrow
        // one. The button icons decoded earlier are not touched here.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        // Dismissing the shared dialog before the window goes away avoids a leaked-window error
        // for a spinner that is still showing.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Created on the main thread in the field initializer, so these steps run on the UI thread in
     * the order they were posted. Each step starts only after the callback that posted it has
     * finished.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HAS_EPAY) {
                Log.d(TAG, "MSG_HAS_EPAY");
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The card load below runs every time, whatever time this preference holds.
                long lLastTime = prefs.getLong("LAST_SYNC_EPAY_INFO", 0);
                java.util.Date today = new java.util.Date();
                // load epay info always
                Log.d(TAG, " ooo getPrimaryCardInfo() ");
                // getPrimaryCardInfo replaces the shared dialog without dismissing it, so the
                // existing spinner is dismissed just above first.
                getPrimaryCardInfo();
            } else if (msg.what == MSG_NO_EPAY) {
                Log.d(TAG, "MSG_NO_EPAY");
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                Log.d(TAG, " xxxxxxxx ");
                // The activation prompt cannot be cancelled. Enabling opens the terms screen, and
                // declining closes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("啟用電子支付服務");
                builder.setMessage("您尚未啟用電子支付服務, 請問是否要啟用?");
                builder.setCancelable(false);
                builder.setPositiveButton("啟用", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // switch to epay start
                        switchToActivateEpay();
                    }
                });
                builder.setNegativeButton("不用了, 謝謝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // As in doRebind, the positive button is recolored only once the dialog is shown
                // and its buttons exist.
                dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                    }
                });
                dialog.show();
            } else if (msg.what == MSG_DONE_PK_CARD) {
                // The card step has finished with any outcome, so the echealth account load starts
                // next.
                checkEchealthAcc();
            } else if (msg.what == MSG_GET_PK_CARD_FROM_NET) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // Reached when no local primary card is stored, so the card is fetched from the
                // server instead.
                getPrimaryCardInfo();
            }
        }
    };

}
