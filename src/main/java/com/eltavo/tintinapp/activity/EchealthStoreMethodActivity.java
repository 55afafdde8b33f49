/*
 * Shows a payment-method screen for a store purchase. It takes an amount and a bonus from the
 * launching intent and offers a cash-voucher card that passes both on to the password screen.
 * onCreate reads the extras, builds the session and member DAO, sets up the toolbar and the card,
 * then looks up the member number. An empty member number opens the login screen. Any exception
 * during setup shows an error toast and closes the activity. Tapping the card starts
 * EpayPwdActivity in password mode and finishes this screen.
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

public class EchealthStoreMethodActivity extends BaseActivity {
    private static final String TAG = EchealthStoreMethodActivity.class.getSimpleName();

    private Bitmap bitmap;

    private EcmemberDao ecmemberDao;
    private SessionManager session;

    private Context context;
    private Activity activity;

    private String amount_str;
    private String bonus_str;
    private String mymberno = "";
    private String pkcardtoken = "";
    private String pkcardstatus = "";
    private String reserve = "";

    /*
        變數物件
     */
    private CardView cardview_echealth_cash;

    /**
     * ProgressDialog
     */
    private ProgressDialog pDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);

        setContentView(R.layout.activity_echealth_store_method);

        context = getApplicationContext();
        activity = EchealthStoreMethodActivity.this;

        try {
            Intent intent = getIntent();
            // Each extra falls back to an empty string when its key is absent, so a caller that
            // omits amount or bonus still gets a usable value here.
            amount_str = intent.hasExtra("amount")?intent.getStringExtra("amount"):"";
            bonus_str = intent.hasExtra("bonus")?intent.getStringExtra("bonus"):"";
            pkcardtoken = intent.hasExtra("cardtoken")?intent.getStringExtra("cardtoken"):"";
            pkcardstatus = intent.hasExtra("cardstatus")?intent.getStringExtra("cardstatus"):"";
            reserve = intent.hasExtra("reserve")?intent.getStringExtra("reserve"):"";

            // The session and DAO must exist before checkIsLogin runs below, because it reads
            // both.
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);

            initSelfActionBar();
            initObjView();

            mymberno = checkIsLogin();
            // An empty number means either no login session or a failed member lookup.
            // LoginActivity is started on top, and this activity is not finished, so it stays
            // underneath.
            if (mymberno.isEmpty()){
                switchToMemberLogin();
            }

        }catch (Exception e){
            // Logs the message, or "error" when it is null, then shows the toast and closes the
            // screen. A half-built screen never stays open.
            Log.e(TAG, (e.getMessage()!=null)?e.getMessage():"error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                // Uses the framework fragment manager. With no back-stack entries the home arrow
                // acts as a back press; otherwise it pops one entry. Both paths then fall through
                // to the superclass.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar titleToolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(titleToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The same length is used for width and height, so the arrow is decoded as a square
            // scaled to the device.
            int r_icon = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, r_icon, r_icon);
            BitmapDrawable ic = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(ic);
        }
    }

    private void initObjView() throws NullPointerException{

        // The layout must contain this card; a missing view throws inside onCreate's try and
        // closes the screen.
        cardview_echealth_cash = findViewById(R.id.cardview_echealth_cash);
        // 代金卷
        cardview_echealth_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The password screen receives the amount and bonus exactly as read in onCreate,
                // plus ECHEALTH_STORE as the barcode source.
                intent.setClass(activity, EpayPwdActivity.class);
                intent.putExtra("PWDMODE",EpayPwdActivity.PWDMODE.PASSWORD);
                intent.putExtra("amount",amount_str);
                intent.putExtra("bonus",bonus_str);
                intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.ECHEALTH_STORE);
                startActivity(intent);
                // Finishing here means pressing back from the password screen skips this method
                // screen.
                finish();
            }
        });


    }

    /**
     * Returns the stored member's number only when the session reports a login. Any exception from
     * the DAO is logged and turns into an empty string, which onCreate treats as logged out.
     */
    private String checkIsLogin(){

        if (session.isLoggedIn()){
            try {
                return ecmemberDao.getAllEcmember().getMberno();
            }catch (Exception e){
                Log.e(TAG, (e.getMessage()!=null)?e.getMessage():"error");
            }
        }

        return "";
    }

    /**
     * 跳轉任務: 由於未登入會員
     */
    private void switchToMemberLogin(){
        // Closes the progress dialog only if one was created, so navigating away does not leave it
        // showing.
        if (pDialog != null){
            pDialog.dismiss();
        }

        Intent i = new Intent();
        i.setClass(this, LoginActivity.class);
        startActivity(i);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }



}
