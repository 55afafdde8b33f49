/*
 * Shows the app's settings screen from the pref_home XML and acts on its rows: clearing caches, a
 * terms notice, a paper-DM unsubscribe form, the store page, phone rebinding, and member actions
 * that need a logged-in session. onCreate attaches this fragment as the click listener for the
 * clickable rows, enables the member rows from SessionManager's login state and loads the stored
 * Ecmember. onPreferenceClick then dispatches on the row key. Editing member info or the password
 * first goes through checkPwd, which verifies the password with MemberManager and writes the
 * returned record through saveInfoToDB or updateInfoToDB before opening the next screen. The
 * dialog and pDialog fields hold the latest dialogs so onDestroyView can dismiss them, and changes
 * to the two FCM preference keys are handled in onSharedPreferenceChanged only while the fragment
 * is resumed.
 */
package com.eltavo.tintinapp.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.LoginActivity;
import com.eltavo.tintinapp.activity.MemberChangePwdActivity;
import com.eltavo.tintinapp.activity.MemberInfoActivity;
import com.eltavo.tintinapp.activity.VerifyMberActivity;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.DMManager;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.cache.FileCache;
import com.eltavo.tintinapp.model.cache.MemoryCache;
import com.eltavo.tintinapp.utility.GlideCacheUtil;
import com.eltavo.tintinapp.utility.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the rows wired in onCreate and as the shared-preference change
 * listener; the change listener is registered only between onResume and onPause.
 */
public class PrefFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PrefFragment.class.getSimpleName();
    /**
     * Each key must match a key in the pref_home XML; findPreference returns null for an unknown
     * key, and the listener setup in onCreate would then throw a NullPointerException.
     */
    private static final String KEY_CLRAR_CACHE = "PREF_CLEAN_CACHE";
    private static final String KEY_PRIVACY = "PREF_APP_PRIVACY";
    private static final String KEY_UNSUBSCRIBE_DM = "PREF_UNSUBSCRIBE_DM";
    private static final String KEY_APP_VER = "PREF_APP_VER";
    private static final String KEY_APP_RATE = "PREF_APP_RATE";
    private static final String KEY_EPAY_CHANGEPHONE = "PREF_REBINDPHONE";
    private static final String KEY_LOGOUT_MBERNO = "PREF_LOGOUT_MBERNO";
    private static final String KEY_CHANGE_MBERINFO = "PREF_CHANGE_MBERINFO";
    private static final String KEY_CHANGE_MBERPWD = "PREF_CHANGE_MBERPWD";
    /**
     * Created in onCreate only when a context is available; its login state is read in onCreate,
     * onPreferenceClick and logoutMber.
     */
    private SessionManager session;
    /**
     * Member record loaded from the local database in onCreate while logged in; checkPwd reads its
     * mberno, so it must be non-null before a password check can send a request.
     */
    private Ecmember ecmember;
    /**
     * Replaced with a fresh instance in checkPwd's success callback before the member record is
     * saved or updated.
     */
    private EcmemberDao ecmemberDao;
    /**
     * Holds whichever alert dialog was created last (terms notice, DM unsubscribe form or password
     * check); each new dialog overwrites it, and button handlers dismiss through it.
     */
    private AlertDialog dialog;
    /**
     * Spinner shown while a network request runs; each request callback dismisses it, and
     * onDestroyView dismisses it again.
     */
    private ProgressDialog pDialog;
    /**
     * Selects which screen checkPwd opens after the password has been verified.
     */
    private enum CHANGE_MODE { MBERINFO, PWD }

    /**
     * Context used for DAOs, toasts and caches; set in onAttach, onCreate and onCreateView, and
     * cleared in onDetach.
     */
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the Pref from the XML resource
        addPreferencesFromResource(R.xml.pref_home);

        // Each of these clickable rows is routed to this fragment's onPreferenceClick, which
        // dispatches on the row key.
        Preference clearCache = findPreference(KEY_CLRAR_CACHE);
        clearCache.setOnPreferenceClickListener(this);
        Preference privacy = findPreference(KEY_PRIVACY);
        privacy.setOnPreferenceClickListener(this);
        Preference unsubedm = findPreference(KEY_UNSUBSCRIBE_DM);
        unsubedm.setOnPreferenceClickListener(this);
        Preference rate = findPreference(KEY_APP_RATE);
        rate.setOnPreferenceClickListener(this);
        Preference logout = findPreference(KEY_LOGOUT_MBERNO);
        logout.setOnPreferenceClickListener(this);
        Preference change_info = findPreference(KEY_CHANGE_MBERINFO);
        change_info.setOnPreferenceClickListener(this);
        Preference change_pwd = findPreference(KEY_CHANGE_MBERPWD);
        change_pwd.setOnPreferenceClickListener(this);
        Preference app_ver = findPreference(KEY_APP_VER);
        // The version row only gets a fixed title; no click listener is attached to it.
        app_ver.setTitle("APP版本：1.9.4");
        Preference rebind_phone = findPreference(KEY_EPAY_CHANGEPHONE);
        rebind_phone.setOnPreferenceClickListener(this);

        // getContext exists on this fragment class only from API 23, so older devices fall back to
        // the hosting activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ctx = getContext();
        } else {
            ctx = getActivity();
        }

        if (ctx != null){
            session = new SessionManager(ctx);
        }

        ecmemberDao = new EcmemberDao(ctx);

        // Member-only rows are enabled or disabled from the session state at creation time. The
        // rebind-phone row also needs PREF_EPAY_ISEXIST to be true, which defaults to false when
        // the key is absent.
        boolean is_loggedin_now = session.isLoggedIn();
        if (is_loggedin_now){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean is_epay_exist = pref.getBoolean("PREF_EPAY_ISEXIST", false);
            getPreferenceScreen().findPreference(KEY_EPAY_CHANGEPHONE).setEnabled(is_epay_exist);
            getPreferenceScreen().findPreference(KEY_LOGOUT_MBERNO).setEnabled(true);
            getPreferenceScreen().findPreference(KEY_CHANGE_MBERINFO).setEnabled(true);
            getPreferenceScreen().findPreference(KEY_CHANGE_MBERPWD).setEnabled(true);
        } else {
            getPreferenceScreen().findPreference(KEY_EPAY_CHANGEPHONE).setEnabled(false);
            getPreferenceScreen().findPreference(KEY_LOGOUT_MBERNO).setEnabled(false);
            getPreferenceScreen().findPreference(KEY_CHANGE_MBERINFO).setEnabled(false);
            getPreferenceScreen().findPreference(KEY_CHANGE_MBERPWD).setEnabled(false);
        }

        // While logged in, the stored member is loaded and a display name is chosen: the name when
        // it is non-empty, otherwise the mobile number masked when it has at least 10 characters,
        // otherwise the member number.
        if (session.isLoggedIn()) {
            try {
                ecmember = ecmemberDao.getAllEcmember();
                String account_name = "";
                if (ecmember.getName() != null && !ecmember.getName().isEmpty())
                    account_name = ecmember.getName();
                else if (ecmember.getMobile().length() >= 10) {
                    // Mask the middle digits of the mobile number
                    StringBuilder sb = new StringBuilder(ecmember.getMobile());
                    // Indices 4 to 6 are replaced, so a mobile of 0123456789 becomes 0123***789;
                    // the length check guarantees those indices exist.
                    sb.setCharAt(4, '*');
                    sb.setCharAt(5, '*');
                    sb.setCharAt(6, '*');
                    account_name = sb.toString();
                }
                else {
                    account_name = ecmember.getMberno();
                }
            } catch (Exception e){
                // Any failure, including a null member from getAllEcmember, is only logged, so
                // ecmember may remain null for later password checks.
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's context replaces ctx each time the view is created, and later click
        // handling uses it.
        ctx = container.getContext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Each key test below is a separate if rather than an else-if; because the keys are
        // distinct, one branch runs per click.
        Log.d(TAG, "xxxx preference.getKey(): " + preference.getKey());
        // Clears the FileCache and MemoryCache, Glide's image caches, and then every entry under
        // the system cache directory.
        if (preference.getKey().equals(KEY_CLRAR_CACHE)) {
            Log.d(TAG, "CLEAR CACHE");
            FileCache fileCache = new FileCache(ctx);
            fileCache.clear();
            MemoryCache memoryCache = new MemoryCache();
            memoryCache.clear();
            new GlideCacheUtil().clearImageAllCache(ctx.getApplicationContext());
            // A numDays value of 0 puts the age cutoff at the current time, so every file and
            // every emptied subdirectory is deleted; see clearCacheFolder.
            clearCache(ctx, 0);
            Toast toast = Toast.makeText(ctx, "快取已清除完成", Toast.LENGTH_LONG);
            toast.show();
        }

        // Reuses the privacy-check layout as a read-only notice: the cancel button is hidden and
        // the confirm button becomes an always-enabled close button.
        if (preference.getKey().equals(KEY_PRIVACY)) {
            Log.d(TAG, "PRIVACY");
            AlertDialog.Builder builder;
            try {
                builder = new AlertDialog.Builder(ctx);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView;

                dialogView = inflater.inflate(R.layout.dialog_check_privacy, null);
                Button btn_confirm = dialogView.findViewById(R.id.btn_confirm);
                Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
                btn_confirm.setEnabled(true);
                // With cancel hidden, the dialog closes through the confirm button or through
                // back, which setCancelable(true) allows.
                btnCancel.setVisibility(View.GONE);
                btn_confirm.setText("確定");
                builder.setView(dialogView);
                builder.setTitle("服務條款").setCancelable(true);
                dialog = builder.create();
                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }

        }

        // Builds a form that asks for a name and phone number and sends them through
        // DMManager.unDMScribe.
        if (preference.getKey().equals(KEY_UNSUBSCRIBE_DM)) {
            final Activity myactivity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(myactivity);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_unsubscribedm, null);
            builder.setView(dialogView);
            builder.setTitle("取消紙本DM申請").setCancelable(true);
            final Button btn_confirm = dialogView.findViewById(R.id.btn_undm_confirm);
            Button btnCancel = dialogView.findViewById(R.id.btn_undm_cancel);
            // Confirm starts disabled; the two watchers below are the only code that enables it.
            btn_confirm.setEnabled(false);
            final TextView txt_undm_username = dialogView.findViewById(R.id.txt_undm_username);
            final TextView txt_undm_usertel = dialogView.findViewById(R.id.txt_undm_usertel);
            dialog = builder.create();

            // The progress dialog is created up front and shown only once the confirm button sends
            // the request.
            pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
            final DMManager dmMamager = new DMManager();
            // Both watchers run the same check because either field can be the one that becomes
            // empty or filled. For example, a name with an empty phone field keeps the button
            // disabled.
            txt_undm_username.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    btn_confirm.setEnabled(txt_undm_username.getText().length() != 0 && txt_undm_usertel.getText().length() != 0);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            txt_undm_usertel.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    btn_confirm.setEnabled(txt_undm_username.getText().length() != 0 && txt_undm_usertel.getText().length() != 0);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inputs are sent exactly as typed, without trimming.
                    String undm_name = txt_undm_username.getText().toString();
                    String undm_tel = txt_undm_usertel.getText().toString();

                    // The spinner cannot be cancelled, so the user waits for one of the callbacks
                    // below, each of which dismisses it.
                    pDialog.setMessage("送出取消紙本DM寄送請求,請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();

                    // The form dialog stays open after the request; only the spinner is closed,
                    // and the server's result or error message is shown as a toast.
                    dmMamager.unDMScribe(undm_name, undm_tel, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (pDialog != null) pDialog.dismiss();

                            // Toasts use the activity captured when the row was clicked, because
                            // this callback runs later.
                            Toast toast = Toast.makeText(myactivity, result.toString(), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            if (pDialog != null) pDialog.dismiss();

                            Log.e(TAG, errMsg);
                            Toast toast = Toast.makeText(myactivity, errMsg, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void on404Failure(String errMsg) {
                            // A 404 response is reported exactly like any other failure.
                            onFailure(errMsg);
                        }
                    });
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the form without sending anything.
                    dialog.cancel();
                }
            });

            dialog.show();
        }

        // Opens the store listing for this app's package through the market: scheme.
        // resolveActivity returns null when no installed app handles that scheme, and in that case
        // a toast is shown instead of starting the intent.
        if(preference.getKey().equals(KEY_APP_RATE)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="+getActivity().getPackageName()));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
            else{
                Toast toast = Toast.makeText(getActivity(), "您的手機沒有安裝Google Play", Toast.LENGTH_LONG);
                toast.show();
            }
        }

        // Passes the verify_type extra C to VerifyMberActivity. If the session has ended since the
        // row was enabled, the login screen opens instead.
        if(preference.getKey().equals(KEY_EPAY_CHANGEPHONE)){
            if (session.isLoggedIn()){
                Intent i = new Intent();
                i.putExtra("verify_type", "C");
                i.setClass(ctx, VerifyMberActivity.class);
                startActivity(i);
            } else {

                Intent i = new Intent();
                i.setClass(ctx, LoginActivity.class);
                startActivity(i);
            }
        }

        // Both member edit rows require the current password first; the mode decides which screen
        // opens after verification.
        if(preference.getKey().equals(KEY_CHANGE_MBERINFO)){
            checkPwd(CHANGE_MODE.MBERINFO);
        }

        if(preference.getKey().equals(KEY_CHANGE_MBERPWD)){
            checkPwd(CHANGE_MODE.PWD);
        }

        if(preference.getKey().equals(KEY_LOGOUT_MBERNO)){
            logoutMber();
        }
        // Always returns false, so the click is not reported as handled and the framework may
        // still apply the row's own default handling.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two FCM keys are handled, and any other key falls through. Each stored boolean
        // is read back from the default SharedPreferences, with false as the default.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean is_event_enabled = false;

        if (key.equals("PREF_EVENT_FCM_ENABLE")) {
            is_event_enabled = pref.getBoolean("PREF_EVENT_FCM_ENABLE", false);
            Log.d(TAG, " EVENT CHANGED");
            // Enabling subscribes to the event topic and disabling unsubscribes from it, so the
            // subscription follows the stored value.
            if (is_event_enabled)
                FcmManager.getInstance().subscribeFcmTopic("event");
            else
                FcmManager.getInstance().unSubscribeFcmTopic("event");

            // Writes back the value that was just read, which leaves the stored boolean unchanged.
            pref.edit().putBoolean("PREF_EVENT_FCM_ENABLE", is_event_enabled).apply();
        }
        else if (key.equals("PREF_MEMBER_FCM_ENABLE")) {
            Boolean is_member_enabled = pref.getBoolean("PREF_MEMBER_FCM_ENABLE", false);
            Log.d(TAG, " MEMBER CHANGED");
            // Only disabling has an effect here: member topics are unregistered, and enabling
            // subscribes to nothing in this method.
            if (!is_member_enabled){
                Utility.unregMberTopic(ctx);
            }
            pref.edit().putBoolean("PREF_MEMBER_FCM_ENABLE", is_member_enabled).apply();
        }
    }

    /**
     * Delete the files older than numDays days from the application cache, 0 means all files.
     *
     * @param dir     cache dir
     * @param numDays Number of days
     * @return number of deleted files
     */
    //內部Cache樹型目錄的刪除
    private int clearCacheFolder(final File dir, final int numDays) {
        // Counts only deletions that succeed. The directory passed in is never deleted itself;
        // only its contents are.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // listFiles returns null on an I/O error. requireNonNull turns that into an
                // exception, which the catch below logs before the count so far is returned.
                for (File child : Objects.requireNonNull(dir.listFiles())) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        // Recursing first empties a subdirectory so that its own delete below can
                        // succeed. A directory that still holds newer files fails to delete and is
                        // not counted.
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        // The cutoff is now minus numDays days in milliseconds, and the product is
                        // computed as a long because DAY_IN_MILLIS is a long. For example, numDays
                        // 2 gives a cutoff 172800000 ms ago, and numDays 0 matches every entry
                        // modified before this moment.
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure stops the walk at this level; deletions already made are kept and
                // included in the returned count.
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Delete the files older than numDays days from the application cache, 0 means all files.
     *
     * @param numDays Number of days
     */
    public void clearCache(final Context context, final int numDays) {
        // Works on Context.getCacheDir, the app's internal cache directory, and logs how many
        // files and directories were removed.
        Log.w(TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
        int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
        Log.w(TAG, String.format("Cache pruning completed, %d files deleted", Integer.valueOf(numDeletedFiles)));
    }

    public void onResume() {
        super.onResume();

        // Because the listener is registered here and unregistered in onPause, preference changes
        // made while the fragment is paused never reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Dismissing any dialogs still showing keeps their windows from outliving the fragment's
        // view.
        if (dialog != null)
            dialog.dismiss();

        if (pDialog != null)
            pDialog.dismiss();

        super.onDestroyView();
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On API 23 and later this overload supplies the context; on older levels the Activity
        // overload below handles it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.ctx = context;
    }

    @Override
    public void onDetach() {
        // ctx is cleared on detach, so any code that runs after detaching finds it null.
        super.onDetach();
        ctx = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23, the activity replaces ctx only when ctx already holds an Activity.
        if (Build.VERSION.SDK_INT < 23)
            if (this.ctx instanceof Activity)
                this.ctx = activity;
    }

    private void logoutMber(){
        // The logout confirmation is shown only when logged in; otherwise the request is just
        // logged.
        if (session.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only the message setup is inside the try; the buttons and show below run regardless
            // of its outcome.
            try {
                builder.setMessage("確定登出");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }

            // Confirming clears the local login flag and uid, the stored member rows, member topic
            // subscriptions, stored e-pay card data and sync markers. It then asks the server to
            // delete the FCM token and finally closes the hosting activity.
            builder.setPositiveButton("登出", (dialog, which) -> {
                session.setLogin(false);
                session.deleteLoginUid();
                ecmemberDao.deleteall();
                Utility.unregMberTopic(getActivity());

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Toast toast = Toast.makeText(getActivity(), "登出成功", Toast.LENGTH_LONG);
                toast.show();
                EpaycardinfoDao cardinfoDao = new EpaycardinfoDao(getActivity());
                cardinfoDao.deleteAll();
                // Removing LAST_SYNC_EPAY_INFO and resetting PREF_IS_LOGIN_SYNC to 0 clears the
                // sync markers left by the logged-in session.
                pref.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                pref.edit().putInt("PREF_IS_LOGIN_SYNC", 0).apply();

                try {
                    // Delete the FCM device token
                    if (!pref.getString("fcm_token", "").isEmpty()) {
                        // The token is deleted only when a non-empty fcm_token is stored.
                        // LAST_SYNC_FCMTOKEN is removed only on success, so a failed deletion
                        // leaves it in place.
                        FcmManager.getInstance().deleteFcmDevToken(ctx, new VolleyCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                Log.d(TAG, "MAIN, doDeleteToken SUCCESS: " + result.toString());
                                pref.edit().remove("LAST_SYNC_FCMTOKEN").apply(); // Delete token recorded
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                Log.e(TAG, "MAIN, doDeleteToken FAILED: " + errorMessage);
                            }

                            @Override
                            public void on404Failure(String body) {
                                onFailure(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }

                // finish is called right away, without waiting for the token deletion callback,
                // and is skipped if the fragment is no longer attached to an activity.
                if (getActivity() != null)
                    getActivity().finish();
            });

            // Here dialog is the lambda parameter, the confirmation dialog itself, not the dialog
            // field.
            builder.setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            });

            builder.show();

        }
        else {
            Log.d(TAG, "SESSION IS NOT LOGIN ");
        }
    }

    /**
     * Shows a password dialog and verifies the password against the stored member number. It then
     * saves the returned member record and opens the screen chosen by mode.
     */
    private void checkPwd(CHANGE_MODE mode){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflating against the content view with attachToRoot set to false applies the
            // layout's root parameters without adding the view to the activity.
            View dialogView = inflater.inflate(R.layout.dialog_check_pw, getActivity().findViewById(android.R.id.content), false);
            Button btn_confirm = dialogView.findViewById(R.id.btn_confirm);
            Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

            TextView txtPw = dialogView.findViewById(R.id.txt_pw);
            txtPw.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // The trimmed password must be at least 2 characters: " a " trims to length 1
                    // and keeps confirm disabled, while "ab" enables it.
                    String pw = s.toString().trim();
                    btn_confirm.setEnabled(pw.length() > 1);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            btn_confirm.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.VISIBLE);
            builder.setView(dialogView);

            // The dialog field now holds this password dialog, which the success callback and the
            // cancel button dismiss.
            dialog = builder.create();

            btn_confirm.setOnClickListener(view -> {
                try {
                    // If ecmember was not loaded in onCreate, reading its mberno throws; the catch
                    // below logs it and no request is sent.
                    String mberno = ecmember.getMberno();
                    String mb_pw = txtPw.getText().toString().trim();
                    // A new spinner replaces the field each time confirm is pressed.
                    pDialog = new ProgressDialog(getActivity(),R.style.MyAlertDialogStyle);
                    MemberManager mberManager = new MemberManager();
                    pDialog.setMessage("驗證中,請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();

                    mberManager.verifyMberno(mberno, mb_pw, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Hide Progress dialog
                            if (pDialog != null) pDialog.dismiss();
                            // The response body must be a JSON object. A parse error is logged,
                            // and the password dialog stays open with no navigation.
                            try {
                                JSONObject jObj = new JSONObject(result.toString());
                                ecmemberDao = new EcmemberDao(ctx);
                                // When no member is stored, or the stored one has an empty mberno,
                                // the record is inserted with saveInfoToDB; otherwise the existing
                                // row is updated.
                                if (ecmemberDao.getAllEcmember() == null || ecmemberDao.getAllEcmember().getMberno().isEmpty()) {
                                    saveInfoToDB(jObj);
                                } else{
                                    updateInfoToDB(jObj);
                                }
                                // The password dialog closes only after the record has been
                                // written.
                                dialog.dismiss();

                                if (mode == CHANGE_MODE.MBERINFO){
                                    switchToMemberInfo();
                                } else if (mode == CHANGE_MODE.PWD){
                                    switchToChangePwd();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                            }
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            // Hide Progress dialog
                            if (pDialog != null) pDialog.dismiss();
                            // On failure the password dialog stays open so the user can retry, and
                            // the error text is shown.
                            Toast toast = Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        @Override
                        public void on404Failure(String body){
                            onFailure(body);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }
            });

            btnCancel.setOnClickListener(view -> {
                dialog.cancel();
            });

            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * MemberInfoActivity receives a bundle under the extra key "bundle", with isNewUser set to N.
     */
    private void switchToMemberInfo(){

        Bundle bundle = new Bundle();
        bundle.putString("isNewUser","N");

        Intent i = new Intent();
        i.setClass(getActivity(), MemberInfoActivity.class);
        i.putExtra("bundle",bundle);
        startActivity(i);
    }

    private void switchToChangePwd(){
        Intent i = new Intent();
        i.setClass(getActivity(), MemberChangePwdActivity.class);
        startActivity(i);
    }

    /**
     * Saves the member info in sqlite
     * */
    private void saveInfoToDB(JSONObject jObj){
        // Every plain getString or getInt key is required. A missing key throws JSONException, and
        // the whole save is skipped with only a log entry.
        try{
            //Parse JSON from Volley
            Ecmember ecmember = new Ecmember();
            //mber資料辨識
            String mberno = jObj.getString("mberno");
            String name = jObj.getString("name");
            String idno = jObj.getString("idno");
            String sex = jObj.getString("sex");
            String passwd = jObj.getString("passwd");
            String telno = jObj.getString("telno");
            String mobile = jObj.getString("mobile");
            // All timestamps use the pattern yyyy-MM-dd HH:mm:ss with the Taiwan locale. A value
            // that does not match raises ParseException and aborts the save.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            // The birth date parts here and the baby date parts below are trimmed before storing.
            String year = jObj.getString("year").trim();
            String month = jObj.getString("month").trim();
            String day = jObj.getString("day").trim();
            String career = jObj.getString("career");
            String education = jObj.getString("education");
            String income = jObj.getString("income");
            String children = jObj.getString("children");
            String email1 = jObj.getString("email1");
            String email2 = jObj.getString("email2");
            String zipcode = jObj.getString("zipcode");
            String city = jObj.getString("city");
            String area = jObj.getString("area");
            String kind = jObj.getString("kind");
            String address = jObj.getString("address");
            String babynum = jObj.getString("babynum");
            String baby1name = jObj.getString("baby1name");
            String baby1year = jObj.getString("baby1year").trim();
            String baby1month = jObj.getString("baby1month").trim();
            String baby1day = jObj.getString("baby1day").trim();
            String baby2name = jObj.getString("baby2name");
            String baby2year = jObj.getString("baby2year").trim();
            String baby2month = jObj.getString("baby2month").trim();
            String baby2day = jObj.getString("baby2day").trim();
            String baby3name = jObj.getString("baby3name");
            String baby3year = jObj.getString("baby3year").trim();
            String baby3month = jObj.getString("baby3month").trim();
            String baby3day = jObj.getString("baby3day").trim();
            // An empty string or the literal text null, in any letter case, stores a null date
            // instead of being parsed.
            java.util.Date tdate = jObj.getString("datetime").length() == 0 || jObj.getString("datetime").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("datetime"));
            java.util.Date tdateup = jObj.getString("datetimeup").length() == 0 || jObj.getString("datetimeup").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("datetimeup"));
            String vichy = jObj.getString("vichy");
            // getInt accepts a number or a numeric string and throws JSONException otherwise.
            int bonus = jObj.getInt("bonus");
            String isedm = jObj.getString("isedm");
            // uid is always stored as an empty string.
            String uid ="";
            String enabled = jObj.getString("enabled");
            // expired, phonecode, promoshop and pos_mberno are optional, and a missing key gives
            // null. For expired, the text null also gives null, but any other text, including an
            // empty string, is parsed.
            java.util.Date expired_date = !jObj.has("expired") || jObj.getString("expired").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("expired"));
            String phonecode = !jObj.has("phonecode") ? null : jObj.getString("phonecode");
            String promoshop = !jObj.has("promoshop") ? null : jObj.getString("promoshop");
            String pos_mberno = jObj.has("pos_mberno") ? jObj.getString("pos_mberno") : null;

            // Inserting row in ecmember table
            ecmember.setMberno(mberno);
            // This local Ecmember shadows the field, so the field keeps the record loaded in
            // onCreate.
            ecmember.setName(name);
            ecmember.setIdno(idno);
            ecmember.setSex(sex);
            ecmember.setPasswd(passwd);
            ecmember.setTelno(telno);
            ecmember.setMobile(mobile);
            ecmember.setYear(year);
            ecmember.setMonth(month);
            ecmember.setDay(day);
            ecmember.setCareer(career);
            ecmember.setEducation(education);
            ecmember.setIncome(income);
            ecmember.setChildren(children);
            ecmember.setEmail1(email1);
            ecmember.setEmail2(email2);
            ecmember.setZipcode(zipcode);
            ecmember.setCity(city);
            ecmember.setArea(area);
            ecmember.setKind(kind);
            ecmember.setAddress(address);
            ecmember.setBabynum(babynum);
            ecmember.setBaby1name(baby1name);
            ecmember.setBaby1year(baby1year);
            ecmember.setBaby1month(baby1month);
            ecmember.setBaby1day(baby1day);
            ecmember.setBaby2name(baby2name);
            ecmember.setBaby2year(baby2year);
            ecmember.setBaby2month(baby2month);
            ecmember.setBaby2day(baby2day);
            ecmember.setBaby3name(baby3name);
            ecmember.setBaby3year(baby3year);
            ecmember.setBaby3month(baby3month);
            ecmember.setBaby3day(baby3day);
            ecmember.setDatetime(tdate);
            ecmember.setDatetimeup(tdateup);
            ecmember.setVichy(vichy);
            ecmember.setBonus(bonus);
            ecmember.setIsedm(isedm);
            ecmember.setUid(uid);
            ecmember.setEnabled(enabled);
            ecmember.setExpired(expired_date);
            ecmember.setPhonecode(phonecode);
            ecmember.setPromoshop(promoshop);
            ecmember.setPos_mberno(pos_mberno);

            // save inserts the row; checkPwd calls this method only when no member with a member
            // number is stored.
            ecmemberDao.save(ecmember);
        } catch (JSONException | ParseException e){
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Updates the member info in sqlite
     * */
    private void updateInfoToDB(JSONObject jObj){
        // Reads the same fields as saveInfoToDB plus the optional remark. The same required keys
        // cause a JSONException that skips the update with only a log entry.
        try{
            //Parse JSON from Volley
            Ecmember ecmember = new Ecmember();
            //mber資料辨識
            String mberno = jObj.getString("mberno");
            String name = jObj.getString("name");
            String idno = jObj.getString("idno");
            String sex = jObj.getString("sex");
            String passwd = jObj.getString("passwd");
            String telno = jObj.getString("telno");
            String mobile = jObj.getString("mobile");
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            // Here the date part strings are stored exactly as received, without trimming.
            String year = jObj.getString("year");
            String month = jObj.getString("month");
            String day = jObj.getString("day");
            String career = jObj.getString("career");
            String education = jObj.getString("education");
            String income = jObj.getString("income");
            String children = jObj.getString("children");
            String email1 = jObj.getString("email1");
            String email2 = jObj.getString("email2");
            String zipcode = jObj.getString("zipcode");
            String city = jObj.getString("city");
            String area = jObj.getString("area");
            String kind = jObj.getString("kind");
            String address = jObj.getString("address");
            String babynum = jObj.getString("babynum");
            String baby1name = jObj.getString("baby1name");
            String baby1year = jObj.getString("baby1year");
            String baby1month = jObj.getString("baby1month");
            String baby1day = jObj.getString("baby1day");
            String baby2name = jObj.getString("baby2name");
            String baby2year = jObj.getString("baby2year");
            String baby2month = jObj.getString("baby2month");
            String baby2day = jObj.getString("baby2day");
            String baby3name = jObj.getString("baby3name");
            String baby3year = jObj.getString("baby3year");
            String baby3month = jObj.getString("baby3month");
            String baby3day = jObj.getString("baby3day");
            java.util.Date tdate = jObj.getString("datetime").length() == 0 || jObj.getString("datetime").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("datetime"));
            java.util.Date tdateup = jObj.getString("datetimeup").length() == 0 || jObj.getString("datetimeup").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("datetimeup"));
            String vichy = jObj.getString("vichy");
            int bonus = jObj.getInt("bonus");
            String isedm = jObj.getString("isedm");
            String uid ="";
            String enabled = jObj.getString("enabled");
            java.util.Date expired_date =  !jObj.has("expired") || jObj.getString("expired").equalsIgnoreCase("null") ? null :
                    sdf.parse(jObj.getString("expired"));
            // remark is null when absent.
            String remark = !jObj.has("remark") ? null : jObj.getString("remark");
            String phonecode = !jObj.has("phonecode") ? null : jObj.getString("phonecode");
            String promoshop = !jObj.has("promoshop") ? null : jObj.getString("promoshop");
            String pos_mberno = jObj.has("pos_mberno") ? jObj.getString("pos_mberno") : null;

            // Updating row in ecmember table
            ecmember.setMberno(mberno);
            // As in saveInfoToDB, only this new object is written, and the ecmember field is not
            // refreshed.
            ecmember.setName(name);
            ecmember.setIdno(idno);
            ecmember.setSex(sex);
            ecmember.setPasswd(passwd);
            ecmember.setTelno(telno);
            ecmember.setMobile(mobile);
            ecmember.setYear(year);
            ecmember.setMonth(month);
            ecmember.setDay(day);
            ecmember.setCareer(career);
            ecmember.setEducation(education);
            ecmember.setIncome(income);
            ecmember.setChildren(children);
            ecmember.setEmail1(email1);
            ecmember.setEmail2(email2);
            ecmember.setZipcode(zipcode);
            ecmember.setCity(city);
            ecmember.setArea(area);
            ecmember.setKind(kind);
            ecmember.setAddress(address);
            ecmember.setBabynum(babynum);
            ecmember.setBaby1name(baby1name);
            ecmember.setBaby1year(baby1year);
            ecmember.setBaby1month(baby1month);
            ecmember.setBaby1day(baby1day);
            ecmember.setBaby2name(baby2name);
            ecmember.setBaby2year(baby2year);
            ecmember.setBaby2month(baby2month);
            ecmember.setBaby2day(baby2day);
            ecmember.setBaby3name(baby3name);
            ecmember.setBaby3year(baby3year);
            ecmember.setBaby3month(baby3month);
            ecmember.setBaby3day(baby3day);
            ecmember.setDatetime(tdate);
            ecmember.setDatetimeup(tdateup);
            ecmember.setVichy(vichy);
            ecmember.setBonus(bonus);
            ecmember.setIsedm(isedm);
            ecmember.setUid(uid);
            ecmember.setEnabled(enabled);
            ecmember.setExpired(expired_date);
            ecmember.setRemark(remark);
            ecmember.setPhonecode(phonecode);
            ecmember.setPromoshop(promoshop);
            ecmember.setPos_mberno(pos_mberno);
            // Runs only if every field parsed without an exception.
            ecmemberDao.update(ecmember);
        } catch (JSONException | ParseException e){
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

}
