/*
 * Shows the e-pay settings screen. On creation it loads the epay_pref_home XML, routes clicks for
 * six keys to this fragment, builds the session and member DAO, sets up a fingerprint helper, and
 * sends the user to login when no member number is found. Clicks open a terms dialog or start the
 * forgot-password, change-password or web activities. Switch changes arrive through the
 * shared-preference listener, which is registered only while the fragment is resumed. The touch-ID
 * switch is copied to a default-preferences key, and the mail switch is sent to the server, which
 * can reject it and turn the switch back.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.EpayPwdActivity;
import com.eltavo.tintinapp.activity.LoginActivity;
import com.eltavo.tintinapp.activity.VerifyMberActivity;
import com.eltavo.tintinapp.activity.WebActivity;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.fingerprint.FingerPrintAuthCallback;
import com.eltavo.tintinapp.utility.fingerprint.FingerPrintAuthHelper;

public class EpayPrefFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = "EpayPrefFragment";

    /**
     * Key in the default shared preferences that mirrors the PREF_USE_TOUCH_ID switch;
     * onSharedPreferenceChanged writes it.
     */
    private final static String ENABLE_TOUCH_ID = "enable_touch_id";
    private final static String KEY_ADD_EPAY_SHORTCUT = "PREF_ADD_EPAY_SHORTCUT";
    private final static String KEY_ADD_ECHEALTH_SHORTCUT = "PREF_ADD_ECHEALTH_SHORTCUT";
    private final static String KEY_CHANGE_PWD = "PREF_CHANGE_PWD";
    private final static String KEY_PRIVACY = "PREF_PRIVACY";
    private final static String KEY_FORGET_PWD ="PREF_FORGET_PWD";

    /**
     * This key gets the click listener, but onPreferenceClick has no branch for it. Its value is
     * picked up only through onSharedPreferenceChanged.
     */
    private final static String KEY_USE_TOUCH_ID = "PREF_USE_TOUCH_ID";

    private final static String KEY_EINVOICE = "PREF_EINVOICE";
    private final String OFFICAL_EINVOICE_URL = "https://www.einvoice.nat.gov.tw/index";

    private final static String KEY_MAIL_NOTIFY = "PREF_MAIL_NOFITY";

    private FingerPrintAuthHelper mFingerPrintAuthHelper;
    private Context ctx;

    private AlertDialog dialog;
private ProgressDialog pDialog;
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    /**
     * Static, so it is shared by every instance. The fingerprint "unavailable" callbacks set it to
     * false, and nothing in this class sets it back to true.
     */
    private static boolean enable_finger = true;
    /**
     * Stays empty until checkIsLogin finds a member. An empty value means no login, and it is the
     * member number sent with the mail-notify update.
     */
    private String mymberno = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.epay_pref_home);

        findPreference(KEY_CHANGE_PWD).setOnPreferenceClickListener(this);
        findPreference(KEY_PRIVACY).setOnPreferenceClickListener(this);
        findPreference(KEY_FORGET_PWD).setOnPreferenceClickListener(this);
        findPreference(KEY_USE_TOUCH_ID).setOnPreferenceClickListener(this);
        findPreference(KEY_EINVOICE).setOnPreferenceClickListener(this);
        findPreference(KEY_MAIL_NOTIFY).setOnPreferenceClickListener(this);

        //SDK version: Build.VERSION.SDK_INT
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ctx = getContext();
        } else {
            ctx = getActivity();
        }
        // These must be built before initFinger and checkIsLogin, which depend on ctx and the
        // session.
        session = new SessionManager(ctx);
        ecmemberDao = new EcmemberDao(ctx);

        initFinger();

        // With no member number the screen cannot work, so it hands off to login and finishes the
        // host activity.
        mymberno = checkIsLogin();
        if(mymberno.isEmpty()){
            switchToLogin();
        }

    }

    private final String SHORTCUT_EPAY = "EPAY";
    private final String SHORTCUT_ECHEALTH = "ECHEALTH";

    // Broadcasts a "deny" message for the given shortcut after a delay in seconds
    class WaitFor extends AsyncTask<Void, Void, Void> {
        final int waitPeriod;
        final String shortcutId;
        final Context ctx;

        private WaitFor(int waitSeconds, String shortcutId, Context ctx) {
            // The constructor takes seconds but sleep needs milliseconds, so 3 becomes 3000.
            this.waitPeriod = waitSeconds * 1000;
            this.shortcutId = shortcutId;
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The broadcast action is the shortcut id, for example "EPAY". If the sleep is
            // interrupted, the exception skips the broadcast, so nothing is sent.
            try {
                Thread.sleep(waitPeriod);
                Intent intent = new Intent(shortcutId);
                intent.putExtra("msg", "deny");
                ctx.sendBroadcast(intent);
            } catch (InterruptedException e) {
                // ignore error
            }
            return null;
        }
    }



    /**
     * Opens login without an animation, then finishes the host activity when it is still attached,
     * so this screen is not kept behind login.
     */
    private void switchToLogin(){
        Intent intent = new Intent();
        intent.setClass(ctx, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        if(getActivity() != null){
            getActivity().finish();
        }
    }

    /**
     * Returns "" when the session is not logged in. It also returns "" when the member lookup
     * throws, after logging the message or the word "error".
     */
    private String checkIsLogin(){
        String memberno = "";
        if(session.isLoggedIn()){
            try{
                memberno = ecmemberDao.getAllEcmember().getMberno();
            }catch (Exception e){
                Log.e(TAG, e.getMessage() !=null? e.getMessage():"error");
            }
        }
        return memberno;
    }

    private void initFinger(){
        // initial fingerprint
        mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(ctx, new FingerPrintAuthCallback() {
            @Override
            public void onNoFingerPrintHardwareFound() {
                Log.d(TAG, "沒有指紋裝置");
                enable_finger = false;
            }

            @Override
            public void onNoFingerPrintRegistered() {
                Log.d(TAG, "沒有註冊指紋");
                enable_finger = false;
            }

            @Override
            public void onBelowMarshmallow() {
                Log.d(TAG, "指紋辨識不支援Android 6.0以下版本");
                enable_finger = false;
            }

            @Override
            public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
                Log.d(TAG, "認證成功");
            }

            @Override
            public void onAuthFailed(int errorCode, String errorMessage) {
                switch (errorCode) {
                    case 843:
                        Log.d(TAG, "重新再掃描一次");
                        break;
                    case 566:
                        Log.d(TAG, "無法使用指紋辨識");
                        break;
                    case 456:
                        Log.d(TAG, "找不到這個指紋");
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites ctx with the container's context each time the view is created.
        ctx  = container.getContext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The key checks are separate ifs, but the keys differ, so at most one branch runs. Any
        // exception while building the terms dialog is logged, not thrown.
        if (preference.getKey().equals(KEY_PRIVACY)) {
            // Actions on click
            Log.d(TAG, "PRIVACY");
            try{
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_check_privacy_epay, null);
                Button btnYes = (Button) view.findViewById(R.id.btn_confirm);
                Button btnNo = (Button) view.findViewById(R.id.btn_cancel);
                btnYes.setEnabled(true);
                // The terms dialog keeps only the confirm button, relabelled, and pressing it just
                // closes the dialog.
                btnNo.setVisibility(View.GONE);
                btnYes.setText("確定");

                builder.setView(view);
                builder.setTitle("服務條款").setCancelable(true);

                // The dialog is stored in the field before the button listener is set, so the
                // listener can dismiss it and onDestroyView can close it too.
                dialog = builder.create();
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }catch (Exception e){
                Log.e(TAG, e.getMessage() !=null? e.getMessage():"error");
            }
        }

        if(preference.getKey().equals(KEY_FORGET_PWD)){
            Intent intent = new Intent();
            // "F" tells the verification activity this is the forgot-password flow.
            intent.putExtra("verify_type", "F"); // forget password
            intent.setClass(ctx, VerifyMberActivity.class);
            startActivity(intent);
        }

        if (preference.getKey().equals(KEY_CHANGE_PWD)){
            Intent intent = new Intent();
            intent.setClass(ctx, EpayPwdActivity.class);
            // Opens the password screen asking for the old password, with no barcode source
            // attached.
            intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.OLD_PASSWORD);
            intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.NONE);
            startActivity(intent);
        }

        if (preference.getKey().equals(KEY_EINVOICE)){
            Intent intent = new Intent();
            intent.setClass(ctx, WebActivity.class);
            intent.putExtra("webUrl", OFFICAL_EINVOICE_URL);
            startActivity(intent);
        }

        // Returning false lets the preference's own click handling run. For the switches, that is
        // the toggle which then triggers onSharedPreferenceChanged.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // sharedPrefs is the screen's preference store, while globalPrefs is the default
        // preferences of ctx.
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (key.equals(KEY_USE_TOUCH_ID)) {
            boolean enable = sharedPrefs.getBoolean(KEY_USE_TOUCH_ID, false);
            Log.d(TAG, "xx KEY_USE_TOUCH_ID: " + enable);
            // apply() writes asynchronously, so a read straight after may still see the old value
            // in storage.
            globalPrefs.edit().putBoolean(ENABLE_TOUCH_ID, enable).apply();
        }

        if (key.equals(KEY_MAIL_NOTIFY)) {
            boolean mail_notify = sharedPrefs.getBoolean(KEY_MAIL_NOTIFY, false);
            // update to server
            Log.d(TAG, "KEY_MAIL_NOTIFY: " + mail_notify);
            // Uses the member number found in onCreate, which is "" if the lookup failed.
            updateMailNotify(mymberno, mail_notify);
        }
    }

    // Return true is enable we need finger lock
    private boolean enableFingerLock() {
        return enable_finger;
    }

    private void updateMailNotify(String memberno, final boolean mail_notify){
        final Preference mailPref = getPreferenceScreen().findPreference(KEY_MAIL_NOTIFY);
        // The switch is disabled while the request is in flight, so no second change can be sent
        // before the reply.
        mailPref.setEnabled(false);
        // A snapshot of ctx, so the success callback still has a context even if onDetach clears
        // the field first.
        final Context context = ctx;

        // The server gets "Y" for on and "N" for off.
        String notify = mail_notify ? "Y": "N";
        new EpayManager(ctx).updateMailNoify(memberno, notify, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        getPreferenceScreen().findPreference(KEY_MAIL_NOTIFY).setEnabled(true);
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean(KEY_MAIL_NOTIFY, mail_notify).apply();
                    }

                    @Override
                    public void onFailure(String result) {
                        // refused: the switch goes back, without sending the old value again
                        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(EpayPrefFragment.this);
                        ((android.preference.TwoStatePreference) mailPref).setChecked(!mail_notify);
                        if (isResumed()) getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(EpayPrefFragment.this);
                        getPreferenceScreen().findPreference(KEY_MAIL_NOTIFY).setEnabled(true);
                    }

                    @Override
                    public void on404Failure(String result) {
                        // A 404 reply is handled the same way as any other failure: the switch is
                        // reverted and re-enabled.
                        onFailure(result);
                    }
                }
        );
    }

    @Override public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes made while the fragment is not
        // resumed are never reported.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Closes any dialogs held in fields before the view goes away, so none outlive the view.
        if (dialog != null) dialog.dismiss();
        if (pDialog != null) pDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // From API 23 this overload supplies ctx, and the Activity overload below handles older
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            this.ctx = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach ctx is null, so any code that still runs afterwards and reads the field
        // gets null.
        ctx = null;
    }

    /*
     * Deprecated on API 23
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On versions below API 23, ctx is replaced only when it already holds an Activity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if (ctx instanceof Activity){
                ctx =activity;
            }
        }
    }
}
