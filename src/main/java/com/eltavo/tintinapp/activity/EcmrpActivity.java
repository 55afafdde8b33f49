/*
 * Hosts an EcmrpRecFragment in the ecmrp_frame container and forwards it the req_type and value
 * extras. onCreate sets RESULT_OK first, then the layout, the fragment and the toolbar. The
 * fragment is added only on a fresh start; after recreation the fragment manager restores what was
 * already added. switchContent swaps fragments by hiding and showing them rather than replacing
 * them, and mcontent records which one is current. onDestroy recycles the decoded back-arrow
 * bitmap.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EcmrpRecFragment;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

public class EcmrpActivity extends BaseActivity implements View.OnClickListener{
    static private final String TAG = EcmrpActivity.class.getSimpleName();

    private Bitmap bitmap;
    private Activity activity;
    private Context context;

    //Fragment
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    /**
     * Holds the fragment currently shown; switchContent compares against it to skip a switch to
     * the same fragment.
     */
    private Fragment mcontent;
    private Fragment ecmrprecFragment;
    private Fragment ecmrplistFragment;

    private String req_value = ""; //傳入的value
    private String req_type = ""; //傳入的type

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        try{
            activity = this;
            context = getApplicationContext();

            Intent intent = getIntent();
            req_type = intent.hasExtra("req_type") ? intent.getStringExtra("req_type") : "";
            req_value = intent.hasExtra("value")?intent.getStringExtra("value"):"";

            // Setting the result before anything else means the caller receives RESULT_OK however
            // this screen closes, including by back or by the error path.
            setResult(Activity.RESULT_OK);
            setContentView(R.layout.activity_ecmrp);


            initObjView();
            initFragment(savedInstanceState);
            initSelfActionBar();

        }catch (Exception e){
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows only the home arrow.
        return true;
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

    public void initObjView(){

    }

    private void initSelfActionBar() {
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

    private void initFragment(Bundle savedInstanceState) throws NullPointerException{

        // Runs only on first creation. When savedInstanceState is present the manager has already
        // restored the added fragment, and adding another would stack a duplicate in the frame.
        if (savedInstanceState == null) {
            //帶入type
            Bundle bundle = new Bundle();
            // The fragment gets the same two keys and values the activity received, with empty
            // strings where an extra was missing.
            bundle.putString("req_type", req_type);
            bundle.putString("value", req_value);
            //fragment
            mcontent = new EcmrpRecFragment();
            mcontent.setArguments(bundle);

            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.ecmrp_frame, mcontent);
            fragmentTransaction.commit();
        }
    }

    /**
     * Example: going from A to B adds B and hides A; going back from B to A finds A already added,
     * so it just hides B and shows A. A keeps its views and state. The from argument should be the
     * fragment currently visible, because only it is hidden.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mcontent != to) {
            // mcontent is updated before the commit, so a second call with the same target is
            // ignored even before the transaction runs.
            mcontent = to;
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) {
                fragmentTransaction.hide(from).add(R.id.ecmrp_frame, to).commit();
            } else {
                fragmentTransaction.hide(from).show(to).commit();
            }
        }
    }


    public void onClick(View v){
    }

    protected void onDestroy() {
        // The isRecycled check prevents a double recycle. The null check covers a run where no
        // action bar existed and no bitmap was decoded.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}
