/*
 * Shows one store item to a logged-in member and hands its purchase off to a payment password
 * screen. onCreate reads the item id, card token, amount and bonus from the launching intent, then
 * sends the user to the login screen if no member number is found. Otherwise downloadInfo fetches
 * the item through EchealthManager behind a non-cancelable spinner. Its callback parses the reply
 * with parseFromJSON into the shared echealthInfo field and fills the text views and two Glide
 * images. The submit button builds a one-item JSON array from echealthInfo and starts
 * EpayPwdActivity, passing token, amount and bonus through unchanged.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.EchealthInfo;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EchealthStoreActivity extends BaseActivity {
    private static final String TAG = EchealthStoreActivity.class.getSimpleName();
    private static final int DO_EC_ACC_STORE = 1;
    /**
     * Holds the application context, used to build SessionManager and EcmemberDao; UI work such as
     * toasts, dialogs and Glide uses the activity field instead.
     */
    private Context context;
    private Activity activity;
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    /**
     * Set only by the download callback, so it stays null until a successful, parseable response
     * arrives; the submit handler checks for that null.
     */
    private EchealthInfo echealthInfo;
    private ImageView img_echealth_sm, img_echealth_big;
    private TextView txt_echealth_name, txt_echealth_desc, txt_echealth_note,
            txt_echealth_note_label, txt_echealth_desc_label, txt_echealth_price_o, txt_echealth_price_d;
    /**
     * Member number of the logged-in member, or empty when none could be read; an empty value
     * blocks the download and sends the user to login.
     */
    private String mymberno = "";
    private String pkcardtoken = "";
    /**
     * Both come straight from the launching intent and default to an empty string when the extra
     * is absent; they are forwarded to the payment screen as-is.
     */
    private String amount_str, bonus_str;
    private Button btn_submit;
    private ProgressDialog pDialog;
    /**
     * Only holds the decoded back-arrow icon, kept so onDestroy can recycle it.
     */
    private Bitmap bitmap;
    private LinearLayout llayout_img_info;
    private RelativeLayout rrlayout_sm_pic;
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            int tmp_what = message.what;
            switch (tmp_what) {
                case DO_EC_ACC_STORE:
                    // nothing to do for now
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_echealth_store);
        activity = this;
        context = getApplicationContext();
        // Any exception during setup, including the NullPointerException the init methods declare,
        // lands in the catch below, which logs it, shows a toast and closes the screen.
        try {
            String hid2load = null;
            Intent intent = getIntent();
            if (intent.hasExtra("hid")) {
                hid2load = intent.getStringExtra("hid");
            }
            if (intent.hasExtra("cardtoken")) {
                pkcardtoken = intent.getStringExtra("cardtoken");
            } else {
                pkcardtoken = "";
            }
            if (intent.hasExtra("amount")) {
                amount_str = intent.getStringExtra("amount");
            } else {
                amount_str = "";
            }
            if (intent.hasExtra("bonus")) {
                bonus_str = intent.getStringExtra("bonus");
            } else {
                bonus_str = "";
            }
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);
            // Must run after session and ecmemberDao are built, since checkIsLogin reads both.
            mymberno = checkIsLogin();
            // Finishing right after starting login keeps this screen off the back stack, so
            // returning from login does not land on an empty item page.
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
                finish();
                return;
            }
            if (hid2load != null && !hid2load.isEmpty()) {
                // The request starts before initSelfActionBar and initObjView run; the success
                // callback writes to the view fields, so it relies on them being assigned by the
                // time it fires.
                downloadInfo(hid2load);
            } else {
                // A missing or empty hid leaves nothing to show, so the screen shows an error
                // toast and closes.
                Toast.makeText(activity, "錯誤: 找不到此商品的資訊", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            initSelfActionBar();
            initObjView();
        } catch (Exception ex) {
            Log.e(TAG, (ex.getMessage() != null ? ex.getMessage() : "error"));
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    /**
     * The dialog is dismissed before leaving so it is not left showing. This method does not
     * finish the activity itself; the onCreate caller does that.
     */
    private void switchToMemberLogin() {
        if (pDialog != null) pDialog.dismiss();
        Intent intent = new Intent();
        intent.setClass(EchealthStoreActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar my_toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(my_toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The back arrow is decoded at a size suited to the device, not used at full
            // resolution; the resulting bitmap is kept in a field so it can be freed later.
            int length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.ic_back_arrow, length, length);
            BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(icon);
        }
    }

    private void initObjView() throws NullPointerException {
        img_echealth_sm = findViewById(R.id.img_echealth_sm);
        img_echealth_big = findViewById(R.id.img_echealth_big);
        rrlayout_sm_pic = findViewById(R.id.rrlayout_sm_pic);
        txt_echealth_name = findViewById(R.id.txt_echealth_name);
        txt_echealth_desc = findViewById(R.id.txt_echealth_desc);
        txt_echealth_note = findViewById(R.id.txt_echealth_note);
        txt_echealth_note_label = findViewById(R.id.txt_echealth_note_label);
        txt_echealth_desc_label = findViewById(R.id.txt_echealth_desc_label);
        txt_echealth_price_o = findViewById(R.id.txt_echealth_price_o);
        txt_echealth_price_d = findViewById(R.id.txt_echealth_price_d);
        btn_submit = findViewById(R.id.btn_submit);
        llayout_img_info = findViewById(R.id.llayout_img_info);
        // Pressing submit before the item has loaded still proceeds, but the array then holds a
        // single empty object instead of hid and quantity.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonArray = new JSONArray();
                try {
                    JSONObject extraInfo = new JSONObject();
                    if (echealthInfo != null) {
                        extraInfo.put("hid", echealthInfo.getHid());
                        // Quantity is always fixed at one. The extra sent below looks like
                        // [{"hid":"<id>","quantity":"1"}].
                        extraInfo.put("quantity", "1");
                    }
                    jsonArray.put(extraInfo);
                } catch (JSONException jsonex) {
                    String rtnErrMsg = jsonex.getMessage();
                    // If building the JSON fails, the click does nothing and no payment screen
                    // opens.
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(activity, EpayPwdActivity.class);
                // The payment screen is opened in password mode, tagged as a store authorization,
                // and given the card token, item list, amount and bonus.
                intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.PASSWORD);
                intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.ECPAY_AUTH_STORE);
                intent.putExtra("token", pkcardtoken);
                intent.putExtra("item", jsonArray.toString());
                intent.putExtra("amount", amount_str);
                intent.putExtra("bonus", bonus_str);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns an empty string when the session is not logged in or when the member lookup throws;
     * callers treat empty as not logged in.
     */
    private String checkIsLogin() {
        String rtnMemberno = "";
        if (session.isLoggedIn()) {
            try {
                rtnMemberno = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception ex) {
                Log.e(TAG, (ex.getMessage() != null ? ex.getMessage() : "error"));
            }
        }
        return rtnMemberno;
    }

    private void downloadInfo(String hid) {
        // Repeats the login guard so the download never runs without a member number, even if
        // called from elsewhere.
        if (mymberno.isEmpty()) {
            switchToMemberLogin();
            return;
        }
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("下載資訊中...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled by the user; each of the three callbacks dismisses it
        // first.
        pDialog.setCancelable(false);
        pDialog.show();
        EchealthManager echealthManager = new EchealthManager(activity);
        echealthManager.getEchealthItem(mymberno, hid, new VolleyCallback() {
            @Override
            public void onSuccess(Object response) {
                if (pDialog != null) pDialog.dismiss();
                try {
                    JSONObject jobject = new JSONObject(response.toString());
                    echealthInfo = parseFromJSON(jobject);
                    // parseFromJSON returns null on any field or date parse error, so one bad
                    // field rejects the whole item.
                    if (echealthInfo == null) {
                        Toast.makeText(activity, "JSON資料格式錯誤", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.d(TAG, "RESULT: " + echealthInfo.toString());
                    txt_echealth_name.setText(echealthInfo.getName());
                    if (echealthInfo.getDescription() != null && !echealthInfo.getDescription().isEmpty()) {
                        txt_echealth_desc.setText(echealthInfo.getDescription());
                        txt_echealth_desc_label.setVisibility(View.VISIBLE);
                    } else {
                        txt_echealth_desc_label.setVisibility(View.GONE);
                    }
                    // When the original price is above the discounted one, both are shown, with
                    // the original struck through in grey. For example, price_o 1200 and price_d
                    // 990 show "$ 1,200" struck out and "$ 990" as the special price.
                    if (echealthInfo.getPrice_o() > echealthInfo.getPrice_d()) {
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setGroupingSeparator(',');
                        symbols.setDecimalSeparator('.');
                        // The pattern puts a dollar sign and space before comma-grouped whole
                        // numbers, with no decimals; for example, 15000 is shown as "$ 15,000".
                        String pattern = "$ #,###";
                        DecimalFormat formatter = new DecimalFormat(pattern, symbols);
                        String org_price_str = "原價: " + formatter.format(echealthInfo.getPrice_o());
                        txt_echealth_price_o.setTextColor(getResources().getColor(R.color.md_grey_400));
                        txt_echealth_price_o.setText(org_price_str);
                        txt_echealth_price_o.setPaintFlags(txt_echealth_price_o.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        String specail_price_str = "特價: " + formatter.format(echealthInfo.getPrice_d());
                        txt_echealth_price_d.setText(specail_price_str);
                    } else {
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setGroupingSeparator(',');
                        symbols.setDecimalSeparator('.');
                        String pattern = "$ #,###";
                        DecimalFormat formatter = new DecimalFormat(pattern, symbols);
                        String org_price_str = "售價: " + formatter.format(echealthInfo.getPrice_o());
                        txt_echealth_price_o.setTextColor(getResources().getColor(R.color.md_grey_800));
                        txt_echealth_price_o.setText(org_price_str);
                        txt_echealth_price_d.setText("");
                    }
                    if (echealthInfo.getNote() != null && !echealthInfo.getNote().isEmpty()) {
                        txt_echealth_note.setText(echealthInfo.getNote());
                        txt_echealth_note_label.setVisibility(View.VISIBLE);
                    } else {
                        txt_echealth_note.setText("");
                        txt_echealth_note_label.setVisibility(View.GONE);
                    }
                    // parseFromJSON defaults a missing image URL to an empty string, so this check
                    // and the one below never see a null from a parsed item.
                    if (!echealthInfo.getLgimageurl().isEmpty()) {
                        rrlayout_sm_pic.setVisibility(View.VISIBLE);
                        Glide.with(activity)
                                .load(echealthInfo.getLgimageurl())
                                .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                                .placeholder(R.drawable.loading_placeholder)
                                .dontTransform()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(img_echealth_sm);
                    } else {
                        rrlayout_sm_pic.setVisibility(View.GONE);
                    }
                    // The note image is loaded as a raw bitmap at its original size, so it can be
                    // scaled by hand to the container width instead of letting Glide resize it.
                    if (!echealthInfo.getNoteimageurl().isEmpty()) {
                        Glide.with(activity)
                                .asBitmap()
                                .load(Uri.parse(echealthInfo.getNoteimageurl()))
                                .placeholder(R.drawable.loading_placeholder)
                                .transition(BitmapTransitionOptions.withCrossFade())
                                .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                                .into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        img_echealth_big.setImageBitmap(resource);
                                        img_echealth_big.setScaleType(ImageView.ScaleType.FIT_XY);
                                        // scale the image to the width of its container, keeping the aspect ratio
                                        double rate = (double) llayout_img_info.getWidth() / (double) resource.getWidth();
                                        long width = Math.round(resource.getWidth() * rate);
                                        long height = Math.round(resource.getHeight() * rate);
                                        img_echealth_big.getLayoutParams().width = (int) width;
                                        img_echealth_big.getLayoutParams().height = (int) height;
                                        img_echealth_big.setImageBitmap(resource);
                                        img_echealth_big.setScaleType(ImageView.ScaleType.FIT_XY);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    }
                } catch (JSONException jsonEx) {
                    // Reached when the response text is not a JSON object; the item stays unloaded
                    // and the screen remains open.
                    Log.e(TAG, " 2 ON FAILURE: " + response);
                    Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String result) {
                if (pDialog != null) pDialog.dismiss();
                // Shows the failure text supplied by the manager to the user.
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void on404Failure(String result) {
                // A not-found response only removes the spinner; no message is shown and the
                // screen stays open.
                if (pDialog != null) pDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow pops a fragment from the back stack if there is one; otherwise it
        // behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                fm.popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when given null or when any read throws. Missing keys fall back to "" for
     * strings, 0 for numbers and null for dates.
     */
    private EchealthInfo parseFromJSON(JSONObject jobject) {
        EchealthInfo echealthInfo = null;
        if (jobject != null) {
            try {
                // Dates must match year-month-day hour:minute:second with a space between date and
                // time; any other layout throws ParseException and makes the whole parse return
                // null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                echealthInfo = new EchealthInfo();
                echealthInfo.setHid(jobject.has("hid") ? jobject.getString("hid") : "");
                echealthInfo.setName(jobject.has("ecname") ? jobject.getString("ecname") : "");
                echealthInfo.setDescription(jobject.has("description") ? jobject.getString("description") : "");
                // org.json's getInt also accepts numeric strings such as "1200", but a non-numeric
                // value throws and rejects the item.
                echealthInfo.setPrice_o(jobject.has("price_o") ? jobject.getInt("price_o") : 0);
                echealthInfo.setPrice_d(jobject.has("price_d") ? jobject.getInt("price_d") : 0);
                echealthInfo.setPoint(jobject.has("point") ? jobject.getInt("point") : 0);
                echealthInfo.setBonus(jobject.has("bonus") ? jobject.getInt("bonus") : 0);
                echealthInfo.setSmimageurl(jobject.has("smimageurl") ? jobject.getString("smimageurl") : "");
                echealthInfo.setLgimageurl(jobject.has("lgimageurl") ? jobject.getString("lgimageurl") : "");
                echealthInfo.setNoteimageurl(jobject.has("noteimageurl") ? jobject.getString("noteimageurl") : "");
                echealthInfo.setCtype(jobject.has("ctype") ? jobject.getString("ctype") : "");
                echealthInfo.setStartdt(jobject.has("startdt") ? sdf.parse(jobject.getString("startdt")) : null);
                echealthInfo.setEnddt(jobject.has("enddt") ? sdf.parse(jobject.getString("enddt")) : null);
                echealthInfo.setNote(jobject.has("note") ? jobject.getString("note") : "");
                echealthInfo.setUpdatedt(jobject.has("updatedt") ? sdf.parse(jobject.getString("updatedt")) : null);
                echealthInfo.setReserve(jobject.has("reserve") ? jobject.getString("reserve") : "");
            } catch (Exception ex) {
                Log.e(TAG, (ex.getMessage() != null ? ex.getMessage() : "error"));
                return null;
            }
        }
        return echealthInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees the back-arrow bitmap decoded in initSelfActionBar. The null and isRecycled checks
        // cover the cases where setup ended before the icon was made, or where it was already
        // freed.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}
