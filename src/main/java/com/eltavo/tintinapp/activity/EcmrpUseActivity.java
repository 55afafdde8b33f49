/*
 * Shows one gift-redemption item passed in through the launching Intent and lets the user request
 * it at a shop. onCreate reads the extras, then builds the toolbar, the form and the item details,
 * in that order. Three text watchers set completion flags, and isAllDone turns those flags into
 * the submit button's enabled state. The spinner keeps the chosen quantity in num. Submitting runs
 * sendInfo, which sends the request on a worker thread with its own Looper. A success dialog leads
 * back to EcmrpActivity, and onDestroy releases the bitmap and any open dialogs.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.EcmrpManager;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EcmrpUseActivity extends BaseActivity {
    private static final String TAG = "EcmrpUseActivity";
    /**
     * Request type passed to EcmrpManager.sendEcmrpReq with every redemption sent from this
     * screen.
     */
    private static final int ECMRPREC_REG = 2;

    private SharedPreferences settings;
    /**
     * Back-arrow image decoded in initSelfActionBar; onDestroy recycles it.
     */
    private Bitmap bitmap;

    private Activity activity;
    private AlertDialog alertDialog;
    private ProgressDialog pDialog;

    private Ecmrp ecmrp;

    private ScrollView scrollview_ecmrp_info;

    private TextView txt_ecmrp_name;
    private ImageView img_ecmrp_big;
    private TextView txt_ecmrp_total;
    private TextView txt_ecmrp_limit;
    private TextView txt_ecmrp_note;
    private TextView txt_ecmrp_time;

    private EditText txt_rec_cardno1;
    private EditText txt_rec_cardno3;
    private EditText txt_rec_tel;
    private Spinner sp_rec_no;

    private Button btn_submit;

    /**
     * Each flag is true only while its field holds acceptable input; isAllDone enables submit only
     * when all three are true.
     */
    private boolean isCardno1Done = false;
    private boolean isCardno3Done = false;
    private boolean isTelDone = false;

    private String myshop_name = "";
    private String myshop_id = "";
    /**
     * Read from the Intent with 0 as the default when the extra is absent.
     */
    private int remain = 0;
    /**
     * Text of the selected spinner entry, such as "2". It stays empty until the spinner reports a
     * selection, and onSubmitClick then sends nothing.
     */
    private String num = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_ecmrp_use);
        activity = this;

        try{
            Intent intent = getIntent();
            myshop_id = intent.getStringExtra("myshop_id");
            myshop_name = intent.getStringExtra("myshop_name");
            remain = intent.getIntExtra("remain", 0);
            Bundle mybundle = null;
            if(intent.hasExtra("bundle"))
                mybundle = intent.getBundleExtra("bundle");
            if(null == mybundle){
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }
            // The item must be read before initObjView and initImgView, since both dereference
            // ecmrp.
            ecmrp = mybundle.getParcelable("ecmrp");
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            initSelfActionBar();
            initObjView();
            initImgView();
        }catch(Exception e){
            String errMsg = (null != e.getMessage()) ? e.getMessage() : "error";
            Log.e(TAG, errMsg);
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * The arrow is decoded at a size from Utility.getSuitableIconLength so both sides match the
     * size that method returns. The decoded bitmap goes in a field so it can be recycled later.
     */
    private void initSelfActionBar() throws NullPointerException{
        setSupportActionBar((Toolbar) findViewById(R.id.default_toolbar));
        if(null != getSupportActionBar()){
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);

            final int mylength = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, mylength, mylength);

            Drawable backArrow = new BitmapDrawable(getResources(), bitmap);
            mActionBar.setHomeAsUpIndicator(backArrow);
        }
    }

    /**
     * Wires up the form. The second card field must hold exactly 4 characters after trimming, and
     * the phone field needs at least one. Finishing a card field moves focus forward, and emptying
     * a later field moves focus back one field.
     */
    private void initObjView() throws NullPointerException{
        txt_ecmrp_name = (TextView) findViewById(R.id.txt_ecmrp_name);
        img_ecmrp_big = (ImageView) findViewById(R.id.img_ecmrp_big);
        txt_ecmrp_total = (TextView) findViewById(R.id.txt_ecmrp_total);
        txt_ecmrp_limit = (TextView) findViewById(R.id.txt_ecmrp_limit);
        txt_ecmrp_note = (TextView) findViewById(R.id.txt_ecmrp_note);
        txt_ecmrp_time = (TextView) findViewById(R.id.txt_ecmrp_time);
        txt_rec_cardno1 = (EditText) findViewById(R.id.txt_rec_cardno1);
        txt_rec_cardno3 = (EditText) findViewById(R.id.txt_rec_cardno3);
        txt_rec_tel = (EditText) findViewById(R.id.txt_rec_tel);
        sp_rec_no = (Spinner) findViewById(R.id.sp_rec_no);
        btn_submit = (Button) findViewById(R.id.btn_submit);

        scrollview_ecmrp_info = (ScrollView) findViewById(R.id.scrollview_ecmrp_info);
        scrollview_ecmrp_info.setScrollbarFadingEnabled(false);
        scrollview_ecmrp_info.setVerticalScrollBarEnabled(true);

        // The button starts disabled because all three completion flags start false.
        setBtnEnable(false);

        txt_rec_cardno1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only a trimmed length of exactly 4 counts. "12 3" trims to 4 characters and
                // counts; "123" or a 5th character clears the flag.
                if(s.toString().trim().length()==4){
                    isCardno1Done = true;
                    txt_rec_cardno3.requestFocus();
                }
                else
                    isCardno1Done = false;
                isAllDone();
            }
        });
        txt_rec_cardno3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length()==4){
                    isCardno3Done = true;
                    txt_rec_tel.requestFocus();
                }
                else
                    isCardno3Done = false;
                // When this field is cleared by deleting, focus returns to the first card field so
                // the user can keep correcting backwards.
                if(s.toString().trim().isEmpty())
                    txt_rec_cardno1.requestFocus();
                isAllDone();
            }
        });
        txt_rec_tel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-blank text counts as a phone number; no format is checked.
                isTelDone = (s.toString().trim().length() > 0);
                if(s.toString().trim().isEmpty())
                    txt_rec_cardno3.requestFocus();

                isAllDone();
            }
        });

        // Builds the quantity choices from 1 up to the per-card limit. The loop increments inside
        // the add, so a limit of 3 gives "1", "2", "3". A limit of 0 gives an empty spinner, and
        // num stays empty.
        int mylimit = ecmrp.getMaxlimit();
        List<String> maxlimit = new ArrayList<>();
        for(int i=0; i<mylimit; ){
            maxlimit.add(Integer.toString(++i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_ecmrp, maxlimit.toArray(new String[0]));
        adapter.setDropDownViewResource(R.layout.spinner_item_ecmrp);
        sp_rec_no.setAdapter(adapter);
        sp_rec_no.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                num = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A non-zero point cost is appended to the label, so shop "A" with 50 points reads
        // "A兌換(50點)". A cost of 0 leaves just the shop name and "兌換".
        String btmText = (ecmrp.getPnt() != 0) ?
                myshop_name+"兌換("+ecmrp.getPnt()+"點)" : myshop_name+"兌換";

        btn_submit.setText(btmText);
    }

    /**
     * Besides toggling enabled, this swaps between the full and the translucent blue so the
     * disabled state is visible.
     */
    private void setBtnEnable(boolean enable){
        btn_submit.setEnabled(enable);

        if(enable)
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
        else
            btn_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
    }
    private void isAllDone(){
        setBtnEnable(isCardno1Done && isCardno3Done && isTelDone);
    }

    private void initImgView() throws NullPointerException{
        // The image URL is the fixed template path with the item's big-image file name appended.
        String mysrc = "https://www.shop.example/Template/redpoint/" + ecmrp.getBimg();
        // The hourly signature makes Glide refetch the image at most once per hour
        Glide.with(this)
                .load(mysrc)
                .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.loading_placeholder)
                .thumbnail(1.0f).dontTransform()
                .into(img_ecmrp_big);

        txt_ecmrp_name.setText(ecmrp.getName());

        // The limit text is only set when a limit exists; a 0 limit is logged and the view keeps
        // its layout text.
        if(ecmrp.getMaxlimit()!=0) {
            String str_limit = "一卡限兌" + ecmrp.getMaxlimit() + "組";
            txt_ecmrp_limit.setText(str_limit);
        }
        else{
            Log.d(TAG, " NO COUNT: " + ecmrp.getMaxlimit());
        }

        txt_ecmrp_total.setVisibility(View.GONE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        // Run date and deadline are both formatted as yyyy-MM-dd and shown as one range.
        String str_time = formatter.format(ecmrp.getRundate()) +" ~ "+ formatter.format(ecmrp.getDeadline())+"為止";
        txt_ecmrp_time.setText(str_time);

        txt_ecmrp_note.setText(ecmrp.getNote());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops a fragment back-stack entry when one exists, and otherwise
                // behaves like the back key.
                if (getFragmentManager().getBackStackEntryCount() == 0)
                    super.onBackPressed();
                else
                    getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for views routed here; only btn_submit acts. The two 4-character card parts
     * are joined into one 8-character string, and the request goes out only when a quantity has
     * been selected.
     */
    public void onSubmitClick(View view) {
        switch (view.getId()){
            case R.id.btn_submit:
                String co = txt_rec_cardno1.getText().toString().trim()
                        + txt_rec_cardno3.getText().toString().trim();
                if(num.isEmpty())
                    break;
                int no = Integer.parseInt(num);
                String tel = txt_rec_tel.getText().toString().trim();
                sendInfo(co, no, tel, ecmrp.getRpid());
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press the button. CLEAR_TOP returns to an
     * existing EcmrpActivity below this one, removing the screens above it, and then this activity
     * finishes.
     */
    private void doneEcmrp(String title, String msg){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(EcmrpUseActivity.this, EcmrpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                EcmrpUseActivity.this.finish();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a blocking progress dialog, then does the request on a new thread. Field values are
     * copied into final locals so the anonymous callback can capture them.
     */
    public void sendInfo(String mycustno, final int mynum, String mytelno, final int myrpid){
        // The fixed prefix is prepended to the 8 characters the user typed to form the card number
        // that is sent.
        String str_cardno1 = "XXXXXXXX"+mycustno;
        final String mycardno = str_cardno1;

        final String myshop_id = this.myshop_id;
        final String myshop_name = this.myshop_name;

        final EcmrpManager ecmrpManager = new EcmrpManager();

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("兌換中, 請稍候...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        Thread mythread = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    // Gives the worker thread a message queue, so the thread stays alive and keeps
                    // looping after sendEcmrpReq returns until a callback quits the loop.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();

                    ecmrpManager.sendEcmrpReq(mycardno, mytelno, myshop_id, mynum, myrpid, ECMRPREC_REG,
                        new VolleyCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                // The server's result text becomes the dialog title, and the
                                // message names the shop.
                                doneEcmrp(result.toString(), "於"+myshop_name+"兌換贈品成功!!");
                                pDialog.dismiss();
                                looper.quit();
                            }

                            @Override
                            public void onFailure(String result) {
                                Log.d(TAG, "RESULT: "+result);
                                // An empty failure result is shown as a prompt to enable the
                                // network connection; any other result is shown as-is.
                                if(result.isEmpty())
                                    Toast.makeText(activity, "請啟用網路連線以修改贈品兌換申請", Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                                pDialog.dismiss();
                                looper.quit();
                            }

                            @Override
                            public void on404Failure(String result) {
                                // A 404 is reported the same way as any other failure.
                                onFailure(result);
                            }
                        }
                    );

                    // Blocks until onSuccess or onFailure calls looper.quit(); without that quit
                    // the thread would never end.
                    Looper.loop();
                }catch(Exception e){
                    String errMsg = (null != e.getMessage()) ? e.getMessage() : "error";
                    Log.e(TAG, errMsg);
                }finally{
                    // Runs after the loop ends or after an exception, so the progress dialog is
                    // also closed when the request throws.
                    pDialog.dismiss();
                }
            }
        });

        mythread.start();
    }

    @Override
    protected void onDestroy() {
        // Frees the back-arrow pixels once the screen is gone; the null check covers the case
        // where onCreate finished before the toolbar was built.
        if(null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Dismisses any progress or result dialog still showing so no window outlives its
        // activity.
        if(null != pDialog)
            pDialog.dismiss();
        if(alertDialog!=null)
            alertDialog.dismiss();

        super.onDestroy();
    }
}
