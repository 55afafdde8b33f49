/*
 * Shows a logged-in member's transaction records for one of two record types, P or H, over a
 * chosen number of months. Setup runs in onCreate, or in onResume after returning from login, and
 * resolves the member number before building views. Each type button and each spinner pick calls
 * downloadInfo. That method shows a blocking progress dialog and asks EpayrecManager for records
 * from a start month to the current month. It then parses the JSON reply into EpayTransRec objects
 * for genRecycleView. The fields mymberno, mytype and period hold the current query, and an empty
 * or failed reply shows a message and image instead of a list.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EpayRecordAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayrecManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.EpayTransRec;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.view.MyDividerItemDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpayRecordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EpayRecordActivity.class.getSimpleName();
    /**
     * Decoded back-arrow icon, kept in a field so onDestroy can recycle it.
     */
    private Bitmap bitmap;
    private Context context;
    private SessionManager session;
    /**
     * Replaced by each downloadInfo call; the callbacks and onDestroy dismiss whichever dialog it
     * holds at the time they run.
     */
    private ProgressDialog pDialog;
    private EcmemberDao ecmemberDao;
    private Button img_btn_epay_rec, img_btn_echealth_rec;
    private RecyclerView epayresult_recycler_view;
    private EpayRecordAdapter adapter;
    private List<EpayTransRec> epayTransRecs;
    private Activity activity;
    private final static int DEFAULT_PERIOD = 1; //預設顯示1個月
    /**
     * Starts at the spinner's first entry, and a spinner pick changes it.
     */
    private Integer period = DEFAULT_PERIOD;
    /**
     * Member number read from the local member record; empty means no logged-in member, and every
     * download sends it.
     */
    private String mymberno = "";
    private String mytype = ""; //P: EpayRec; H: EcHealthRec
    private final static String REC_TYPE_EPAY = "P";
    private final static String REC_TYPE_ECHEALTH = "H";
    private MaterialSpinner sp_period;
    /**
     * Maps a spinner label to its month count. initObjView fills it by pairing two resource arrays
     * by index, so epayrec_period and epayrec_period_int must have the same length and order; a
     * label missing from the map yields null.
     */
    private HashMap<String, Integer> map_period_spinner;
    /**
     * Set once the first download has been started, so onResume does not build the views and
     * download again.
     */
    private boolean isDoneInit = false;
    private TableLayout ttlayout_bar;
    private TextView txt_err_msg;
    private ImageView img_noresult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_epay_record);

        try {
            activity = this;
            context = getApplicationContext();
            session = new SessionManager(getApplicationContext());
            ecmemberDao = new EcmemberDao(getApplicationContext());
            // An empty result means either there is no session or the member record could not be
            // read.
            mymberno = checkIsLogin();
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
                // Views are not initialized on this path and the activity is not finished. onResume
                // initializes them once the member has logged in.
                return;
            }

            initSelfActionBar();
            initObjView();
        } catch (Exception e) {
            // Any setup failure, including a view that cannot be found, ends the screen with a
            // retry message.
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Binds the views, starts on type P with its button highlighted and disabled, wires both type
     * buttons and the period spinner, and starts the first download only once. The disabled button
     * marks the current type, so clicking it again cannot trigger a reload.
     */
    @SuppressWarnings("ConstantConditions")
    public void initObjView() throws NullPointerException {
        img_btn_epay_rec = findViewById(R.id.img_btn_epay_rec);
        img_btn_echealth_rec = findViewById(R.id.img_btn_echealth_rec);
        epayresult_recycler_view = findViewById(R.id.epayresult_recycler_view);

        sp_period = findViewById(R.id.sp_period);
        ttlayout_bar = findViewById(R.id.ttlayout_bar);
        ttlayout_bar.setVisibility(View.VISIBLE); //顯示提示標題
        txt_err_msg = findViewById(R.id.txt_err_msg);
        img_noresult = findViewById(R.id.img_noresult);

        img_btn_epay_rec.setTextColor(getResources().getColor(R.color.tintin_blue_29));
        img_btn_echealth_rec.setTextColor(getResources().getColor(R.color.md_grey_400));

        img_btn_epay_rec.setOnClickListener(this);
        img_btn_echealth_rec.setOnClickListener(this);
        img_btn_epay_rec.setEnabled(false);
        img_btn_echealth_rec.setEnabled(true);

        // The spinner entries come from the same epayrec_period array that keys
        // map_period_spinner, so the selected item text matches a map key.
        ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(Objects.requireNonNull(activity), R.array.epayrec_period, R.layout.spinner_item_epayrec);
        sp_period.setAdapter(spAdapter);
        sp_period.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_spinner, null));
        sp_period.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // A pick replaces the period and reloads the current type with it; the record type
                // is left unchanged.
                period = map_period_spinner.get(item);
                downloadInfo(mymberno, mytype, period);
            }
        });

        // The first load passes DEFAULT_PERIOD directly instead of reading map_period_spinner,
        // which is only filled below.
        if (!isDoneInit) {
            sp_period.setSelectedIndex(0);
            mytype = REC_TYPE_EPAY;
            downloadInfo(mymberno, REC_TYPE_EPAY, DEFAULT_PERIOD);
            isDoneInit = true;
        }

        map_period_spinner = new HashMap<>();
        String[] arr_keys = getResources().getStringArray(R.array.epayrec_period);
        int[] arr_vals = getResources().getIntArray(R.array.epayrec_period_int);
        for (int i = 0; i < arr_keys.length; i++)
            map_period_spinner.put(arr_keys[i], arr_vals[i]);

        mytype = REC_TYPE_EPAY;
    }

    /**
     * Opens LoginActivity without finishing this activity, so returning from login resumes this
     * screen and onResume completes setup.
     */
    private void switchToMemberLogin() {
        if (pDialog != null) pDialog.dismiss();
        Intent it_login = new Intent();
        it_login.setClass(this, LoginActivity.class);
        startActivity(it_login);
    }

    /**
     * Returns the stored member number, or an empty string when there is no session or the member
     * lookup throws; that error is only logged.
     */
    private String checkIsLogin() {
        String mberno = "";
        if (session.isLoggedIn()) {
            try {
                mberno = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            }
        }
        return mberno;
    }

    private void initDownload() {
        if (!session.isLoggedIn()) {
            Toast.makeText(context, "請先登入會員", Toast.LENGTH_LONG).show();
            switchToLogin();
        } else {
            mymberno = ecmemberDao.getAllEcmember().getMberno();
            downloadInfo(mymberno, REC_TYPE_EPAY, period);
        }
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The back arrow is decoded at a sampled size close to the suitable icon length rather
            // than at full resolution.
            int icon_length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, icon_length, icon_length);
            BitmapDrawable mdrawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(mdrawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up pops the platform fragment back stack if it has entries, and otherwise acts as Back;
        // either way the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            int count = getFragmentManager().getBackStackEntryCount();
            if (count == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Selecting a type highlights its button and disables it so it cannot be reselected, and
        // it enables the other button.
        if (view.getId() == R.id.img_btn_epay_rec) {
            img_btn_epay_rec.setTextColor(getResources().getColor(R.color.tintin_blue_29));
            img_btn_echealth_rec.setTextColor(getResources().getColor(R.color.md_grey_400));
            img_btn_epay_rec.setEnabled(false);
            img_btn_echealth_rec.setEnabled(true);
            mytype = REC_TYPE_EPAY;

            // Old rows are cleared before the new download, so the other type's records are not
            // shown while loading or after a failure.
            if (adapter != null) adapter.clear();
            downloadInfo(mymberno, mytype, period);
        } else if (view.getId() == R.id.img_btn_echealth_rec) {
            img_btn_epay_rec.setTextColor(getResources().getColor(R.color.md_grey_400));
            img_btn_echealth_rec.setTextColor(getResources().getColor(R.color.tintin_blue_29));
            img_btn_epay_rec.setEnabled(true);
            img_btn_echealth_rec.setEnabled(false);
            mytype = REC_TYPE_ECHEALTH;

            if (adapter != null) adapter.clear();
            downloadInfo(mymberno, mytype, period);
        }
    }

    /**
     * Fetches records of one type from period months ago up to the current month, then updates
     * either the list or the message views from the reply. The dialog can only be closed in the
     * callbacks, and setCancelable(false) keeps the user on it until one of them runs.
     */
    public void downloadInfo(final String memberNo, final String recType, final Integer period) {
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("下載交易紀錄中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        Calendar cal = Calendar.getInstance();
        // Both bounds are whole months in yyyyMM form. The start is the current month moved back
        // by period, so period 3 from month 02 gives month 11 of the previous year, and period 0
        // makes start equal end.
        DateFormat df = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
        String et_str = df.format(cal.getTime());
        cal.add(Calendar.MONTH, 0 - period);
        String st_str = df.format(cal.getTime());

        EpayrecManager epayrecManager = new EpayrecManager(activity);
        epayrecManager.downloadEpayRec(memberNo, recType, st_str, et_str, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    pDialog.dismiss();
                    // An empty body and an empty JSON array are both treated as no records, but
                    // they show slightly different messages.
                    if (result.toString().isEmpty()) {
                        if (adapter != null) adapter.clear();
                        txt_err_msg.setText("目前無交易紀錄");
                        txt_err_msg.setVisibility(View.VISIBLE);
                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                        img_noresult.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "目前無交易紀錄", Toast.LENGTH_LONG).show();
                    } else {
                        txt_err_msg.setVisibility(View.INVISIBLE);
                        img_noresult.setVisibility(View.INVISIBLE);

                        // A body that is not a JSON array throws here, and the catch below only
                        // logs it; the dialog has already been dismissed by then.
                        JSONArray resultArray = new JSONArray(result.toString());
                        // If parsing failed, parseFromJSON returns null and size() throws into the
                        // same catch, so the views keep their previous state.
                        epayTransRecs = parseFromJSON(resultArray);
                        int length = epayTransRecs.size();
                        EpayTransRec[] epayTransRec_array = new EpayTransRec[length];
                        if (length > 0) {
                            epayTransRecs.toArray(epayTransRec_array);
                            genRecycleView(epayTransRecs.toArray(epayTransRec_array));
                        } else {
                            if (adapter != null) adapter.clear();
                            txt_err_msg.setText("無交易紀錄");
                            txt_err_msg.setVisibility(View.VISIBLE);
                            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                            img_noresult.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "無交易紀錄", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                }
            }

            @Override
            public void onFailure(String errmsg) {
                // A failure clears the list and shows the returned message with the oops image
                // instead of the no_result image.
                pDialog.dismiss();
                if (adapter != null) adapter.clear();
                txt_err_msg.setText(errmsg);
                txt_err_msg.setVisibility(View.VISIBLE);
                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                img_noresult.setVisibility(View.VISIBLE);
                Log.e(TAG, " ON FAILURE: " + errmsg);
                Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
            }

            // A 404 gets exactly the same handling as any other failure.
            @Override
            public void on404Failure(String errmsg) {
                //404 Not Found
                onFailure(errmsg);
            }
        });
    }

    /**
     * Maps each JSON object to an EpayTransRec. Optional string fields default to an empty string
     * and a missing transdt to null. The fields id, amount, bonus, ecpoint and transamount are
     * required. A missing or non-integer value, or a transdt not in yyyy-MM-dd HH:mm:ss form,
     * throws, and the whole list is dropped by returning null. An empty array gives an empty list.
     */
    private List<EpayTransRec> parseFromJSON(JSONArray jsonArray) {
        if (jsonArray == null) return null;

        List<EpayTransRec> epayTransRecList = new ArrayList<>();
        try {
            SimpleDateFormat sdf_transdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                EpayTransRec epayTransRec = new EpayTransRec();
                epayTransRec.setId(jobj.getInt("id"));
                epayTransRec.setTransid((jobj.has("transid")) ? jobj.getString("transid") : "");
                epayTransRec.setMberno((jobj.has("mberno")) ? jobj.getString("mberno") : "");
                epayTransRec.setTransdt((jobj.has("transdt")) ? sdf_transdt.parse(jobj.getString("transdt")) : null);

                epayTransRec.setRectype((jobj.has("rectype")) ? jobj.getString("rectype") : "");
                epayTransRec.setRectradetype((jobj.has("rectradetype")) ? jobj.getString("rectradetype") : "");
                epayTransRec.setCardno4((jobj.has("cardno4")) ? jobj.getString("cardno4") : "");
                epayTransRec.setAmount(jobj.getInt("amount"));
                epayTransRec.setBonus(jobj.getInt("bonus"));
                epayTransRec.setEcpoint(jobj.getInt("ecpoint"));
                epayTransRec.setTransamount(jobj.getInt("transamount"));
                epayTransRec.setInvoiceid((jobj.has("invoiceid")) ? jobj.getString("invoiceid") : "");
                epayTransRec.setTransresultcode((jobj.has("transresultcode")) ? jobj.getString("transresultcode") : "");
                epayTransRec.setTransresultmsg((jobj.has("transresultmsg")) ? jobj.getString("transresultmsg") : "");
                epayTransRec.setTranssid((jobj.has("transsid")) ? jobj.getString("transsid") : "");
                epayTransRec.setTranssname((jobj.has("transsname")) ? jobj.getString("transsname") : "");
                epayTransRec.setNote((jobj.has("note")) ? jobj.getString("note") : "");
                epayTransRec.setReserve((jobj.has("reserve")) ? jobj.getString("reserve") : "");
                epayTransRecList.add(epayTransRec);
            }
            return epayTransRecList;
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes setup after a return from login, and only while the first load has not
        // started. The session check skips this when onCreate failed before creating the session.
        // If there is still no member, nothing is built.
        if (!isDoneInit && session != null) {
            try {
                mymberno = checkIsLogin();
                if (!mymberno.isEmpty()) {
                    initSelfActionBar();
                    initObjView();
                }
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void switchToLogin() {
        Intent it_login = new Intent();
        it_login.setClass(activity, LoginActivity.class);
        it_login.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(it_login);
        finish();
    }

    /**
     * Builds a new adapter over the new array on each load instead of updating the existing one.
     */
    public void genRecycleView(EpayTransRec[] epayTransRecStrings) {
        if (adapter != null) adapter.clear();
        epayresult_recycler_view.setLayoutManager(new LinearLayoutManager(activity));
        epayresult_recycler_view.setHasFixedSize(true);
        adapter = new EpayRecordAdapter(epayTransRecStrings, activity);
        epayresult_recycler_view.setAdapter(adapter);
        // The divider is added only once; without this check each reload would add another
        // decoration and draw extra lines.
        if (epayresult_recycler_view.getItemDecorationCount() == 0)
            epayresult_recycler_view.addItemDecoration(new MyDividerItemDecoration(activity, R.drawable.divider));
    }

    @Override
    protected void onDestroy() {
        // Recycles the icon bitmap and dismisses any open dialog so it is not left attached to a
        // destroyed window.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }
}
