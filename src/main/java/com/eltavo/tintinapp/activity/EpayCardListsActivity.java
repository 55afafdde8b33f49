/*
 * Shows the logged-in member's bound payment cards in a list and lets the member start binding a
 * new one. Each onResume fetches the card list through EpayManager, using the member number read
 * from EcmemberDao. It parses the returned JSON array into EpayCardInfo objects, then either fills
 * the RecyclerView or shows an empty-state message and image. addEpayCard asks EpayManager for a
 * binding URL and opens it in WebActivity. Coming back from there runs onResume again, so the list
 * is fetched again. One ProgressDialog field is shared by both requests and is dismissed in
 * onDestroy.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EpayCardAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.EpayCardInfo;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpayCardListsActivity extends BaseActivity {
    private static final String TAG = "EpayCardListsActivity";

    private Context context;
    private Activity activity;
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    /**
     * Shared by getCardInfo and addEpayCard. The callbacks dismiss through this field, so they act
     * on whichever dialog is stored in it when they run.
     */
    private ProgressDialog pDialog;
    private EpayCardAdapter epayCardAdapter;

    /**
     * Replaced as a whole by each successful parse; refreshCardLists reads only this field.
     */
    private List<EpayCardInfo> epayCardInfos = new ArrayList<>();
    /**
     * Kept in a field so onDestroy can recycle the back-arrow bitmap decoded in initSelfActionBar.
     */
    private Bitmap bitmap;

    private RecyclerView epay_card_recycler_view;
    private TextView txt_err_msg;
    private ImageView img_noresult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_epay_card_lists);

        // Any exception during setup, including a NullPointerException from the toolbar or view
        // lookups, shows a load-error toast and closes the screen.
        try {
            context = getApplicationContext();
            activity = this;

            session = new SessionManager(getApplicationContext());
            ecmemberDao = new EcmemberDao(getApplicationContext());

            initSelfActionBar();
            initObjView();
        } catch (Exception e) {
            Log.e(TAG, (null != e.getMessage() ? e.getMessage() : "error"));
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up button pops the framework fragment back stack when it has entries;
                // otherwise it behaves like the back key.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolBar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The back-arrow resource is decoded sampled to a square target of length by length
            // pixels, then wrapped as a drawable for the up indicator.
            int length = Utility.getSuitableIconLength(this);

            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, length, length);
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);

            getSupportActionBar().setHomeAsUpIndicator(ob);
        }
    }

    private void initObjView() throws NullPointerException {
        epay_card_recycler_view = findViewById(R.id.epay_card_recycler_view);
        txt_err_msg = findViewById(R.id.txt_err_msg);
        img_noresult = findViewById(R.id.img_noresult);
    }

    private void getCardInfo() {
        ecmemberDao = new EcmemberDao(context);
        // When the session is not logged in, the screen closes with a login prompt and no request
        // is sent.
        if (!session.isLoggedIn()) {
            Toast.makeText(context, "請先登入會員", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The member number sent with the request comes from the locally stored member record.
            Ecmember member = ecmemberDao.getAllEcmember();

            // Any earlier dialog is dismissed first, so repeated onResume calls do not stack
            // spinners.
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("取得綁定卡片列表資訊中, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user waits until one of the callbacks below dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

            EpayManager epayManager = new EpayManager(activity);
            epayManager.getCardLists(member.getMberno(), new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        pDialog.dismiss();
                        // Text that fails the JSON check is logged and reported as a format error.
                        // Text that passes but is not an array makes the JSONArray constructor
                        // throw, and the catch below shows the load-error toast.
                        if (Utility.isJSONValid(result.toString())) {
                            JSONArray jsonArray = new JSONArray(result.toString());

                            List<EpayCardInfo> parsedCardInfos = parseFromJSON(jsonArray);
                            // A null result means parsing failed. The previous list stays in place
                            // and only an error toast is shown.
                            if (parsedCardInfos != null) {
                                epayCardInfos = parsedCardInfos;
                                refreshCardLists();
                            } else {
                                Toast.makeText(context, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.e(TAG, ' ' + "ON FAILURE: " + result);
                            Toast.makeText(context, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, (null != e.getMessage() ? e.getMessage() : "error"));
                        Toast.makeText(context, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String result) {
                    pDialog.dismiss();
                    Log.e(TAG, ' ' + "ON FAILURE: " + result);
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String errMsg) {
                    // A 404 is handled like any other failure: the dialog is dismissed and errMsg
                    // is shown in a toast.
                    onFailure(errMsg);
                }
            });
        }
    }

    private void refreshCardLists() {
        // An empty list hides the RecyclerView and shows the no-cards text and image. A non-empty
        // list reverses the visibility of all three views.
        if (epayCardInfos.isEmpty()) {
            Toast.makeText(activity, "目前無綁定的卡片", Toast.LENGTH_LONG).show();
            txt_err_msg.setText("目前無綁定的卡片");
            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
            txt_err_msg.setVisibility(View.VISIBLE);
            img_noresult.setVisibility(View.VISIBLE);
            epay_card_recycler_view.setVisibility(View.GONE);
        } else {
            txt_err_msg.setText("");
            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
            txt_err_msg.setVisibility(View.GONE);
            img_noresult.setVisibility(View.GONE);
            epay_card_recycler_view.setVisibility(View.VISIBLE);

            // The adapter takes an array, so the list is copied into one sized to its count. A new
            // adapter and layout manager are set on every refresh.
            EpayCardInfo epayCardInfo[] = new EpayCardInfo[epayCardInfos.size()];
            epayCardInfos.toArray(epayCardInfo);
            epayCardAdapter = new EpayCardAdapter(epayCardInfo, this);
            epay_card_recycler_view.setLayoutManager(new LinearLayoutManager(this));
            epay_card_recycler_view.setHasFixedSize(true);
            epay_card_recycler_view.setAdapter(epayCardAdapter);
        }
    }

    /**
     * Each missing string key becomes an empty string and each missing date key becomes null.
     * Parsing is all or nothing: a non-object element or a date not matching the pattern lands in
     * the catch, and the whole call returns null rather than a partial list. A null array also
     * returns null, while an empty array returns an empty list, which refreshCardLists shows as
     * the no-cards state.
     */
    private List<EpayCardInfo> parseFromJSON(JSONArray jsonArrResults) {
        List<EpayCardInfo> epayCardInfos = new ArrayList<>();
        if (null != jsonArrResults) {
            try {
                // Dates must look like the pattern, with a 24-hour hour field and a space between
                // date and time; a string such as "12:00" alone throws a ParseException.
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                for (int i = 0; i < jsonArrResults.length(); i++) {
                    JSONObject jsonResultObj = jsonArrResults.getJSONObject(i);
                    EpayCardInfo epayCardInfo = new EpayCardInfo();

                    epayCardInfo.setMberno(jsonResultObj.has("mberno") ? jsonResultObj.getString("mberno") : "");
                    epayCardInfo.setToken(jsonResultObj.has("token") ? jsonResultObj.getString("token") : "");
                    epayCardInfo.setOrderno(jsonResultObj.has("orderno") ? jsonResultObj.getString("orderno") : "");
                    epayCardInfo.setStatus(jsonResultObj.has("status") ? jsonResultObj.getString("status") : "");
                    epayCardInfo.setCardno(jsonResultObj.has("cardno") ? jsonResultObj.getString("cardno") : "");
                    epayCardInfo.setCardname(jsonResultObj.has("cardname") ? jsonResultObj.getString("cardname") : "");
                    epayCardInfo.setIsdefault(jsonResultObj.has("isdefault") ? jsonResultObj.getString("isdefault") : "");
                    epayCardInfo.setUpdatedt(jsonResultObj.has("updatedt") ? sdFormat.parse(jsonResultObj.getString("updatedt")) : null);
                    epayCardInfo.setCreatedt(jsonResultObj.has("createdt") ? sdFormat.parse(jsonResultObj.getString("createdt")) : null);
                    epayCardInfo.setReserve(jsonResultObj.has("reserve") ? jsonResultObj.getString("reserve") : "");
                    epayCardInfo.setCardtype(jsonResultObj.has("cardtype") ? jsonResultObj.getString("cardtype") : "");
                    epayCardInfo.setBankno(jsonResultObj.has("bankno") ? jsonResultObj.getString("bankno") : "");
                    epayCardInfo.setCobranded(jsonResultObj.has("cobranded") ? jsonResultObj.getString("cobranded") : "");

                    epayCardInfos.add(epayCardInfo);
                }

                return epayCardInfos;
            } catch (Exception e) {
                Log.e(TAG, (null != e.getMessage() ? e.getMessage() : "error"));
            }

            return null;
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume keeps the list current after returning from the binding page in
        // WebActivity.
        getCardInfo();
    }

    @Override
    protected void onDestroy() {
        // The isRecycled check keeps the bitmap from being recycled twice; clearing the field
        // drops the reference.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Dismissing here stops a dialog that is still showing from outliving the activity window
        // when a request has not finished.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * The View parameter matches the signature that a layout onClick attribute requires; the view
     * itself is not used.
     */
    public void addEpayCard(View view) {
        if (!session.isLoggedIn()) {
            Toast.makeText(context, "請先登入會員", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Same login check and member lookup as getCardInfo, here used to request the binding
            // page address instead of the card list.
            Ecmember member = ecmemberDao.getAllEcmember();

            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("載入綁定網頁中, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            EpayManager epayManager = new EpayManager(activity);
            epayManager.getBindUrl(member.getMberno(), new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The callback result's text is used as the URL exactly as returned, with no
                    // parsing.
                    String bindUrl = result.toString();
                    pDialog.dismiss();

                    Intent intent = new Intent();
                    intent.setClass(context, WebActivity.class);
                    // WebActivity receives the URL under webUrl and a true epaybindcard flag, both
                    // read by that activity.
                    intent.putExtra("webUrl", bindUrl);
                    intent.putExtra("epaybindcard", true);
                    startActivity(intent);
                }

                @Override
                public void onFailure(String result) {
                    pDialog.dismiss();
                    // Failures only log and toast; the screen stays open and the member can tap
                    // again.
                    Log.e(TAG, ' ' + "ON FAILURE: " + result);
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String errMsg) {
                    onFailure(errMsg);
                }
            });
        }
    }
}
