/*
 * Shows a search screen for gift redemption records, looked up by card number, and lists the
 * results. When the activity is created, it either reloads shops from the web (once the stored
 * end-of-day timestamp has passed) or reads cached shops from the local DAO. It then downloads the
 * full gift list, because shop names and gift names are both needed later to label each record. A
 * click joins the two card number fields and runs the record search on a worker thread with its
 * own Looper; on success, genRecycleView builds lookup maps and hands them to a new adapter. Every
 * network step shows a modal progress dialog held in one shared field, and each step dismisses the
 * previous dialog before creating its own.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EcmrprecAdapter;
import com.eltavo.tintinapp.callback.EcmrpVolleyCallback;
import com.eltavo.tintinapp.callback.EcmrprecVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.EcmrpManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.model.Ecmrprec;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 兌換禮品紀錄 search fragment
 */
public class EcmrpRecFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "EcmrpRecFragment";
    /**
     * Request type values passed to EcmrpManager.findEcmrprec and stored for the adapter; onClick
     * always sends the card number type.
     */
    private static final String REQ_CARDNO = "cardno";
    private static final String REQ_TELNO = "telno";
    private EcmrprecAdapter adapter;
    private RecyclerView ecmrprec_recycler_view;
    /**
     * One dialog shared by all three loading steps; each step dismisses the current one before
     * replacing it, and onDestroyView dismisses whatever is left.
     */
    private ProgressDialog pDialog;
    private SharedPreferences settings;

    // search area
    private Button btn_ecmrprec_search;
    private EditText txt_search_cardno1, txt_search_cardno2;
    private TextView txt_err_msg;
    private ImageView img_noresult;

    /**
     * Latest search results; replaced as a whole only by a successful non-empty search, and read
     * by genRecycleView.
     */
    private List<Ecmrprec> ecmrprecs = new ArrayList<>();
    /**
     * Shops from the web or the local DAO; while still null, genRecycleView builds an empty
     * shop-name map.
     */
    private List<ShopLocForm> list_shops;
    /**
     * Starts as an empty list so genRecycleView can read it even when the gift download fails;
     * replaced only by a non-empty download result.
     */
    private List<Ecmrp> ecmrps = new ArrayList<>(); // all 禮品
    private ShopDao shopDao;
    /**
     * Set in onAttach, set again from the container in onCreateView and cleared in onDetach; used
     * for dialogs, toasts, preferences and system services.
     */
    private Context ctx;
    /**
     * Request type of the last search, kept so genRecycleView can pass it to the adapter.
     */
    private String req_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ctx is already usable here because onAttach runs before onCreate.
        settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        shopDao = new ShopDao(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ctx = container.getContext();
        View view = inflater.inflate(R.layout.frg_ecmrprec, container, false);
        // init UI
        img_noresult = view.findViewById(R.id.img_noresult);
        txt_err_msg = view.findViewById(R.id.txt_err_msg);
        ecmrprec_recycler_view = view.findViewById(R.id.ecmrprec_search_recycler_view);

        // search area
        txt_search_cardno1 = view.findViewById(R.id.txt_search_cardno1);
        txt_search_cardno2 = view.findViewById(R.id.txt_search_cardno2);
        btn_ecmrprec_search = view.findViewById(R.id.btn_ecmrprec_search);
        btn_ecmrprec_search.setOnClickListener(this);
        btn_ecmrprec_search.setEnabled(true);

        // Moves focus to the second card field once the trimmed text of the first is exactly two
        // characters long, so typing two characters jumps ahead without a tap.
        txt_search_cardno1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 2) {
                    txt_search_cardno2.requestFocus();
                }

            }
        });

        // When the second field becomes empty, focus goes back to the first, so deleting can
        // continue across both fields.
        txt_search_cardno2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().isEmpty()) {
                    txt_search_cardno1.requestFocus();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default of 0 stands for no stored sync, so the first run always fetches shops from
        // the web.
        long last_sync_shop = settings.getLong("PREF_LAST_SYNC_SHOP", 0);

        // The stored value is the end of the day of the last successful shop sync, so shops are
        // refetched only after that moment has passed; until then, later visits take the cached
        // branch.
        if (new Date().after(new Date(last_sync_shop))) {
            setShopsLocByWeb();
        } else {
            // On the cached path, the gift download starts directly; on the web path, it starts
            // only after the shops have been saved.
            list_shops = shopDao.getAllShops();
            downloadEcmrpItems();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 若要搜尋結果正確顯示對應的禮品名稱,須先下載目前所有的禮品
     */
    private void downloadEcmrpItems() {
        // Loads every gift so records can later be labelled with gift names; the result only
        // updates ecmrps and the error or list visibility, and it does not build the adapter.
        try {
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(ctx,
                    R.style.MyAlertDialogStyle);
            EcmrpManager ecmrpManager = new EcmrpManager();
            pDialog.setMessage("初始化兌換禮品資訊,請稍後 ...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            // The manager call runs on a new thread that prepares its own Looper and then blocks
            // in Looper.loop(); each callback quits that looper so loop() returns, the finally
            // block dismisses the dialog, and the thread ends.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Looper.prepare();
                        final Looper looper = Looper.myLooper();

                        ecmrpManager.getAllEcmrpList(new EcmrpVolleyCallback() {
                            @Override
                            public void onSuccess(List<Ecmrp> result) {
                                // The looper is quit before the activity check, so the worker
                                // thread still finishes when the fragment is already detached.
                                looper.quit();
                                pDialog.dismiss();
                                // getActivity() returns null once the fragment is detached; views
                                // and resources are then left untouched and only a warning is
                                // logged.
                                if (getActivity() != null) {

                                    // A null list and an empty list get the same handling: the
                                    // error text and no-result image are shown, the list is
                                    // hidden, and ecmrps keeps its previous contents.
                                    if (result == null) {
                                        String err_msg = "目前無法取得兌換禮品資訊";
                                        Log.e(TAG, err_msg);
                                        Toast.makeText(ctx,
                                                err_msg,
                                                Toast.LENGTH_LONG).show();
                                        txt_err_msg.setText(err_msg);
                                        txt_err_msg.setVisibility(View.VISIBLE);
                                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                        img_noresult.setVisibility(View.VISIBLE);
                                        ecmrprec_recycler_view.setVisibility(View.GONE);

                                        return;
                                    }
                                    if (result.isEmpty()) {
                                        String err_msg = "目前無法取得兌換禮品資訊";
                                        Log.e(TAG, err_msg);
                                        Toast.makeText(ctx,
                                                err_msg,
                                                Toast.LENGTH_LONG).show();
                                        txt_err_msg.setText(err_msg);
                                        txt_err_msg.setVisibility(View.VISIBLE);
                                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                        img_noresult.setVisibility(View.VISIBLE);
                                        ecmrprec_recycler_view.setVisibility(View.GONE);

                                        return;
                                    }
                                    // The gift list is kept for genRecycleView; the record list is
                                    // made visible but stays empty until a search fills it.
                                    ecmrps = result;
                                    txt_err_msg.setText("");
                                    txt_err_msg.setVisibility(View.GONE);
                                    img_noresult.setVisibility(View.GONE);
                                    ecmrprec_recycler_view.setVisibility(View.VISIBLE);
                                } else {
                                    Log.w(TAG, "ACTIVITY IS NULL");
                                }
                            }

                            @Override
                            public void onFailure(String result) {
                                looper.quit();
                                pDialog.dismiss();
                                if (getActivity() != null) {
                                    Log.e(TAG, "ON FAILURE: " + result);
                                    Toast.makeText(ctx,
                                            result,
                                            Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText(result);
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrprec_recycler_view.setVisibility(View.GONE);
                                } else {
                                    Log.w(TAG, "ACTIVITY IS NULL");
                                }
                            }

                            @Override
                            public void on404Failure(String result) {
                                // A 404 is shown like any other failure, with the message text
                                // passed through unchanged.
                                onFailure(result);
                            }

                        });
                        Looper.loop();

                    } catch (Exception e) {
                        // Exceptions from starting the request or running the loop are only
                        // logged; the finally block still dismisses the dialog.
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    } finally {
                        pDialog.dismiss();
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Fetches all shops from the web, replaces the local cache and then starts the gift download;
     * the activity is captured up front, and both it and getActivity() are checked before UI work.
     */
    private void setShopsLocByWeb() {

        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = new ProgressDialog(ctx, com.eltavo.tintinapp.R.style.MyAlertDialogStyle);
        final ShopLocManager shopLocManager = new ShopLocManager();
        final Activity activity = getActivity();
        pDialog.setMessage("初始化資料中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) pDialog.dismiss();
                // A null from JSONgetShops takes the error branch; any non-null list, even an
                // empty one, counts as success.
                List<ShopLocForm> list_shopinfo = shopLocManager.JSONgetShops(result.toString());
                if (list_shopinfo != null) {

                    list_shops = list_shopinfo;
                    // Stores the end of today, so onActivityCreated skips the web fetch until that
                    // time passes; failures leave the old value, so the next visit retries.
                    long last_sync_shop =
                            Utility.getEndOfDay(new Date()).getTime();
                    settings.edit().putLong("PREF_LAST_SYNC_SHOP", last_sync_shop).apply();

                    // The table is cleared before saving, so cached shops that are absent from
                    // this response are removed.
                    shopDao.deleteAll();
                    for (ShopLocForm shop : list_shopinfo) {
                        shopDao.save(shop);
                    }
                    // Chained here so gifts load only after shops are in place; neither failure
                    // path of this method starts the gift download.
                    downloadEcmrpItems();

                } else {
                    String err_msg = "載入分店資訊失敗, 請檢查網路連線後再試";
                    Log.e(TAG, err_msg);
                    if (activity != null && getActivity() != null) {    // 雖然有activity local變數, 但使用前仍須確認有活動
                        // The error UI is posted with runOnUiThread, and both activity references
                        // are checked first.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,
                                        err_msg,
                                        Toast.LENGTH_LONG).show();
                                txt_err_msg.setText(err_msg);
                                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                txt_err_msg.setVisibility(View.VISIBLE);
                                img_noresult.setVisibility(View.VISIBLE);
                                ecmrprec_recycler_view.setVisibility(View.GONE);
                            }
                        });
                    }

                }
            }

            @Override
            public void onFailure(String result) {

                if (pDialog != null) pDialog.dismiss();
                // Returns early when the fragment is detached, so views and resources are not
                // touched.
                if (activity == null || getActivity() == null) {
                    Log.w(TAG, "ACTIVITY IS NULL");
                    return;
                }
                Toast.makeText(activity,
                        result,
                        Toast.LENGTH_LONG).show();
                txt_err_msg.setText(result);
                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                txt_err_msg.setVisibility(View.VISIBLE);
                img_noresult.setVisibility(View.VISIBLE);
                ecmrprec_recycler_view.setVisibility(View.GONE);

            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }
        });
    }


    /**
     * Only the search button registers this listener, so every click hides the keyboard and
     * searches by card number; requireNonNull throws if the fragment is detached.
     */
    @Override
    public void onClick(View view) {
        // hide keyboard
        View focus = Objects.requireNonNull(getActivity()).getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Each field is trimmed and the two are joined with nothing between them, e.g. "AB" and
        // "12345" give "AB12345"; empty fields still start a search with whatever remains.
        String card_no = txt_search_cardno1.getText().toString().trim() + txt_search_cardno2.getText().toString().trim();
        // Set before the search starts, so genRecycleView passes the matching type to the adapter.
        req_type = REQ_CARDNO;
        doSearchEcmrpRec(REQ_CARDNO, card_no);                  // search
    }

    /**
     * 透過 req_type 判斷是要查詢電話還是卡號
     *
     * @param req_type  REQ_CARDNO or REQ_TELNO
     * @param req_value 查詢值
     */
    private void doSearchEcmrpRec(final String req_type, final String req_value) {
        // Any earlier dialog, including one still shown by the gift download, is dismissed before
        // the search spinner appears.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = new ProgressDialog(ctx,
                R.style.MyAlertDialogStyle);
        final EcmrpManager ecmrpManager = new EcmrpManager();
        pDialog.setMessage("搜尋中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // Uses the same pattern as downloadEcmrpItems: a worker thread with its own Looper, quit
        // by whichever callback fires, with the dialog dismissed again in finally.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    ecmrpManager.findEcmrprec(req_type, req_value, new EcmrprecVolleyCallback() {
                        @Override
                        public void onSuccess(List<Ecmrprec> result) {
                            // This path dismisses the dialog on every branch as well as in
                            // finally, so a detached fragment still loses its spinner.
                            looper.quit();
                            if (getActivity() == null) {
                                Log.w(TAG, "ACTIVITY IS NULL");
                                pDialog.dismiss();
                                return;
                            }
                            // Four outcomes: null shows a format error, empty shows the no-records
                            // message, a first element of type Ecmrprec shows the list, and
                            // anything else shows a content error.
                            if (result != null) {
                                if (result.size() == 0) {
                                    Toast.makeText(ctx,
                                            "目前沒有兌前換紀錄",
                                            Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText("目前沒有兌換紀錄");
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrprec_recycler_view.setVisibility(View.GONE);
                                } else if (result.get(0) instanceof Ecmrprec) {
                                    // Results replace the field, and genRecycleView rebuilds the
                                    // adapter from them along with the current shops and gifts.
                                    ecmrprecs = result;
                                    txt_err_msg.setText("");
                                    txt_err_msg.setVisibility(View.GONE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                    img_noresult.setVisibility(View.GONE);
                                    ecmrprec_recycler_view.setVisibility(View.VISIBLE);
                                    genRecycleView();
                                } else {
                                    String err_msg = "錯誤:內容回傳有誤";
                                    Log.e(TAG, "ERROR: RETURN LIST TYPE IS NOT ECMRP");
                                    Toast.makeText(ctx,
                                            err_msg,
                                            Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText(err_msg);
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrprec_recycler_view.setVisibility(View.GONE);
                                }
                            } else {
                                String err_msg = "錯誤:回傳格式有誤";
                                Log.e(TAG, "ERROR: RETURN TYPE IS NOT LIST");
                                Toast.makeText(ctx,
                                        err_msg,
                                        Toast.LENGTH_LONG).show();
                                txt_err_msg.setText(err_msg);
                                txt_err_msg.setVisibility(View.VISIBLE);
                                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                img_noresult.setVisibility(View.VISIBLE);
                                ecmrprec_recycler_view.setVisibility(View.GONE);
                            }
                            pDialog.dismiss();
                        }

                        @Override
                        public void onFailure(String result) {
                            looper.quit();
                            if (getActivity() == null) {
                                Log.w(TAG, "ACTIVITY IS NULL");
                                pDialog.dismiss();
                                return;
                            }
                            Log.e(TAG, "ON FAILURE: " + result);
                            Toast.makeText(ctx,
                                    result,
                                    Toast.LENGTH_LONG).show();
                            txt_err_msg.setText(result);
                            txt_err_msg.setVisibility(View.VISIBLE);
                            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                            img_noresult.setVisibility(View.VISIBLE);
                            ecmrprec_recycler_view.setVisibility(View.GONE);
                            pDialog.dismiss();
                        }

                        @Override
                        public void on404Failure(String result) {
                            // A 404 is shown like any other failure.
                            onFailure(result);
                        }

                    });
                    Looper.loop();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                } finally {
                    pDialog.dismiss();
                }
            }
        });
        t.start();
    }


    /**
     * Builds a new adapter on each call from the current fields only, so ecmrprecs, ecmrps,
     * list_shops and req_type must already be set; gifts that failed to load simply leave their
     * map empty.
     */
    protected void genRecycleView() {

        ecmrprec_recycler_view.setLayoutManager(new LinearLayoutManager(ctx));
        ecmrprec_recycler_view.setHasFixedSize(true);

        // Lookup maps let the adapter turn shop numbers and gift ids into names; when a key
        // repeats, the last entry seen wins.
        Map<String, String> map_shopno_name = new HashMap<>();
        Map<Integer, String> map_ecmrp_name = new HashMap<>();
        // An array of the right size is passed, so toArray fills it rather than allocating a new
        // one.
        Ecmrprec[] ecmrprecs_arr = new Ecmrprec[ecmrprecs.size()];
        ecmrprecs_arr = ecmrprecs.toArray(ecmrprecs_arr);

        Ecmrp[] ecmrp_arr = new Ecmrp[ecmrps.size()];
        ecmrp_arr = ecmrps.toArray(ecmrp_arr);

        if (list_shops != null) {
            for (ShopLocForm shop :
                    list_shops) {
                map_shopno_name.put(shop.getShop_no(), shop.getShop_name());
            }
        }

        if (ecmrps != null) {
            for (Ecmrp ecmrp :
                    ecmrps) {
                map_ecmrp_name.put(ecmrp.getRpid(), ecmrp.getName());
            }
        }

        adapter = new EcmrprecAdapter(ecmrprecs_arr,
                req_type,
                ecmrp_arr,
                map_shopno_name,
                map_ecmrp_name,
                ctx);
        ecmrprec_recycler_view.setAdapter(adapter);
        // The divider is added only on the first build, so repeated searches do not stack
        // dividers.
        if (ecmrprec_recycler_view.getItemDecorationCount() == 0) {
            ecmrprec_recycler_view.addItemDecoration(new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
        }
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Dismissing here keeps a pending dialog from outliving the view it was shown over.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Context overload sets ctx for the whole fragment; onDetach sets it back to null.
        ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23, ctx is replaced by the given activity, but only when it already holds an
        // Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // API 23 以下
            if (ctx instanceof Activity) {
                ctx = activity;
            }
        }
    }

}
