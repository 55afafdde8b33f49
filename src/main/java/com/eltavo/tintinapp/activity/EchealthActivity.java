/*
 * Lists the items the server returns for the logged-in member and shows the member's balance above
 * them. onCreate reads the "amount", "bonus" and "cardtoken" extras, then looks up the member
 * number. If there is none, it opens login and closes itself. Each onResume first sets the balance
 * text, from a one-time "CURRENT_AMOUNT" preference or else the "amount" extra, and then fetches
 * the list through EchealthManager. refreshCardLists shows the parsed EchealthInfo objects through
 * a new EchealthAdapter, together with the card token and both extras, or shows an empty-state
 * message instead.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EchealthAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.EchealthInfo;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EchealthActivity extends BaseActivity {

    private static final String TAG = EchealthActivity.class.getSimpleName();
    private Activity activity;
    private Context context;
    private SessionManager session;
    private ProgressDialog pDialog;
    private Bitmap bitmap;
    private EcmemberDao ecmemberDao;

    /**
     * Starts empty and is replaced by each parse result in the success callback.
     */
    private List<EchealthInfo> echealths = new ArrayList<>();
    private RecyclerView epay_echealth_recycler_view;
    private TextView txt_err_msg;
    private TextView txt_echealth_label;
    private TextView txt_echealth_value;
    private ImageView img_noresult;
    private EchealthAdapter ecHealthAdapter;

    /**
     * These three values default to "" and are passed unchanged to EchealthAdapter. amount_str
     * also backs the balance text when no stored amount exists.
     */
    private String amount_str="";
    private String bonus_str="";
    private String mymberno="";
    private String pkcardtoken="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_echealth);

        try {
            final Intent intent = getIntent();
            // Each extra falls back to "" when the intent lacks it.
            amount_str = (intent.hasExtra("amount")) ? intent.getStringExtra("amount") : "";
            bonus_str = (intent.hasExtra("bonus")) ? intent.getStringExtra("bonus") : "";
            pkcardtoken = (intent.hasExtra("cardtoken")) ? intent.getStringExtra("cardtoken") : "";

            context = getApplicationContext();
            activity = this;
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);
            // Needs session and ecmemberDao, both set just above.
            mymberno = checkIsLogin();
            // After opening login this activity closes, so login opens once.
            if (mymberno.isEmpty()) {
                // Login is started before finish so the user lands on it; the return skips the
                // view setup below.
                switchToMemberLogin();
                finish();
                return;
            }

            // Views are looked up only once a member number exists, so onResume runs with them in
            // place.
            initSelfActionBar();
            initObjView();

        } catch (Exception exception) {
            // Any setup exception is logged, shown as a toast, and closes the screen.
            Log.e(TAG, (exception.getMessage() != null) ? exception.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back when the fragment back stack is empty and otherwise pops one fragment.
        // The call still goes on to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                int count = getFragmentManager().getBackStackEntryCount();
                if (count == 0) {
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

    private void initSelfActionBar() throws NullPointerException {
        Toolbar default_toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(default_toolbar);

        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The back arrow is decoded as a square at the length Utility.getSuitableIconLength
            // gives and kept in bitmap so onDestroy can recycle it.
            final int size = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_back_arrow , size , size);

            Drawable drawable = new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    /**
     * These views are kept as fields for updateAmount and refreshCardLists to fill and to switch
     * visibility.
     */
    private void initObjView() throws NullPointerException {
        epay_echealth_recycler_view = (RecyclerView) findViewById(R.id.epay_echealth_recycler_view);
        txt_err_msg = (TextView) findViewById(R.id.txt_err_msg);
        img_noresult = (ImageView) findViewById(R.id.img_noresult);

        txt_echealth_label = (TextView) findViewById(R.id.txt_echealth_label);
        txt_echealth_value = (TextView) findViewById(R.id.txt_echealth_value);

    }

    private void getEchealthLists() {

        // onCreate finishes the activity when mymberno is empty, so a resume never gets here
        // without a member number.
        if (mymberno.isEmpty()) {
            switchToMemberLogin();
            return;
        }

        // A new dialog is made on every call, which happens on every resume. Both callbacks
        // dismiss it, and the user may also cancel it.
        pDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pDialog.setMessage("取得健康金資訊中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(true);
        pDialog.show();

        // The member number selects the list. The reply comes back through onSuccess, onFailure or
        // on404Failure.
        new EchealthManager(activity).getEchealthList(mymberno, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {

                try {
                    pDialog.dismiss();

                    // Only valid JSON is parsed. A JSON object instead of an array makes the
                    // JSONArray constructor throw, and the catch below only logs it, so no toast
                    // appears.
                    if (Utility.isJSONValid(result.toString())) {
                        echealths = parseFromJSON(new JSONArray(result.toString()));
                        refreshCardLists();
                    } else {
                        Log.e(TAG, " ON FAILURE: " + (result ));
                        Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception exception) {
                    Log.e(TAG, (exception.getMessage() != null) ? exception.getMessage() : "error");
                }
            }

            @Override
            public void onFailure(String error) {
                pDialog.dismiss();
                Log.e(TAG, " ON FAILURE: " + error);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }

            // A 404 gets the same dismiss, log and toast as any other failure.
            @Override
            public void on404Failure(String error) {
                // handle error

                onFailure(error);
            }
        });
    }

    private void refreshCardLists() {
        // An empty list hides the RecyclerView and shows the no-result image and message in its
        // place, along with a toast.
        if (echealths.isEmpty()) {
            Toast.makeText(activity, "目前無健康金資料", Toast.LENGTH_LONG).show();
            txt_err_msg.setText("目前無健康金資料");
            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));

            txt_err_msg.setVisibility(View.VISIBLE);
            img_noresult.setVisibility(View.VISIBLE);
            epay_echealth_recycler_view.setVisibility(View.GONE);
        } else {
            txt_err_msg.setText("");
            // The non-empty branch sets a different image but hides it along with the message.
            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));

            txt_err_msg.setVisibility(View.GONE);
            img_noresult.setVisibility(View.GONE);
            epay_echealth_recycler_view.setVisibility(View.VISIBLE);

            // The adapter takes an array, so the list is copied. A new adapter replaces the old
            // one on each refresh.
            EchealthInfo[] item = new EchealthInfo[echealths.size()];
            echealths.toArray(item);
            ecHealthAdapter = new EchealthAdapter(item, pkcardtoken, activity, amount_str, bonus_str);

            epay_echealth_recycler_view.setLayoutManager(new LinearLayoutManager(activity));
            epay_echealth_recycler_view.setHasFixedSize(true);
            epay_echealth_recycler_view.setAdapter(ecHealthAdapter);
        }
    }

    /**
     * Builds one EchealthInfo per array element. A missing key gives "" for text, 0 for numbers
     * and null for dates. Any error discards the whole list and returns null, such as a date not
     * in "yyyy-MM-dd HH:mm:ss" form or a non-numeric price. refreshCardLists then throws on that
     * null inside onSuccess, where the error is only logged.
     */
    private List<EchealthInfo> parseFromJSON(JSONArray array) {

        if (array==null) return null;

        List<EchealthInfo> epays = new ArrayList<>();

        try {

            // One formatter serves every element; startdt, enddt and updatedt all use this
            // pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                EchealthInfo entity = new EchealthInfo();
                entity.setHid((json.has("hid")) ? json.getString("hid") : "");
                entity.setName((json.has("ecname")) ? json.getString("ecname") : "");
                entity.setDescription((json.has("description")) ? json.getString("description") : "");
                entity.setPrice_o((json.has("price_o")) ? json.getInt("price_o") : 0);
                entity.setPrice_d((json.has("price_d")) ? json.getInt("price_d") : 0);
                entity.setPoint((json.has("point")) ? json.getInt("point") : 0);
                entity.setBonus((json.has("bonus")) ? json.getInt("bonus") : 0);
                entity.setSmimageurl((json.has("smimageurl")) ? json.getString("smimageurl") : "");
                entity.setLgimageurl((json.has("lgimageurl")) ? json.getString("lgimageurl") : "");
                entity.setNoteimageurl((json.has("noteimageurl")) ? json.getString("noteimageurl") : "");
                entity.setCtype((json.has("ctype")) ? json.getString("ctype") : "");
                entity.setStartdt((json.has("startdt")) ? dateFormat.parse(json.getString("startdt")) : null);
                entity.setEnddt((json.has("enddt")) ? dateFormat.parse(json.getString("enddt")) : null);
                entity.setNote((json.has("note")) ? json.getString("note") : "");
                entity.setUpdatedt((json.has("updatedt")) ? dateFormat.parse(json.getString("updatedt")) : null);
                entity.setReserve((json.has("reserve")) ? json.getString("reserve") : "");

                epays.add(entity);
            }
        } catch (Exception exception) {
            Log.e(TAG, (exception.getMessage() != null) ? exception.getMessage() : "error");
            return null;
        }
        return epays;
    }

    private String checkIsLogin() {
        String memberno="";

        if (session.isLoggedIn()) {
            try {
                memberno = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            }
        }
        return memberno;
    }

    private void switchToMemberLogin() {
        // hide dialog
        if (pDialog != null) pDialog.dismiss();

        final Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private void updateAmount() {
        // The <mberno> placeholder is replaced by the member number to build the label text.
        String message = "帳戶\"<mberno>\"的餘額:";
        message = message.replace("<mberno>",mymberno);

        if (txt_echealth_label!=null) {
            txt_echealth_label.setText(message);
        }

        // Fixed symbols give the same grouping on every device locale, so 1500 prints as "$
        // 1,500".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(',');
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("$ #,###", otherSymbols);

        if (txt_echealth_value!=null) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // The stored amount is used once. When set, it is shown and then removed, so later
                // resumes fall back to amount_str. A stored "1500" shows "$ 1,500".
                String strExistAmount = preferences.getString("CURRENT_AMOUNT", "");

                if (strExistAmount != null) {

                    if (strExistAmount.isEmpty()) {
                        Integer present = Integer.parseInt(amount_str);
                        txt_echealth_value.setText(format.format(present));
                    } else {
                        Integer present = Integer.parseInt(strExistAmount);
                        txt_echealth_value.setText(format.format(present));

                        // apply() changes the in-memory preferences at once and writes them to
                        // disk in the background.
                        preferences.edit().remove("CURRENT_AMOUNT").apply();
                    }
                } else {
                    Integer present = Integer.parseInt(amount_str);
                    txt_echealth_value.setText(format.format(present));
                }

            } catch (Exception nfe) {
                // An empty or non-numeric amount, such as amount_str left at "", makes parseInt
                // throw and leaves the value blank.
                txt_echealth_value.setText("");
            }
        }
    }

    /**
     * Runs on first show and on every return to this screen, so the balance and the list are
     * refreshed each time. The balance is set before the fetch starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAmount();
        getEchealthLists();
    }

    @Override
    protected void onDestroy() {

        // The back-arrow bitmap is recycled only once and then set to null, so a second pass skips
        // it.
        if (bitmap!=null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        if (pDialog != null) pDialog.dismiss();;

        super.onDestroy();
    }
}
