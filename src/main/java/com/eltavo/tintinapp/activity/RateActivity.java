/*
 * Lets a logged-in member rate a shop visit: they pick a shop, a face rating, a shop assistant
 * name, a date and optional text, then send it to the server. onCreate resolves the member number
 * and sends users without one to LoginActivity; otherwise it builds the form and loads the shop
 * list. The shop list is read from the local ShopDao table and refreshed from the web when the
 * stored sync time has passed, and a web refresh replaces the whole table. Every input change runs
 * checkCanSumbit, which enables the submit button only once a shop, a rating and an assistant name
 * are all present. sumbitRateIt then posts the form and closes the screen on success.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.hsalf.smileyrating.SmileyRating;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.RateVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.RateManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RateActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = RateActivity.class.getSimpleName();
    /**
     * Application context, used for the session, the DAOs and the rate manager; dialogs and toasts
     * use the activity field instead.
     */
    private Context context;
    private Activity activity;

    private Bitmap bitmap;

    private SmileyRating smileyRating;

    private EditText edittext_rateit_shop, edittext_rateit_shop_assistant, edittext_rateit_content, edittext_rateit_occurdate;

    private Button btn_rateit_submit;

    private ProgressDialog pDialog;

    private ShopDao shopDao;
    private List<ShopLocForm> list_shops;
    private SharedPreferences settings;

    /**
     * Starts at 0, which is also OKAY's value, so score alone cannot tell "not rated yet" from
     * "rated okay"; isRate records that a face was actually chosen.
     */
    private int score = 0;
    /**
     * Shop number confirmed in the shop picker; it stays null until the picker's OK button is
     * pressed, and "無" sets it to an empty string, and both cases keep submit disabled.
     */
    private String mysid;
    private boolean isRate = false;

    private int mYear;
    private int mMonth;
    private int mDay;

    private AlertDialog dialog;

    private SessionManager session;

    /**
     * Member number from EcmemberDao; an empty value means no usable login and makes onCreate
     * redirect to LoginActivity.
     */
    private String mberno = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableSnapshot(false);

        setContentView(R.layout.activity_rate);

        activity = this;
        context = getApplicationContext();

        session = new SessionManager(context);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        shopDao = new ShopDao(context);

        // Any exception thrown while building the screen is logged, shown as a toast and ends the
        // activity, so the form is never left half set up.
        try {
            mberno = checkIsLogin();

            if (mberno.isEmpty()) {
                switchToLogin();
            } else {
                initObjView();
                initSelfActionBar();
                initShopsLoc();
            }
        }catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    private void initShopsLoc() {
        // The default of 0 is the epoch, so on the first run the current time is always after it
        // and a web download is forced.
        long previousDate = settings.getLong("PREF_LAST_SYNC_SHOP", 0);

        Date lastDate = new Date(previousDate);

        // The stored value is the Utility.getEndOfDay result saved at the last successful
        // download; until the current time passes it, only the local table is used, and the web is
        // still asked if that table is empty.
        if (new Date().after(lastDate)) {
            // The local list is loaded before the web call so the picker has entries even if the
            // download fails; a successful download replaces it.
            list_shops = shopDao.getAllShops();
            setShopsLocByWeb();
        } else {
            list_shops = shopDao.getAllShops();
            if (list_shops.isEmpty()) {
                setShopsLocByWeb();
            }
        }
    }

    /**
     * Returns an empty string when the session is not logged in or when reading the member record
     * throws, and onCreate treats both cases as not logged in.
     */
    private String checkIsLogin() {
        String mberno = "";

        if (session.isLoggedIn()) {
            try {
                EcmemberDao edao = new EcmemberDao(context);
                mberno = edao.getAllEcmember().getMberno();
            }catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }

        return mberno;
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar default_toolbar = (Toolbar)findViewById(R.id.default_toolbar);
        setSupportActionBar(default_toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            int length_self = Utility.getSuitableIconLength(this);

            // The back-arrow drawable is decoded at an icon size computed for this device; the
            // resulting bitmap is kept in a field so onDestroy can recycle it.
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, length_self, length_self);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    private void initObjView() throws NullPointerException {
        edittext_rateit_shop = (EditText) findViewById(R.id.edittext_rateit_shop);
        edittext_rateit_shop_assistant = (EditText) findViewById(R.id.edittext_rateit_shop_assistant);
        edittext_rateit_content = (EditText) findViewById(R.id.edittext_rateit_content);
        edittext_rateit_occurdate = (EditText) findViewById(R.id.edittext_rateit_occurdate);

        btn_rateit_submit = (Button) findViewById(R.id.btn_rateit_submit);

        smileyRating = (SmileyRating) findViewById(R.id.smile_rating);
        // The view starts with no face selected, so the score listener fires only after a user
        // choice.
        smileyRating.setRating(SmileyRating.Type.NONE, true);
        smileyRating.setTitle(SmileyRating.Type.GREAT, activity.getResources().getString(R.string.txt_rateit_great));
        smileyRating.setTitle(SmileyRating.Type.GOOD, activity.getResources().getString(R.string.txt_rateit_good));
        smileyRating.setTitle(SmileyRating.Type.OKAY, activity.getResources().getString(R.string.txt_rateit_okay));
        smileyRating.setTitle(SmileyRating.Type.BAD, activity.getResources().getString(R.string.txt_rateit_bad));
        smileyRating.setTitle(SmileyRating.Type.TERRIBLE, activity.getResources().getString(R.string.txt_rateit_terrible));

        smileyRating.setFaceBackgroundColor(SmileyRating.Type.GREAT, activity.getResources().getColor(R.color.md_green_400));
        smileyRating.setFaceBackgroundColor(SmileyRating.Type.GOOD, activity.getResources().getColor(R.color.md_lime_400));
        smileyRating.setFaceBackgroundColor(SmileyRating.Type.OKAY, activity.getResources().getColor(R.color.md_yellow_400));
        smileyRating.setFaceBackgroundColor(SmileyRating.Type.BAD, activity.getResources().getColor(R.color.md_orange_400));
        smileyRating.setFaceBackgroundColor(SmileyRating.Type.TERRIBLE, activity.getResources().getColor(R.color.md_red_400));

        smileyRating.resetSmiley();

        smileyRating.setSmileySelectedListener(new SmileyRating.OnSmileySelectedListener() {
            @Override
            public void onSmileySelected(SmileyRating.Type type) {

                // Each face maps to its RateEnum score and sets isRate; the default branch leaves
                // both unchanged, so any other type does not enable submit.
                switch (type) {
                    case TERRIBLE :
                        score = RateEnum.TERRIBLE.value();
                        isRate = true;
                        checkCanSumbit();
                        break;
                    case BAD :
                        score = RateEnum.BAD.value();
                        isRate = true;
                        checkCanSumbit();
                        break;
                    case OKAY :
                        score = RateEnum.OKAY.value();
                        isRate = true;
                        checkCanSumbit();
                        break;
                    case GOOD :
                        score = RateEnum.GOOD.value();
                        isRate = true;
                        checkCanSumbit();
                        break;
                    case GREAT :
                        score = RateEnum.GREAT.value();
                        isRate = true;
                        checkCanSumbit();
                        break;
                    default:
                        break;
                }
            }
        });

        // The shop field opens a picker when clicked instead of being typed into; its text is set
        // only by the picker's OK button.
        edittext_rateit_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRateItShop();
            }
        });

        // The default date uses the same yyyy-MM-dd layout that the date picker writes, so both
        // ways give the same string format to the server.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        edittext_rateit_occurdate.setText(sdFormat.format(new Date()));

        edittext_rateit_occurdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRateItOccurDate();
            }
        });

        edittext_rateit_shop_assistant.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in the assistant field re-checks the submit rule, so clearing
                // the name disables the button again.
                checkCanSumbit();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_rateit_submit.setOnClickListener(this);

        // Submit starts disabled because no shop or rating has been chosen yet.
        setBtnEnable(false);
    }

    private void switchToLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();
    }

    /**
     * Besides enabling or disabling the button, swaps its background between two colour resources
     * so the state is visible.
     */
    private void setBtnEnable(boolean enable) {
        btn_rateit_submit.setEnabled(enable);

        if (enable) {
            btn_rateit_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
        } else {
            btn_rateit_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
        }
    }

    /**
     * Shows a modal, non-cancelable spinner while shop data downloads; each callback path
     * dismisses it.
     */
    public void setShopsLocByWeb() {
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);

        ShopLocManager shopMgr = new ShopLocManager();

        pDialog.setMessage("下載分店資訊中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        shopMgr.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                if (pDialog != null) {
                    pDialog.dismiss();
                }

                // The callback result is parsed as JSON text; a null list is treated as a format
                // error, and an empty list keeps the existing local data.
                List<ShopLocForm> shops = shopMgr.JSONgetShops(result.toString());

                if (shops != null) {
                    if (!shops.isEmpty()) {
                        list_shops = shops;

                        // 清空舊資料
                        shopDao.deleteAll();

                        for (ShopLocForm shop : shops) {
                            shopDao.save(shop);
                        }

                        // Once we've got data from API, reset SHARED PREF for SYNCING
                        Date endOfDay = Utility.getEndOfDay(new Date());
                        long timestamp = endOfDay.getTime();
                        // The sync time is stored only after a non-empty download, so an empty or
                        // failed response makes the next visit try the web again.
                        settings.edit().putLong("PREF_LAST_SYNC_SHOP", timestamp).apply();

                    } else {
                        Toast.makeText(activity, "無分店資訊", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "取得資訊格式錯誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void on404Failure(String result) {
                // A 404 is handled like any other failure: the spinner closes and the message is
                // shown.
                onFailure(result);
            }
        });
    }

    private void setRateItOccurDate() {
        // The picker always opens at today's date, not at the date already in the field.
        Calendar c = Calendar.getInstance() ;
        mYear = c.get(Calendar. YEAR);
        mMonth = c.get(Calendar. MONTH);
        mDay = c.get(Calendar. DAY_OF_MONTH);

        // 顯示 DatePickerDialog
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month , int dayOfMonth) {
                        String months = ""+(month+1);
                        String days = ""+dayOfMonth;
                        // DatePicker months are zero-based, so month is incremented before
                        // padding; for example month 2 and day 5 become "-03-05".
                        String date = (year) + "-" + (month+1<10? "0"+months : months) + "-" + (dayOfMonth<10? "0"+days : days);
                        edittext_rateit_occurdate.setText(date);
                    }
                }, mYear, mMonth , mDay);
        datePickerDialog.show();
    }

    private void setRateItShop() {
        final Map<String, String> shop_map = new HashMap<>();
        final List<String> list = new ArrayList<>();
        // Single-element arrays let the anonymous listeners below update the chosen name and
        // number, since captured locals must be effectively final.
        final String[] shop_name = {""};
        final String[] sid = {""};

        // The first entry "無" maps to an empty shop number, so choosing it fails the non-empty
        // check in checkCanSumbit.
        shop_map.put("無",  "");
        list.add("無");

        if (list_shops != null) {
            for (ShopLocForm shop : list_shops ) {
                // Labels have the form "(number)name". The map turns the chosen label back into
                // its shop number, and identical labels share one map entry.
                String label = "(" + shop.getShop_no() + ")" + shop.getShop_name();
                shop_map.put(label, shop.getShop_no());

                list.add(label);
            }
        }

        // 不能直接使用 list.toArray(), 只會轉成 Object[];
        final CharSequence[] finalMyitems = list.toArray(new CharSequence[list.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle("選擇分店");

        // Item 0 is only shown as checked; shop_name and sid stay empty until the user taps an
        // item, so pressing OK right away clears the field and keeps submit disabled.
        builder.setSingleChoiceItems(finalMyitems, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                shop_name[0] = finalMyitems[item].toString();
                sid[0] = shop_map.get(shop_name[0]);
            }

        });
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is stored only on OK; Cancel leaves the previous shop and button
                // state untouched.
                mysid = sid[0];
                edittext_rateit_shop.setText(shop_name[0]);
                checkCanSumbit();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkCanSumbit() {
        String temp_shop_assistant = "";
        // If the assistant field cannot be read, the method logs the problem and returns, leaving
        // the button in its current state.
        try {
            temp_shop_assistant = edittext_rateit_shop_assistant.getText().toString();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return;
        }

        if (mysid == null) {
            setBtnEnable(false);
        } else {
            // All three must hold, for example a shop "S1", any face and the assistant name "  Amy
            // ", which trims to non-empty; a name made only of spaces keeps the button disabled.
            setBtnEnable(!mysid.isEmpty() && isRate && !temp_shop_assistant.trim().isEmpty());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Fragments on the framework back stack are popped one at a time; the activity closes only
        // when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
        else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection

        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }else {
                getFragmentManager().popBackStack();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Frees the back-arrow bitmap decoded in initSelfActionBar and closes any open progress
        // dialog before the activity is destroyed.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_rateit_submit) {
            sumbitRateIt();
        }
    }

    /**
     * Server scores for the five faces, spaced symmetrically around OKAY at 0.
     */
    enum RateEnum {
        GREAT(5), GOOD(3), OKAY(0), BAD(-3), TERRIBLE(-5)
        ;

        private int value;

        RateEnum(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's name-based valueOf with a lookup by score; any value other than -5,
         * -3, 0, 3 or 5 returns null, for example 1.
         */
        public static RateEnum valueOf(int value) {
            switch (value) {
                case -5 :
                    return TERRIBLE;
                case -3 :
                    return BAD;
                case 0 :
                    return OKAY;
                case 3 :
                    return GOOD;
                case 5 :
                    return GREAT;
            }
            return null;
        }

        public int value() {
            return value;
        }
    }

    private void sumbitRateIt() {
        // Replaces the pDialog field, so onDestroy dismisses this dialog if it is still showing.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);

        RateManager rtMgr = new RateManager(context);

        pDialog.setMessage("提交中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // Assistant, content and date are trimmed before sending, matching the trimmed check in
        // checkCanSumbit; content may be empty.
        String temp_shop_assistant = edittext_rateit_shop_assistant.getText().toString().trim();
        String content = edittext_rateit_content.getText().toString().trim();
        String occurdate = edittext_rateit_occurdate.getText().toString().trim();

        // Sends the member number, the confirmed shop number and the current score; the form is
        // not re-validated here, because submit can only be pressed while it is enabled.
        rtMgr.sumbitRateIt(mberno, mysid, temp_shop_assistant, occurdate, score, content, new RateVolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                pDialog.dismiss();
                Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                // The activity closes only on success; on failure it stays open with the inputs
                // intact so the user can submit again.
                finish();
            }

            @Override
            public void onFailure(String result) {
                pDialog.dismiss();
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        });
    }
}
