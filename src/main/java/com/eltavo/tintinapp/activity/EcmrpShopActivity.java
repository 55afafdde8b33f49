/*
 * Shows each branch's stock of one gift item, fetched from the network. onCreate requires a
 * "bundle" extra carrying an Ecmrp parcel, sets up the toolbar and views, then calls
 * setEcmrpshopByWeb. That method shows a non-cancelable spinner and runs
 * EcmrpManager.getTodayEcmrpshopList on a worker thread that owns a Looper. Its callbacks either
 * store the branch list and build the RecyclerView, or show a toast for an empty list, an
 * unexpected format or a network failure. Every callback then quits the looper so the thread can
 * finish. The bottom button, labelled "返回", simply finishes the activity. onDestroy dismisses both
 * dialogs and recycles the back-arrow bitmap.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EcmrpshopAdapter;
import com.eltavo.tintinapp.callback.EcmrpshopVolleyCallback;
import com.eltavo.tintinapp.manager.EcmrpManager;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.model.Ecmrpshop;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class EcmrpShopActivity extends BaseActivity{
    private static final String TAG = EcmrpShopActivity.class.getSimpleName();
    private static final int ECMRPREC_REG = 2;

    /*
        變數物件
     */
    private Bitmap bitmap;

    private Activity activity;
    private AlertDialog alertDialog;

    private ProgressDialog pDialog;

    private Button btn_submit;

    private RecyclerView recycleview_ecmrpshop;
    private EcmrpshopAdapter adapter;
    private final int selectPosition = -1;

    /*
    資料變數
     */
    private Ecmrp ecmrp;

    /**
     * Starts empty and is replaced wholesale by the list from onSuccess before genRecycleView
     * reads it.
     */
    private List<Ecmrpshop> ecmrpshops = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);

        setContentView(R.layout.activity_ecmrpshop);

        activity = EcmrpShopActivity.this;
        Intent intent = getIntent();

        try {
            Bundle extras = intent.hasExtra("bundle")?intent.getBundleExtra("bundle"):null;
            // Without the bundle there is no gift to query, so the screen toasts, finishes and
            // returns before any view setup or network call.
            if(extras==null){
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return ;
            }

            // If the parcel is missing, ecmrp is null and getRpid in setEcmrpshopByWeb throws
            // after the spinner is shown. The catch below then toasts and finishes, and onDestroy
            // dismisses the spinner.
            ecmrp = extras.getParcelable("ecmrp");

            initSelfActionBar();
            // Views must be bound before the fetch starts, because a successful callback uses
            // recycleview_ecmrpshop.
            initObjView();
            setEcmrpshopByWeb();

        }catch (Exception e){
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initObjView() throws NullPointerException{
        btn_submit = findViewById(R.id.btn_submit);
        recycleview_ecmrpshop = findViewById(R.id.recycleview_ecmrpshop);

        // The button is relabelled as a back button and enabled from the start; onSubmitClick only
        // closes the screen.
        btn_submit.setText("返回");
        setBtnEnable(true);
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar titleToolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(titleToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int r_icon = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, r_icon, r_icon);
            BitmapDrawable ic = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(ic);
        }
    }


    private void setEcmrpshopByWeb(){

        pDialog  = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        final EcmrpManager ecmrpManager = new EcmrpManager();

        pDialog.setMessage("載入各分店贈品庫存資訊中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss the spinner while the request is in flight;
        // only the callbacks, the finally block or onDestroy close it.
        pDialog.setCancelable(false);
        pDialog.show();
        //call api
        final int rpid = ecmrp.getRpid();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Toast.makeText on a thread without a Looper throws. prepare() gives this
                    // worker one in case the callbacks run here, and loop() below keeps it
                    // dispatching until a callback quits it.
                    Looper.prepare();
                    // Captured so each callback can quit this worker's loop, letting Looper.loop()
                    // below return and run() reach its finally block.
                    final Looper looper = Looper.myLooper();
                    ecmrpManager.getTodayEcmrpshopList(rpid, new EcmrpshopVolleyCallback() {
                        @Override
                        public void onSuccess(List<Ecmrpshop> ecmrpshopList) {
                            // The instanceof test is false only for a null list, so a null result
                            // reaches the format-error branch instead of throwing on size().
                            if (ecmrpshopList instanceof List) {
                                // An empty list means no branch data for today; the user gets the
                                // "coming soon" toast and no list is built.
                                if (ecmrpshopList.size() != 0) {
                                    // Only the first element's type is checked; when it passes,
                                    // the whole list is taken as the data source.
                                    if (ecmrpshopList.get(0) instanceof Ecmrpshop) {
                                        ecmrpshops = ecmrpshopList;
                                        genRecycleView();
                                        pDialog.dismiss();
                                    }else {
                                        Log.e(TAG, "ERROR: RETURN LIST TYPE IS NOT ECMRP");
                                        Toast.makeText(activity, "錯誤:內容回傳有誤", Toast.LENGTH_LONG).show();
                                        pDialog.dismiss();
                                    }
                                } else {
                                    Toast.makeText(activity, "活動即將推出, 敬請期待", Toast.LENGTH_LONG).show();
                                    pDialog.dismiss();
                                }
                            }else{
                                Log.e(TAG, "ERROR: RETURN TYPE IS NOT LIST");
                                Toast.makeText(activity, "錯誤:回傳格式有誤", Toast.LENGTH_LONG).show();
                                pDialog.dismiss();
                            }
                            // Reached after every onSuccess branch, so the worker loop always ends
                            // once a success result arrives.
                            looper.quit();
                        }

                        @Override
                        public void onFailure(String error) {
                            pDialog.dismiss();
                            Log.e(TAG, "ON FAILURE: "+error);
                            Toast.makeText(activity, "請啟用網路連線以取得兌換禮品資訊", Toast.LENGTH_LONG).show();
                            looper.quit();
                        }

                        // A 404 is handled exactly like any other failure: same log, toast and
                        // looper quit.
                        @Override
                        public void on404Failure(String error) {
                            onFailure(error);
                        }
                    });

                    Looper.loop();
                } catch (Exception e) {
                    Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                }finally {
                    // Runs after the loop ends or after an exception, including one thrown by
                    // getTodayEcmrpshopList before any callback, so the spinner is closed on every
                    // exit from run().
                    pDialog.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     * Converts the stored list to an array for EcmrpshopAdapter, then attaches a linear layout and
     * vertical dividers to the RecyclerView.
     */
    public void genRecycleView(){
        recycleview_ecmrpshop.setLayoutManager(new LinearLayoutManager(this));
        recycleview_ecmrpshop.setHasFixedSize(true);
        // The array is sized to the list, so toArray fills this array in place rather than
        // allocating a new one.
        Ecmrpshop[] model = new Ecmrpshop[ecmrpshops.size()];
        model = ecmrpshops.toArray(model);

        adapter = new EcmrpshopAdapter(model, this);
        recycleview_ecmrpshop.setAdapter(adapter);
        recycleview_ecmrpshop.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        
        Log.d(TAG, " DO NOT CLICK ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                if(getFragmentManager().getBackStackEntryCount()== 0)
                {
                    super.onBackPressed();
                }else {
                    getFragmentManager().popBackStack();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only btn_submit is handled; any other view id falls through and does nothing.
     */
    public void onSubmitClick(View v){
        switch (v.getId()){
            case R.id.btn_submit: //submit
                Log.d(TAG, "使用者版本!!");
                finish();
                break;
        }
    }

    public void setBtnEnable(boolean isEnable){
        btn_submit.setEnabled(isEnable);

        // Enabled uses the solid blue and disabled uses its translucent variant, so the colour
        // shows whether the button can be pressed.
        if (isEnable){
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
        }else {
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
        }
    }


    protected void onDestroy() {
        // Both dialogs are dismissed when present, so neither outlives the activity, including the
        // spinner left showing by the error path in onCreate.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        super.onDestroy();
    }
}
