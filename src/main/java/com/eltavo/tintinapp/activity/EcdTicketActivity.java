/*
 * Gates a two-tab ticket screen behind a login and two server checks run one after the other, then
 * hosts its two list fragments. onCreate reads the member number from the session and the local
 * member store. Without one it sends the user to login; otherwise the e-payment check runs. Its
 * success posts a message whose handling starts the health-fund check, and that success posts a
 * message whose handling adds the first fragment. The progress dialog field is shared: each step
 * dismisses the previous spinner before showing its own. Until initFragment has run,
 * fragmentManager stays null and taps do nothing; afterwards mcontent tracks the visible fragment.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.EpayVerifyVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.fragment.EcdTicketMyItemFragment;
import com.eltavo.tintinapp.fragment.EcdTicketShopItemFragment;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CopyrightConstant;
import com.eltavo.tintinapp.utility.Utility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gate screen for the storage-ticket feature. It shows its fragments only after two server checks
 * pass in order: e-payment activated, then health-fund account present. A 404 from either check
 * offers activation; either answer closes the screen, enabling after opening the activation
 * screen.
 */
public class EcdTicketActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EcdTicketActivity.class.getSimpleName();
    private Activity activity;
    private Context context;
    private ImageButton img_btn_ecdt_my, img_btn_ecdt_shop , img_btn_ecdt_rec ;
    /**
     * Decoded back-arrow icon used for the toolbar's home indicator, kept so onDestroy can recycle
     * it.
     */
    private Bitmap bitmap;
    private EcmemberDao ecmemberDao;
    private SessionManager session;
    private ProgressDialog pDialog;
    /**
     * Kept because initFragment runs long after onCreate, once the asynchronous checks finish, and
     * still needs to know whether this is a recreation.
     */
    private Bundle savedInstanceState;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * mcontent is the fragment currently shown in ecdticket_frame; it stays null until
     * initFragment or recreation sets it.
     */
    private Fragment ecdTicketShopItemFragment, ecdTicketMyItemFragment, mcontent;
    /**
     * Read once in onCreate. An empty value means not logged in, and checkEchealthAcc reads this
     * field instead of asking the session again.
     */
    private String mymberno;
    /**
     * Four message codes: a no/has pair for each of the two checks, produced by the check
     * callbacks and consumed only by the handler below.
     */
    private static final int MSG_NO_EPAY = 0;
    private static final int MSG_HAS_EPAY = 1;
    private static final int MSG_NO_ECHEALTH = 2;
    private static final int MSG_HAS_ECHEALTH = 3;



    /**
     * Built with the no-argument constructor, so it uses the looper of the thread constructing the
     * activity, the main thread here. Every dialog and fragment step that follows a check result
     * runs from here.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A finished or destroyed screen (also the old one after a recreation) shows no
            // dialog, starts no second check and adds no fragment.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // E-payment is active, so drop the spinner and start the second check; the health-fund
            // check therefore never starts before this one passes.
            if (msg.what == MSG_HAS_EPAY) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                checkEchealthAcc();

            } else if (msg.what == MSG_NO_EPAY) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
               Log.d(TAG," xxxxxxxx ");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("啟用電子支付服務");
                builder.setMessage("寄庫服務需要啟用電子支付, 請問是否要啟用?");
                // Not cancelable, so the user has to choose. Both buttons close the screen;
                // enabling opens the activation screen first.
                builder.setCancelable(false);
                builder.setPositiveButton("啟用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(activity, CopyRightActivity.class);

                        // The extra tells the activation screen which service to activate; the
                        // health-fund branch sends ECHEALTH under the same key.
                        intent.putExtra("CopyrightConstant", CopyrightConstant.EPAY);
                        startActivity(intent);
                        finish();
                    }
                });

                builder.setNegativeButton("不用了, 謝謝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // The positive button is reached through getButton inside onShow, after show() has
                // built the dialog's buttons, so the color is applied there rather than before
                // show().
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog
                                .getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.tintin_blue_29));

                    }
                });
                dialog.show();


            } else if (msg.what == MSG_NO_ECHEALTH) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                Log.d(TAG," xxxxxxxx ");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("啟用健康金服務");
                builder.setMessage("寄庫服務需要啟用健康金服務, 請問是否啟用?");
                builder.setCancelable(false);
                builder.setPositiveButton("啟用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchToOpenEchealthAcc();
                        finish();
                    }
                });

                builder.setNegativeButton("不用了, 謝謝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog
                                .getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.tintin_blue_29));

                    }
                });
                dialog.show();
            } else if (msg.what == MSG_HAS_ECHEALTH) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                initFragment();
            }
        }
    };


    /**
     * Setup order matters here: context, session and DAO must exist before checkIsLogin, and views
     * are bound before the action bar. Any exception during setup, including the
     * NullPointerException initSelfActionBar declares, ends in a toast and finish, so no
     * half-built screen stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableSnapshot(false);

        setContentView(R.layout.activity_ecdticket);
        try {
            this.context = getApplicationContext();
            this.session = new SessionManager(this.context);
            this.activity = this;
            this.ecmemberDao = new EcmemberDao(this.context);
            this.savedInstanceState = savedInstanceState;
            initObjView();
            initSelfActionBar();
            // Stored in the field because checkEchealthAcc, run later from the handler, reads it.
            mymberno = checkIsLogin();
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
            } else {
                checkIsSetEPayPwd();

            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Both list fragments are created here but not attached. initFragment adds the first one, and
     * switchContent adds the other on its first tap. On recreation, initFragment swaps these fresh
     * instances for the restored ones.
     */
    private void initObjView() {
        this.img_btn_ecdt_my = findViewById(R.id.img_btn_ecdt_my);
        this.img_btn_ecdt_shop = findViewById(R.id.img_btn_ecdt_shop);
        this.img_btn_ecdt_rec = findViewById(R.id.img_btn_ecdt_rec);
        this.img_btn_ecdt_my.setOnClickListener(this);
        this.img_btn_ecdt_shop.setOnClickListener(this);
        this.img_btn_ecdt_rec.setOnClickListener(this);
        this.ecdTicketShopItemFragment = new EcdTicketShopItemFragment();
        this.ecdTicketMyItemFragment = new EcdTicketMyItemFragment();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ecdt_menu, menu);
        return true;
    }

    /**
     * Called only from the MSG_HAS_ECHEALTH branch. Setting fragmentManager here is also what
     * unlocks onClick and switchToShopContent.
     */
    private void initFragment() {

        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager has restored the list fragments shown before (among
        // others, such as Glide's). They are taken into the fields and the one not hidden is the
        // content, so the tabs switch among them and no second copy is added.
        if (this.savedInstanceState != null) {
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof EcdTicketMyItemFragment) ecdTicketMyItemFragment = f;
                if (f instanceof EcdTicketShopItemFragment) ecdTicketShopItemFragment = f;
                if ((f == ecdTicketMyItemFragment || f == ecdTicketShopItemFragment) && !f.isHidden()) mcontent = f;
            }
        }
        // Nothing restored: a fresh start, or a recreation before the checks first passed.
        if (mcontent == null) {
            // 首次進來
            mcontent = ecdTicketMyItemFragment;
            // EcdTicketMyItemFragment is the default content. It is added, not replaced, so the
            // shop list can later be added beside it and the two toggled with hide and show.
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.ecdticket_frame, mcontent);
            fragmentTransaction.commit();
        }
    }

    /**
     * Only starts the activation screen; the caller in the health-fund dialog then finishes this
     * activity.
     */
    private void switchToOpenEchealthAcc() {
        Intent intent = new Intent();
        intent.setClass(this, CopyRightActivity.class);
        intent.putExtra("CopyrightConstant", CopyrightConstant.ECHEALTH);
        startActivity(intent);
    }

    /**
     * The back arrow is decoded through BitmapUtils as a square of getSuitableIconLength per side.
     * It is wrapped in a drawable for the home indicator only when an action bar exists after
     * setSupportActionBar.
     */
    private void initSelfActionBar() throws NullPointerException {

        Toolbar toolbar2 = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar2);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, length, length);
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(ob);

        }
    }

    private void initFrag() {

    }

    /**
     * First of the two checks. It re-reads the member number rather than using the field, and
     * falls back to login if it is empty. The spinner is cancelable, so back can hide it while the
     * request continues; the result still arrives and is handled.
     */
    private void checkIsSetEPayPwd() {
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        String mymberno = this.checkIsLogin();
        if (!mymberno.isEmpty()) {
            this.pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            this.pDialog.setMessage("檢查是否有啟用電子支付服務, 請稍候");
            this.pDialog.setIndeterminate(false);
            this.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.pDialog.setCancelable(true);
            this.pDialog.show();
            EpayManager manager = new EpayManager(activity);
            manager.checkIsActivated(mymberno, new EpayVerifyVolleyCallback() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // A mail_notify of "y" or "Y" stores true; a missing key or any other value,
                    // such as "N", stores false. The preference key is written with the spelling
                    // shown, so readers must use the same spelling.
                    boolean mailnotify = result.get("mail_notify") !=null && result.get("mail_notify").equalsIgnoreCase("Y");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    settings.edit().putBoolean("PREF_MAIL_NOFITY", mailnotify).apply();
                    // The next step is posted to the handler instead of running here, so
                    // handleMessage can skip it if the activity is already finishing.
                    Message msg = new Message();
                    msg.what = MSG_HAS_EPAY;
                    handler.sendMessage(msg);
                }

                @Override
                public void onFailure(String errMsg) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();

                }

                @Override
                public void onOtherFailure(Map<String, String> out) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    String description = out.get("description") == null ? "" : out.get("description");
                    Log.e(TAG, " ON FAILURE: " + description);
                    Toast.makeText(activity, description, Toast.LENGTH_LONG).show();

                }

                // A 404 here means e-payment is not activated; the handler turns it into the
                // activation dialog.
                @Override
                public void on404Failure(Map<String, String> out) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Message msg = new Message();
                    msg.what = MSG_NO_EPAY;
                    handler.sendMessage(msg);
                }

                // Shows the server's description, or an empty toast if there is none, then closes
                // the screen. The 401, 405 and 406 callbacks route here, so all four end the same
                // way.
                @Override
                public void on403Failure(Map<String, String> out) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    String description = out.get("description") == null ? "" : out.get("description");
                    Log.e(TAG, " xxxx ON 403 FAILURE: " + description);
                    Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
                    finish();

                }

                @Override
                public void on405Failure(Map<String, String> out) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    on403Failure(out);
                }

                @Override
                public void on406Failure(Map<String, String> out) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    on403Failure(out);
                }

                // Unlike its siblings, this one skips its own dismissal, which on403Failure
                // performs anyway.
                @Override
                public void on401Failure(Map<String, String> out) {
                    on403Failure(out);
                }
            });
        } else {
            switchToMemberLogin();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The home branch counts the back stack of the framework manager from getFragmentManager, not
     * the support manager that holds the list fragments. The rule item opens the policy page in
     * WebActivity. Both branches still fall through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }else if (item.getItemId() == R.id.action_ecdt_rule){
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            String url = "https://www.shop.example/TinTinAppServlet_Test/tintinapp/ecdt_policy";
             intent.putExtra("webUrl", url);
            startActivity(intent);
            Log.d(TAG,"TEST");

        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Second check, reached only from MSG_HAS_EPAY. The spinner is shown before the member-number
     * test; if the number is empty, switchToMemberLogin dismisses it again.
     */
    private void checkEchealthAcc() {
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        this.pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        this.pDialog.setMessage("檢查健康金是否啟用, 請稍候");
        this.pDialog.setIndeterminate(false);
        this.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.pDialog.setCancelable(true);
        this.pDialog.show();

        if (!mymberno.isEmpty()) {
            // The member number is the only value EchealthManager receives for this request.
            String url = mymberno;
            EchealthManager manager = new EchealthManager(activity);
            manager.getAccStatus(url, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // Any parseable JSON object counts as an existing account, and its fields are
                    // not read. A non-JSON body only shows a toast and leaves the screen without
                    // content.
                    try {
                        // only checks that the response is valid JSON
                        new JSONObject(result.toString());
                        Message msg = new Message();
                        msg.what = MSG_HAS_ECHEALTH;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        Log.e(TAG, " 2 ON FAILURE: " + result);
                        Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String errMsg) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                }

                // Here a 404 means there is no health-fund account, which leads to the activation
                // dialog.
                @Override
                public void on404Failure(String errMsg) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Message msg = new Message();
                    msg.what = MSG_NO_ECHEALTH;
                    handler.sendMessage(msg);

                }
            });
        } else {
            switchToMemberLogin();

        }
    }

    private void switchToMemberLogin() {
        // The spinner is dismissed before leaving so its window is not left attached. This
        // activity closes, so login opens once and returns to the screen before this one.
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Returns the stored member number when the session is logged in, otherwise "". A DAO
     * exception is logged and also returns "", so callers treat it as logged out and go to login.
     */
    private String checkIsLogin() {
        if (session.isLoggedIn()) {
            try {
                return ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                return "";
            }
        }
        return "";
    }



    @Override
    public void onClick(View v) {
        // fragmentManager is set only when initFragment runs after both checks succeed. Taps
        // before that are ignored.
        if (fragmentManager == null) {
            return;
        }
        // The record button's branch is empty, so only the shop and my buttons change the content.
        if (v.getId() == R.id.img_btn_ecdt_shop) {
            switchContent(mcontent, ecdTicketShopItemFragment);


        } else if (v.getId() == R.id.img_btn_ecdt_my) {
            switchContent(mcontent, ecdTicketMyItemFragment);

        } else if (v.getId() == R.id.img_btn_ecdt_rec) {

        }
    }

    /**
     * Public entry point to the same shop switch as the tab button, with the same guard against
     * running before initFragment.
     */
    public void switchToShopContent(){
        if (fragmentManager == null) {
            return;
        }
        switchContent(mcontent, ecdTicketShopItemFragment);

    }

    /**
     * Tapping the tab already shown does nothing. For example, with the my list showing and the
     * shop tab tapped for the first time, the shop list is not yet added, so the my list is hidden
     * and the shop list added. Tapping my again hides shop and shows the already-added my list.
     * Hidden fragments stay added, which initFragment's isHidden test relies on after recreation.
     */
    private void switchContent(Fragment from, Fragment to) {

        if (mcontent != to) {
            mcontent = to;
            // Re-fetched on each switch; it is the same support manager initFragment set.
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) { // 先判断是否被add过
                fragmentTransaction.hide(from).add(R.id.ecdticket_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }

    }

    /**
     * Dismisses the spinner so its window does not outlive the activity, and recycles the toolbar
     * bitmap now that the drawable using it goes away with the screen.
     */
    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
