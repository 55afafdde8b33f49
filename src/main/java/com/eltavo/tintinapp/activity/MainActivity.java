/*
 * Runs the app's home screen. onCreate binds the banner, shortcut tiles and drawer, then starts
 * one-off syncs: remote config, red-card binding, member re-login, FCM topics and token, and a
 * background job. Their network callbacks write the default SharedPreferences, the local DAOs and
 * two static counters. When a callback needs to change the screen, it posts a message code to the
 * handler, which dismisses the shared progress dialog and redraws the red-point or coupon tile or
 * shows an update prompt. onResume asks again for the coupon count, red points and e-pay status
 * each time the screen comes back, and most other syncs are throttled by timestamps kept in
 * preferences.
 */
package com.eltavo.tintinapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.eltavo.library.convenientbanner.ConvenientBanner;
import com.eltavo.library.convenientbanner.holder.CBViewHolderCreator;
import com.eltavo.library.convenientbanner.listener.OnItemClickListener;
import com.eltavo.library.transforms.ABaseTransformer;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.MainLoginVolleyCallback;
import com.eltavo.tintinapp.callback.RedPointVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.RandomPicManager;
import com.eltavo.tintinapp.manager.RedCardManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.manager.TicketManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.RandomPicUrl;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.model.cache.FileCache;
import com.eltavo.tintinapp.model.cache.MemoryCache;
import com.eltavo.tintinapp.receiver.NotifyReceiver;
import com.eltavo.tintinapp.service.BGJobService;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CommonDialog;
import com.eltavo.tintinapp.utility.Constant;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;
import com.eltavo.tintinapp.utility.NotificationUtils;
import com.eltavo.tintinapp.utility.PermissionUtils;
import com.eltavo.tintinapp.utility.RootChecker;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.view.NetworkImageHolderView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces. The AdapterView one picks a banner page transformer by
 * name. The library OnItemClickListener receives banner taps by page position. The ViewPager
 * page-change callbacks are implemented with no behaviour.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, OnItemClickListener {

    /**
     * A single progress-dialog slot shared by initRandomPic and the name and phone-code dialogs.
     * The handler dismisses whatever it holds on every message, so a remote-config or counter
     * message can close a spinner started by another step.
     */
    private ProgressDialog pDialog;
    private ConvenientBanner convenientBanner;//顶部广告栏控件
    /**
     * Holds the most recently decoded icon. Each decode in initObjView and in the tile update
     * methods overwrites it, so onDestroy recycles only the last one assigned.
     */
    private Bitmap  bitmap;
    private TextView main_label_epay;
    private TextView txt_main_dm;
    private TextView txt_ticketstatus;
    private TextView txt_unused_redcardpnt;
    private TextView txt_unused_redcardpnt_label;
    private TextView txt_redcard_needbind;
    private TextView txt_ticketstatus_label;
    private TextView txt_ticket_needlogin;
    /**
     * Picture addresses in banner page order, filled by initRandomPic. It stays null when the
     * fetch fails, and onItemClick(int) indexes it by page position to look up map_url.
     */
    private String[] banner_picurls;
    private ArrayAdapter transformerArrayAdapter;
    private ImageButton img_btn_member;
    private ImageButton img_btn_sales;
    private ImageButton img_btn_dm;
    private ImageButton img_btn_event;
    private ImageButton img_btn_epay;
    private ImageButton img_btn_shop;
    private ImageButton img_btn_ecdt;
    private ImageButton img_btn_benq;
    private ImageButton img_btn_ezgo;
    private ImageButton img_btn_website;
    private ImageView img_ticket;
    private ImageView img_redcardpnt;
    private RelativeLayout rrlayout_redcard;
    private RelativeLayout rrlayout_ticket;
    private Activity activity;
    private Context context;
    private SessionManager session;
    private static final boolean FORCE_SYNC = false;
    private static final boolean FORCE_SYNC_LOGIN = false;
    /**
     * Request code for the all-files-access settings screen opened by checkStoragePermission.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_CODE = 1234;

    private static final String MEMBER_URL = "https://www.pharmacy-chain.example/member/ECmemberLoginAction.do";
    private static final boolean OPEN_ECDT = false;
    /**
     * Minimum gap in milliseconds between accepted taps, measured with
     * SystemClock.elapsedRealtime. For example, taps at 5000 and 5600 ms differ by 600, so the
     * second tap is ignored.
     */
    private static final double DEFAULT_MIN_CLICKTIME = 1000;
    /**
     * Package names used to find an external app's launcher intent, or its store page when the app
     * is not installed.
     */
    private static final String DEFAULT_EXTERNAL_ECDT_APP = "com.yfp.Cardo";
    private static final String DEFAULT_EXTERNAL_BENQ_APP = "tw.com.bossinfo.benqhealth";
    private final String OFFICAL_FB_URL = "https://www.facebook.com/example.pharmacy";
    /**
     * Result values for the token result file that loadRetryFlag reads. loadRetryFlag also returns
     * -1, the failure value, when the file is missing or unreadable.
     */
    private static final int SYNC_TOKEN_FAILED = -1;
    private final boolean ENABLE_SAVED_TOKEN = false;
    private final String NOTIFY_MSG = "PREF_NOTIFY_MSG";
    private static final String SYNC_TOKEN_RESULT_FILE = "sync_token_result.txt";
    private static final int SYNC_TOKEN_SUCCESS = 0;
    /**
     * Set by the first back press and cleared by a delayed runnable two seconds later. A second
     * press while it is set lets the activity finish.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Maps each banner picture address to its link target. When the same picture appears twice,
     * the link seen last wins.
     */
    private final Map<String,String> map_url = new HashMap<>();
    /**
     * Names of page transformer classes behind transformerArrayAdapter.
     * onItemClick(AdapterView...) turns an entry into a class by prefixing the library transforms
     * package.
     */
    private final ArrayList<String> transformerList = new ArrayList<>();
    /**
     * Cancelled in onDestroy so no scheduled task outlives the activity.
     */
    Timer timer = new Timer();
    private final boolean isInitError = false;
    private String errMsg = "";
    private static final String MOBILE_OFFICAL_URL = "https://www.pharmacy-chain.example/nec/";
    private static final String TAG = "APP_" + "MainActivity";
    /**
     * Hour, minute and lead-day values for the reminders built in setBirthNotify and
     * setRemainTicketNotify. DEFAULT_MIN is the int literal 00, which is plain zero.
     */
    private static final int DEFAULT_BIRTH_HR = 10;
    private static final int DEFAULT_MIN = 00;
    private static final int DEFAULT_NOTIFY_BEFORE_DAY = 3;
    private static final int DEFAULT_HR = 12;
    private static final String DEFAULT_REGEX_PATTERN = "%02d";
    /**
     * Used in two places. It is the remote-config minimum fetch interval, and it is the minimum
     * age in seconds of LAST_SYNC_FCMTOKEN before updateDevToken uploads the token again.
     */
    private static final int DEFAULT_FCMTOKEN_SYNC_SEC = 3600;
    /**
     * Minimum age in seconds of PREF_LAST_SYNC_ECMEMBER before initMember logs in again. It is
     * multiplied by 1000L so the comparison runs in long milliseconds.
     */
    private static final int DEFAULT_MBER_SYNC_SEC = 3600;
    /**
     * Read from the application context when the activity object is constructed. hasNewVer looks
     * up the installed versionName of this package.
     */
    private final String packagename = BaseApplication.getContext().getPackageName();
    /**
     * Message codes for handler. The first two come from initSetting's version check; the last two
     * come from the red-point and coupon-count requests.
     */
    private static final int MSG_NO_NEW_APP = 0;
    private static final int MSG_HAS_NEW_APP = 1;
    private static final int MSG_UPDATE_REDCARD_POINT = 2;
    private static final int MSG_UPDATE_TICKET_COUNT = 3;
    /**
     * States kept in PREF_IS_LOGIN_SYNC. 0 means logged out, 1 asks getUnusedTicketCount for a
     * full coupon sync, and 2 marks that a sync after login succeeded. ERR_TICKET_COUNT (-1) is
     * the "no value" sentinel used by both counters.
     */
    private static final int LOGIN_ALREADY_SYNC = 2;
    private static final int ERR_TICKET_COUNT = -1;
    private static final int LOGIN_NEED_SYNC = 1;
    private static final int NOT_LOGIN_NOT_SYNC = 0;
    /**
     * Empty until initSetting's remote-config fetch succeeds. The handler compares it with "true"
     * to choose the blocking update dialog.
     */
    private String force_update = "";
    /**
     * These counters are static, so every instance of this activity shares them. Background
     * callbacks write them, and handleMessage reads them when the message is processed, not when
     * it is sent.
     */
    private static int ticket_count = 0;
    private static int redpoint = 0;
    /**
     * Shared by onMainBtnClick and the ticket and red-card tile listeners, so a tap on any of them
     * blocks the others for DEFAULT_MIN_CLICKTIME.
     */
    private double lastClickTime = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ShopDao shopDao;
    private JobScheduler mJobScheduler;
    private EcmemberDao ecmemberDao;
    private static final String DEFAULT_ECDT_URL = "https://m.partner-mall.example/#/shoppage/38";
    private static final String DEFAULT_BENQ_URL = "http://onelink.to/q8suat";
    private static final String DEFAULT_EZGO_URL = "https://www.order-form.example/";
    private static final String DEFAULT_MATCH_URL = "https://www.pharmacy-chain.example/match/views/Main.jsp";

    /**
     * Created while the activity is being constructed on the main thread. The no-argument Handler
     * therefore binds to the main looper, and handleMessage runs there even when sendMessage is
     * called from a network callback.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            //執行完畢
            if ( msg.what == MSG_NO_NEW_APP ) {

                // The installed version is current, so only the loading spinner needs closing.
                if ( pDialog != null ) {
                    pDialog.dismiss();
                }

            }
            //有新的App版本
            else if ( msg.what == MSG_HAS_NEW_APP ) {

                if ( pDialog != null ) {
                    pDialog.dismiss();
                }

                // initSetting copies force_update from remote config before it posts this message.
                // Only the case-insensitive string true selects the blocking dialog; any other
                // value, including empty, gets the dismissible one.
                if ( force_update.equalsIgnoreCase("true") ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("此版本APP已停止支援");
                    builder.setMessage("請到Google Play下載最新版的\"安心連鎖藥妝APP\"");
                    // Not cancelable, so back presses and outside touches do not close it. Its
                    // only button opens this app's store listing through the market scheme.
                    builder.setCancelable(false);
                    builder.setPositiveButton("去下載", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse("market://details?id=com.eltavo.tintinapp"));
                            startActivity(browserIntent);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            // The button exists only once the dialog is shown, which is why its
                            // colour is set in the show listener and not before show().
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(getResources().getColor(R.color.tintin_blue_29));
                        }
                    });
                    dialog.show();
                }
                else {
                    // Unlike the forced variant, this dialog adds a negative button so the user
                    // can keep using the installed version.
                    if ( pDialog != null ) {
                        pDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("APP有最新版本");
                    builder.setMessage("請到Google Play下載最新版的\"安心連鎖藥妝APP\"");
                    builder.setCancelable(false);
                    builder.setPositiveButton("去下載", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse("market://details?id=com.eltavo.tintinapp"));
                            startActivity(browserIntent);
                        }
                    });
                    builder.setNegativeButton("繼續使用", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(getResources().getColor(R.color.tintin_blue_29));
                        }
                    });
                    dialog.show();
                }
            }
            else if ( msg.what == MSG_UPDATE_REDCARD_POINT ) {
                // Redraws the red-card tile from the static redpoint. A value of -1 switches the
                // tile to its unbound look.
                if ( pDialog != null ) {
                    pDialog.dismiss();
                }
                updateRedCardPointUI(redpoint);
            }
            else if ( msg.what == MSG_UPDATE_TICKET_COUNT ) {
                // Redraws the coupon tile from the static ticket_count. A value of -1 switches the
                // tile to its login prompt.
                if ( pDialog != null ) {
                    pDialog.dismiss();
                }
                updateTicketCountView(ticket_count);
            }
            else {
                // Unknown message codes still close the progress dialog.
                if ( pDialog != null ) {
                    pDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_main);

        // Reports RESULT_OK, with no data, to a caller that started this screen for a result.
        setResult(RESULT_OK,null);

        // Reads the default display's metrics twice. The dp width and height derived from them are
        // only logged; for example, 1080 px at density 3.0 logs 360 dp.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
        Log.d(TAG, " xxxxxx WIDTH dp: "+dpWidth+", HEIGHT dp: "+dpHeight);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        activity = this;
        context = getApplicationContext();
        // Session state and the member and shop tables are opened before the init chain, which
        // reads them through checkisLogin and the DAOs.
        session = new SessionManager(context);
        ecmemberDao = new EcmemberDao(context);
        shopDao = new ShopDao(context);

        // The device UUID without dashes, only logged here. initbindcardno derives the same value
        // again to identify this device to the red-card service.
        String id = new DeviceUuidFactory(this).getDeviceUuid().toString().replace("-","");
        Log.d(TAG, " UUID: "+id);
        Log.d(TAG, "YOUR DEVICE SIZE: "+Utility.getSizeName(this));

        // The init steps run in order inside one try. initTransView must set convenientBanner
        // before initRandomPic's callbacks build the banner, and initObjView must bind the tiles
        // before any handler message redraws them. An exception in any step skips every later step
        // and only shows a toast.
        try {
            initTransView();
            initObjView();
            initCache();
            initActionBar("MainActivity");
            initDrawer();
            initNavView();
            // Asks for location only after a rationale dialog. The answer returns through
            // onRequestPermissionsResult with request code 1.
            checkLocPermission();
            initSetting();
            initRandomPic();
            initCheckConfig();
            initbindcardno();
            initMember();
            regFcmTopic();
            initBroadCast();
            doJobGetFcmService();
            updateDevToken();
            errorMsg();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity,"1資料載入有誤, 請重新再試",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Proceeds only when now is after the stored LAST_SYNC_BIRTH_NOTIFY instant, then moves that
     * key to the value Utility.getEndOfDay gives for today. A stored member with a non-empty name
     * gets a reminder built from its month and day strings. A missing member, an empty name, or a
     * month or day that is not an integer cancels reminder id 2 instead.
     */
    private void initBirthNotify() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        long last_sync_time = settings.getLong("LAST_SYNC_BIRTH_NOTIFY", 0);
        long current_time = Utility.getEndOfDay(new Date()).getTime();

        Date current = new Date();
        Date last_sync = new Date(last_sync_time);

        if ( current.after(last_sync) ) {
            if ( ecmemberDao.getAllEcmember() != null ) {
                if ( !ecmemberDao.getAllEcmember().getName().isEmpty() ) {
                    try {
                        setBirthNotify(ecmemberDao.getAllEcmember().getName(),
                                Integer.parseInt(ecmemberDao.getAllEcmember().getMonth()),
                                Integer.parseInt(ecmemberDao.getAllEcmember().getDay()));
                    } catch (Exception e) {
                        Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                        disableBirthNotify();
                    }
                }
                else {
                    disableBirthNotify();
                }
            }
            else {
                disableBirthNotify();
            }
            // Written on every branch, including the cancel paths, so a failed parse is not
            // retried until the stored instant passes.
            settings.edit().putLong("LAST_SYNC_BIRTH_NOTIFY", current_time).apply();
        }
    }

    /**
     * Does nothing once WRITE_EXTERNAL_STORAGE is granted. On Android 11 and later without
     * all-files access, it opens that settings page for this package, falling back to the general
     * all-files page if the first intent fails to start, then still requests read access with code
     * 2. On Android 6 to 10 it requests read and write together with code 2.
     */
    private void checkStoragePermission() {
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                if ( !Environment.isExternalStorageManager() ) {
                    Toast.makeText(this, "必須要開啟存取權限才可繼續使用", Toast.LENGTH_LONG).show();
                    try {
                        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package URI narrows the settings page to this app's entry.
                        intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                        startActivityForResult(intent, REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_CODE);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                        startActivityForResult(intent, REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_CODE);
                    }
                }
                PermissionUtils.checkPermissionArray(this,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 2);
            }
            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                PermissionUtils.checkPermissionArray(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 2);
            }
        }
    }

    /**
     * Shows the rationale dialog when either fine or coarse location is missing. When both are
     * granted, nothing is shown.
     */
    private void checkLocPermission() {
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("需要啟用取得位置需求");
            builder.setMessage("安心藥局APP會需要取得使用者目前的所在位置, 幫助使用者找尋最近的分店去消費購物, 若接受取得位置資訊請點選同意");
            builder.setCancelable(false);
            // This local holds the activity and shadows the application-context field, so the
            // anonymous listener passes the activity itself to CommonDialog.
            MainActivity context = this;
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    // On Android 6 and later, agreeing requests both location permissions at
                    // runtime with code 1. On older versions it leads to CommonDialog's
                    // location-settings alert instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                }, 1
                        );
                    } else {
                        new CommonDialog().showLocationSettingsAlert(context);
                    }
                }
            });
            builder.setNegativeButton("拒絕", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                }
            });
            dialog.show();
        }
    }

    /**
     * Downloads shop locations when the stored PREF_LAST_SYNC_SHOP instant has passed. It also
     * downloads when the local shop table is null or empty, so a fresh install loads shops right
     * away.
     */
    private void initShopsLoc() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        long last_sync_time = settings.getLong("PREF_LAST_SYNC_SHOP", 0);

        Date current = new Date();
        Date last_sync = new Date(last_sync_time);

        if ( current.after(last_sync) ) {
            setShopsLocByWeb();
        }
        else if ( shopDao.getAllShops() == null || shopDao.getAllShops().isEmpty() ){
            setShopsLocByWeb();
        }

    }

    /**
     * Replaces the stored shops only when the parsed list is non-empty. An empty result or a
     * failure leaves the old table and the old stamp in place, so the next call tries again.
     */
    public void setShopsLocByWeb() {

        ShopLocManager shopLocManager = new ShopLocManager();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {

                List<ShopLocForm> shopLocForms = shopLocManager.JSONgetShops(obj.toString());

                if ( shopLocForms != null && !shopLocForms.isEmpty() ) {

                    // Deleting everything before saving keeps the table an exact copy of the
                    // latest response, with no stale shops left over.
                    shopDao.deleteAll();

                    for (ShopLocForm shopLocForm : shopLocForms) {
                        shopDao.save(shopLocForm);
                    }

                    // Stamps the value Utility.getEndOfDay gives for today, so initShopsLoc skips
                    // further downloads until that instant has passed.
                    long current_time = Utility.getEndOfDay(new Date()).getTime();

                    settings.edit().putLong("PREF_LAST_SYNC_SHOP", current_time).apply();
                }

            }

            @Override
            public void onFailure(String obj) {
            }

            @Override
            public void on404Failure(String obj) {
                onFailure(obj);
            }
        });
    }

    /**
     * Overrides recreate without calling super, so the activity is not destroyed and rebuilt. Only
     * the drawer, the navigation view and the badge are refreshed.
     */
    @Override
    public void recreate() {
        initDrawer();
        initNavView();
        updateBadge();
    }

    /**
     * Reconciles the red card bound to this device with the server, keyed by the dash-free device
     * UUID and the stored member number (empty when no member row exists). With no
     * PREF_REDCARD_BARCODE key yet, it adopts whatever card the server returns. With a stored
     * non-empty number, it checks that the server still agrees and clears the local binding when
     * it does not. With a stored empty number, it sends no request.
     */
    private void initbindcardno() {
        String id = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d(TAG, " xxxxxxxx UUID: "+id);
        String mberno = "";
        if( ecmemberDao.getAllEcmember() != null ) {
            mberno = ecmemberDao.getAllEcmember().getMberno();
        }

        // Uses contains rather than an empty check. Once any value has been written, even an empty
        // one, later launches take the verification branch.
        if ( !pref.contains("PREF_REDCARD_BARCODE") ) {

            RedCardManager redCardManager = new RedCardManager();

            redCardManager.getBindRedCard(new VolleyCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        JSONObject jsonObject = new JSONObject(obj.toString());
                        String barcode = jsonObject.getString("card_no");
                        // Card number and holder name are stored as a pair. Elsewhere an empty
                        // card number is treated as not bound.
                        pref.edit().putString("PREF_REDCARD_BARCODE", barcode ).apply();
                        String redcard_user = jsonObject.getString("vip_name");
                        pref.edit().putString("PREF_REDCARD_USER", redcard_user ).apply();
                        Log.d(TAG, " ooo 重新綁定紅利卡成功 ");
                        // The optional event announcement appears only when the response has
                        // redcard_event_title and the title is non-empty. redcard_event_body must
                        // then exist too; otherwise getString throws, and the catch below blanks
                        // the card number that was just stored.
                        if ( jsonObject.has("redcard_event_title") ) {
                            String title = jsonObject.getString("redcard_event_title");
                            String body  = jsonObject.getString("redcard_event_body");
                            if ( !title.isEmpty() ) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(title);
                                builder.setMessage(body);

                                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                //設定dialog關閉前的動作
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });

                                // Not cancelable, so only the OK button closes the announcement.
                                final AlertDialog alertD = builder.create();
                                alertD.setCancelable(false);
                                alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertD.getButton(DialogInterface.BUTTON_POSITIVE)
                                                .setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                                    }
                                });

                                // runOnUiThread shows the dialog at once when already on the main
                                // thread and posts it to the main thread otherwise.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertD.show();
                                    }
                                });

                            }

                        }

                    } catch (JSONException e) {
                        Log.w(TAG,( e.getMessage() != null )? e.getMessage() : "error");
                        e.printStackTrace();

                        // A response without card_no or vip_name lands here. Writing empty strings
                        // creates the key, so the next launch takes the verification branch, where
                        // the empty number skips the request.
                        pref.edit().putString("PREF_REDCARD_BARCODE", "" ).apply();
                        pref.edit().putString("PREF_REDCARD_USER", "" ).apply();

                    }
                }

                @Override
                public void onFailure(String obj) {

                    Log.e(TAG,"ON FAILURE: " + obj);
                    if ( obj != null && !obj.isEmpty() ) {
                        Toast.makeText(activity, obj, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void on404Failure(String obj) {
                    // A 404 means the server has no card for this device, and it is only logged.
                    // The key stays absent, so the next launch asks again.
                    Log.d(TAG,"ON FAILURE: " + obj);

                }
            }, id, mberno );
        }
        else {
            String barcode = pref.getString("PREF_REDCARD_BARCODE", "");
            if (!barcode.isEmpty()) {

                RedCardManager redCardManager = new RedCardManager();

                redCardManager.getBindRedCard(new VolleyCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        try {
                            JSONObject jsonObject = new JSONObject(obj.toString());
                            String serverbarcode = jsonObject.getString("card_no");

                            // A case-insensitive comparison. Any difference is treated as a stale
                            // local binding.
                            if (!serverbarcode.equalsIgnoreCase(barcode)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("紅利卡\"" + pref.getString("PREF_REDCARD_BARCODE","") + "\"卡號驗證錯誤");
                                builder.setMessage("你手機上綁定紅利卡卡號與伺服器上的紀錄不一致, 請重新綁定");
                                // Pressing this button also dismisses the dialog, so the dismiss
                                // listener repeats the same reset. Both paths set redpoint to -1
                                // and post MSG_UPDATE_REDCARD_POINT, so the tile switches to its
                                // unbound look.
                                builder.setPositiveButton("解除綁定", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                                        pref.edit().putString("PREF_REDCARD_USER", "").apply();
                                        redpoint = ERR_TICKET_COUNT;
                                        Message msg = new Message();
                                        msg.what = MSG_UPDATE_REDCARD_POINT;
                                        handler.sendMessage(msg);
                                    }
                                });

                                //設定dialog關閉前的動作
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                                        pref.edit().putString("PREF_REDCARD_USER", "").apply();
                                        redpoint = ERR_TICKET_COUNT;
                                        Message msg = new Message();
                                        msg.what = MSG_UPDATE_REDCARD_POINT;
                                        handler.sendMessage(msg);
                                    }
                                });

                                final AlertDialog alertD = builder.create();
                                alertD.setCancelable(false);
                                alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertD.getButton(DialogInterface.BUTTON_POSITIVE)
                                                .setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                                    }
                                });

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertD.show();
                                    }
                                });

                            }
                            else {
                                Date current = new Date();
                                // When now is after PREF_LAST_SYNC_REDCARD, the server's card
                                // number and holder name overwrite the local copies.
                                // PREF_LAST_CLEAR_CACHE also moves to today's end-of-day value,
                                // which postpones the next clearing in initCache until that
                                // instant.
                                long last_sync_time = pref.getLong("PREF_LAST_SYNC_REDCARD", 0);
                                Date last_sync = new Date(last_sync_time);

                                if (current.after(last_sync)) {

                                    long last_clear_cache = Utility.getEndOfDay(new Date()).getTime();

                                    pref.edit().putString("PREF_REDCARD_BARCODE", jsonObject.getString("card_no")).apply();
                                    String redcard_user = jsonObject.getString("vip_name");
                                    pref.edit().putString("PREF_REDCARD_USER", redcard_user).apply();
                                    pref.edit().putLong("PREF_LAST_CLEAR_CACHE", last_clear_cache).apply();
                                }

                                if ( jsonObject.has("redcard_event_title") ) {
                                    String title = jsonObject.getString("redcard_event_title");
                                    String body  = jsonObject.getString("redcard_event_body");
                                    if ( !title.isEmpty() ) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(title);
                                        builder.setMessage(body);

                                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                        //設定dialog關閉前的動作
                                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                            }
                                        });

                                        final AlertDialog alertD = builder.create();
                                        alertD.setCancelable(false);
                                        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface arg0) {
                                                alertD.getButton(DialogInterface.BUTTON_POSITIVE)
                                                        .setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                                            }
                                        });

                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertD.show();
                                            }
                                        });

                                    }

                                }

                                Log.d(TAG, " ooo 綁定結果正確 ");
                            }

                        } catch (JSONException e) {
                            Log.w(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                            e.printStackTrace();

                            pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                            pref.edit().putString("PREF_REDCARD_USER", "").apply();

                        }
                    }

                    @Override
                    public void onFailure(String obj) {
                        // Network failures leave the stored binding untouched; only a 404 unbinds.
                        Log.e(TAG," xxx ON FAILURE: " + obj);
                    }

                    // A 404 means the server no longer links this card to this device, for example
                    // after another phone bound it. The dialog's button and its dismiss listener
                    // both clear the local binding and hide the point count. Here the dialog is
                    // shown directly, without runOnUiThread.
                    @Override
                    public void on404Failure(String obj) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("紅利卡\"" + pref.getString("PREF_REDCARD_BARCODE","") + "\"解除綁定");
                        builder.setMessage("你手機上的紅利卡已經被其他手機綁定或綁定失敗, 請重新綁定");
                        builder.setPositiveButton("解除綁定", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                                pref.edit().putString("PREF_REDCARD_USER", "").apply();
                                redpoint = ERR_TICKET_COUNT;
                                Message msg = new Message();
                                msg.what = MSG_UPDATE_REDCARD_POINT;
                                handler.sendMessage(msg);
                            }
                        });

                        //設定dialog關閉前的動作
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                                pref.edit().putString("PREF_REDCARD_USER", "").apply();
                                redpoint = ERR_TICKET_COUNT;
                                Message msg = new Message();
                                msg.what = MSG_UPDATE_REDCARD_POINT;
                                handler.sendMessage(msg);
                            }
                        });

                        final AlertDialog alertD = builder.create();
                        alertD.setCancelable(false);
                        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alertD.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });
                        alertD.show();
                    }
                }, id, mberno);
            }
            else {
                // An empty stored number means the card is unbound, so there is nothing to verify.
                Log.d(TAG, "xxx 沒有卡號, 不用檢查綁定");
            }
        }
    }

    /**
     * Quietly logs the stored member in again with the saved password when more than
     * DEFAULT_MBER_SYNC_SEC seconds have passed since PREF_LAST_SYNC_ECMEMBER. doLogin stores the
     * end-of-day instant there, which lies in the future, so the difference stays negative until
     * it passes. For example, with a stamp at 23:59:59, the next re-login can happen only after
     * about 00:59:59.
     */
    private void initMember() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d(TAG, "INIT SYNC MEMBER");

        long last_sync_mber_time = settings.getLong("PREF_LAST_SYNC_ECMEMBER", 0);

        Date current = new Date();
        if ( current.getTime() - last_sync_mber_time > DEFAULT_MBER_SYNC_SEC * 1000L ) {
            // checkisLogin returns an empty string when the session is logged out or the member
            // row cannot be read.
            String myMberno = checkisLogin();
            if(!myMberno.isEmpty()) {
                Ecmember _ecmember = ecmemberDao.getAllEcmember();
                if ( _ecmember != null ) {
                    doLogin(myMberno,_ecmember.getPasswd());
                }
                else {
                    Log.d(TAG, "No Member info, do not sync");
                }
            }
            else {
                Log.d(TAG, "No Member info, do not sync");
            }
        }
        else {
            Log.d(TAG,"No Need to sync, period is not over 12hr");
        }
    }

    /**
     * Clears the app's file and memory caches and Glide's caches when now is after
     * PREF_LAST_CLEAR_CACHE, then moves that key to today's end-of-day value.
     */
    private void initCache() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        long last_clear_time = settings.getLong("PREF_LAST_CLEAR_CACHE", 0);

        Date current = new Date();
        Date last_clear = new Date(last_clear_time);

        if ( current.after(last_clear) ) {
            Log.d(TAG, " xxxxx CLEAR CACHE SEHEDULE xxxxx");
            FileCache fileCache = new FileCache(context);
            fileCache.clear();
            MemoryCache memoryCache = new MemoryCache();
            memoryCache.clear();

            // Glide requires clearDiskCache to run off the main thread and clearMemory to run on
            // it, hence the worker thread here and the direct call below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(MainActivity.this).clearDiskCache();
                    Log.d(TAG," CLEAR GLIDE CACHE AND MEMORY ");
                }
            }).start();

            Glide.get(this).clearMemory();

            long last_clear_cache = Utility.getEndOfDay(new Date()).getTime();
            settings.edit().putLong("PREF_LAST_CLEAR_CACHE", last_clear_cache).apply();
        }
    }

    /**
     * Calls the main-screen login endpoint. onSuccess refreshes the local member row and login
     * uid. onFailure only shows the server message and keeps the local session. onError treats the
     * stored credentials as rejected and tears down all local login state.
     */
    private void doLogin(final String mberno, String passwd) {

        MemberManager memberManager = new MemberManager();

        memberManager.memberlogin_main(mberno, passwd, new MainLoginVolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jsonObject = new JSONObject(obj.toString());
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                    // Today's end-of-day instant becomes the sync stamp that initMember compares
                    // against.
                    long current_time = Utility.getEndOfDay(new Date()).getTime();

                    // parseJSONToEcmember returns an object in every case, possibly only partly
                    // filled, so the later getName call has a non-null object to work on.
                    final Ecmember _ecmember = parseJSONToEcmember(jsonObject);
                    settings.edit().putLong("PREF_LAST_SYNC_ECMEMBER", current_time).apply();

                    saveInfoToDB(_ecmember);
                    updateNavMberInfo();

                    if ( jsonObject.has("uid") ) {
                        // The uid is wrapped by Utility.quote before the session stores it.
                        session.setLoginUid(Utility.quote(jsonObject.getString("uid")));
                    }

                    if ( _ecmember != null && _ecmember.getMberno() != null ) {
                        _ecmember.getMberno();
                    }

                    // Analytics logging sits in its own try, so a failure there cannot skip the
                    // name prompt below.
                    try {
                        String myMberno = ( ecmemberDao.getAllEcmember() != null )
                                ? ecmemberDao.getAllEcmember().getMberno() : "";
                        Bundle bundle = new Bundle();
                        bundle.putString("mberno", myMberno);
                        bundle.putString("event_time",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date()));
                        if ( mFirebaseAnalytics != null ) {
                            mFirebaseAnalytics.logEvent("event_mber_login", bundle);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                    }

                    // A member with a null or empty name is asked to add one. The positive button
                    // opens setupMberName for this member number.
                    if ( _ecmember.getName() == null || _ecmember.getName().isEmpty() ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("會員需要補姓名");
                        builder.setMessage("目前會員姓名為空，建議補上以協助往後忘記密碼時資料驗證");
                        builder.setCancelable(true);
                        builder.setPositiveButton("好", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setupMberName(_ecmember.getMberno());
                            }
                        });
                        builder.setNegativeButton("下次再設定", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface di) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(getResources().getColor(R.color.tintin_blue_29));
                            }
                        });
                        dialog.show();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                }
            }

            @Override
            public void onFailure(String obj) {
                Toast.makeText(activity, obj, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String obj) {
                Toast.makeText(activity, "會員登入失敗, 請重新登入", Toast.LENGTH_LONG).show();

                // Teardown order: the logout hook, the session flag and uid, the member rows, the
                // member FCM topic, the stored e-pay cards and their sync stamp, then the
                // login-sync state reset to NOT_LOGIN_NOT_SYNC. After that reset,
                // getUnusedTicketCount does not request a full sync.
                doLogout(mberno);
                session.setLogin(false);
                session.deleteLoginUid();
                ecmemberDao.deleteall();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                Utility.unregMberTopic(context);

                EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(activity);
                epaycardinfoDao.deleteAll();
                settings.edit().remove("LAST_SYNC_EPAY_INFO").apply();
                settings.edit().putInt("PREF_IS_LOGIN_SYNC", NOT_LOGIN_NOT_SYNC).apply();

                refreshMemberTitle();
                // Cancels birthday reminder id 2, which was built for the removed member.
                disableBirthNotify();
            }
        });
    }

    /**
     * Shows the change-name dialog with the sex spinner visible. Confirm stays disabled until the
     * name field has text. On confirm it sends name and sex to the server and, on success, writes
     * the same values into the local member row.
     */
    private void setupMberName(final String mberno) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = this.getLayoutInflater();
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = inflater.inflate(R.layout.dialog_change_name, viewGroup, false);


            final Button btn_confirm        = dialogView.findViewById(R.id.btn_confirm);
            final Button btn_cancel         = dialogView.findViewById(R.id.btn_cancel);

            final TextView txt_sex_label    = dialogView.findViewById(R.id.txt_sex_label);
            final Spinner spinner           = dialogView.findViewById(R.id.sp_sex);

            txt_sex_label.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);

            btn_confirm.setEnabled(false);

            final TextView txt_username = dialogView.findViewById(R.id.txt_username);

            builder.setView(dialogView);

            final AlertDialog dialog= builder.create();

            txt_username.setText("");

            txt_username.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Checks the whole field, not just the change, so deleting back to empty
                    // disables confirm again.
                    btn_confirm.setEnabled(txt_username.getText().length() != 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mber_sex, R.layout.spinner_item_black);
            spinner.setAdapter(adapter);
            // Defaults the spinner to the "not provided" entry, which maps to an empty sex code
            // below.
            spinner.setSelection(adapter.getPosition("不提供"));

            btn_confirm.setOnClickListener((v) -> {
                try {
                    String sex = "";
                    // Spinner labels map to codes: the male label to M, the female label to F, and
                    // everything else to an empty string.
                    if ( spinner.getSelectedItem().equals("男") ) {
                        sex = "M";
                    }
                    else if ( spinner.getSelectedItem().equals("女") ) {
                        sex = "F";
                    }
                    else {
                        sex = "";
                    }

                    // The text is trimmed first, so whitespace-only input passes the button check
                    // but is rejected here.
                    if ( txt_username.getText().toString().trim().isEmpty() ) {
                        Toast.makeText(activity, "必須輸入姓名", Toast.LENGTH_LONG).show();
                    }
                    else {
                        final String name = txt_username.getText().toString().trim();

                        // Reuses the shared pDialog slot, so onPause and the handler can also
                        // dismiss this spinner.
                        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                        pDialog.setMessage("設定姓名中, 請稍後 ...");
                        pDialog.setIndeterminate(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);
                        pDialog.show();

                        MemberManager memberManager = new MemberManager();
                        // Copied into an effectively final local so the callback can pass the
                        // chosen code to the DAO.
                        final String mysex = sex;
                        memberManager.updateName(mberno, name, sex, new VolleyCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                if ( pDialog != null ) {
                                    pDialog.dismiss();
                                }
                                dialog.dismiss();
                                try {
                                    String msg = obj.toString();
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                                // The local row changes only after the server accepts. A failure
                                // closes the spinner but leaves the dialog open for another try.
                                ecmemberDao.updateName(mberno, name, mysex);
                            }

                            @Override
                            public void onFailure(String obj) {
                                if ( pDialog != null ) {
                                    pDialog.dismiss();
                                }
                                Toast.makeText(activity, obj, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void on404Failure(String obj) {
                                onFailure(obj);
                            }
                        });
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG,(ex.getMessage() !=null)? ex.getMessage() : "error");
                }

            });

            // Cancelling closes the dialog without contacting the server.
            btn_cancel.setOnClickListener((v) -> {
                dialog.cancel();
            });

            dialog.show();

        } catch (Exception ex ){
            Log.e(TAG,(ex.getMessage() !=null)? ex.getMessage() : "error");
        }

    }

    /**
     * Sends a member record to the server. Only on success does it store current_time as
     * PREF_LAST_SYNC_ECMEMBER and write the record to the local table. A null or empty member
     * number is logged and nothing is sent.
     */
    private void syncMberToServer(final Ecmember ecmember, final Long current_time) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        MemberManager memberManager = new MemberManager();

        try {
            if ( ecmember.getMberno() == null ) {
                Log.w(TAG, "ECMEMBER MBERNO IS NULL");
            }
            else if ( ecmember.getMberno().isEmpty() ) {
                Log.w(TAG, "ECMEMBER MBERNO IS EMPTY");
            }
            else {
                memberManager.memberupdate(ecmember, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        settings.edit().putLong("PREF_LAST_SYNC_ECMEMBER", current_time).apply();
                        saveInfoToDB(ecmember);
                        Log.d(TAG, "DONE INIT SYNC MEMBER");
                        Toast.makeText(activity, "更新完成", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(String obj) {
                        Log.d(TAG, "ERROR: SYNC DATA FAILED, CAUSED: " + obj);
                    }

                    @Override
                    public void on404Failure(String obj) {
                        onFailure(obj);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
            e.printStackTrace();
            Toast.makeText(activity, "錯誤:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies response fields into a new Ecmember in this fixed order. getString throws for a
     * missing key, so the first absent required field stops parsing, and the object is returned
     * with only the earlier fields set. Dates use yyyy-MM-dd HH:mm:ss in the Taiwan locale, and an
     * empty string or the literal null becomes a null date.
     */
    private Ecmember parseJSONToEcmember(JSONObject jsonObject) {
        Ecmember ecmember = new Ecmember();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            ecmember.setMberno(jsonObject.getString("mberno"));
            ecmember.setName(jsonObject.getString("name"));
            ecmember.setIdno(jsonObject.getString("idno"));
            ecmember.setSex(jsonObject.getString("sex"));
            ecmember.setPasswd(jsonObject.getString("passwd"));
            ecmember.setTelno(jsonObject.getString("telno"));
            ecmember.setMobile(jsonObject.getString("mobile"));
            ecmember.setYear(jsonObject.getString("year"));
            ecmember.setMonth(jsonObject.getString("month"));
            ecmember.setDay(jsonObject.getString("day"));
            ecmember.setCareer(jsonObject.getString("career"));
            ecmember.setEducation(jsonObject.getString("education"));
            ecmember.setIncome(jsonObject.getString("income"));
            ecmember.setChildren(jsonObject.getString("children"));
            ecmember.setEmail1(jsonObject.getString("email1"));
            ecmember.setEmail2(jsonObject.getString("email2"));
            ecmember.setZipcode(jsonObject.getString("zipcode"));
            ecmember.setCity(jsonObject.getString("city"));
            ecmember.setArea(jsonObject.getString("area"));
            ecmember.setKind(jsonObject.getString("kind"));
            ecmember.setAddress(jsonObject.getString("address"));
            ecmember.setBabynum(jsonObject.getString("babynum"));
            ecmember.setBaby1name(jsonObject.getString("baby1name"));
            ecmember.setBaby1year(jsonObject.getString("baby1year"));
            ecmember.setBaby1month(jsonObject.getString("baby1month"));
            ecmember.setBaby1day(jsonObject.getString("baby1day"));
            ecmember.setBaby2name(jsonObject.getString("baby2name"));
            ecmember.setBaby2year(jsonObject.getString("baby2year"));
            ecmember.setBaby2month(jsonObject.getString("baby2month"));
            ecmember.setBaby2day(jsonObject.getString("baby2day"));
            ecmember.setBaby3name(jsonObject.getString("baby3name"));
            ecmember.setBaby3year(jsonObject.getString("baby3year"));
            ecmember.setBaby3month(jsonObject.getString("baby3month"));
            ecmember.setBaby3day(jsonObject.getString("baby3day"));
            ecmember.setDatetime( ( jsonObject.getString("datetime").length() == 0
                    || jsonObject.getString("datetime").equalsIgnoreCase("null") )
                    ? null : sdf.parse(jsonObject.getString("datetime")) );
            ecmember.setDatetimeup( ( jsonObject.getString("datetimeup").length() == 0
                    || jsonObject.getString("datetimeup").equalsIgnoreCase("null") )
                    ? null : sdf.parse(jsonObject.getString("datetimeup")) );
            ecmember.setVichy(jsonObject.getString("vichy"));
            // bonus is read as an int, so a non-numeric value throws and ends parsing here.
            ecmember.setBonus(jsonObject.getInt("bonus"));
            ecmember.setIsedm(jsonObject.getString("isedm"));
            ecmember.setEnabled(jsonObject.getString("enabled"));
            // expired, remark, phonecode, promoshop and pos_mberno are optional: a missing key
            // gives null instead of an exception.
            ecmember.setExpired( ( !jsonObject.has("expired") || jsonObject.getString("expired").equalsIgnoreCase("null") )
                    ? null : sdf.parse(jsonObject.getString("expired")) );
            ecmember.setRemark( !jsonObject.has("remark") ? null : jsonObject.getString("remark") );
            ecmember.setPhonecode( !jsonObject.has("phonecode") ? null : jsonObject.getString("phonecode") );
            ecmember.setPromoshop( !jsonObject.has("promoshop") ? null : jsonObject.getString("promoshop") );
            ecmember.setPos_mberno( jsonObject.has("pos_mberno") ? jsonObject.getString("pos_mberno") : null );
        } catch (JSONException | ParseException e) {
            Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
            e.printStackTrace();
        }
        return ecmember;
    }

    /**
     * Asks for a phone barcode carrier code. A valid code is sent to the server, copied into the
     * local member row, and then shown by opening InvoiceActivity with the code in the invoice
     * extra. An invalid code only shows a toast and keeps the dialog open.
     */
    private void setupInvoiceNo(final String mberno) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = this.getLayoutInflater();
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = inflater.inflate(R.layout.dialog_change_phonecode, viewGroup, false);

            final Button btn_confirm         = dialogView.findViewById(R.id.btn_confirm);
            final Button btn_cancel          = dialogView.findViewById(R.id.btn_cancel);

            // Confirm starts enabled because validation happens on click, through
            // checkValidPhoneCode, not while the user types.
            btn_confirm.setEnabled(true);
            final TextView txt_phonecode     = dialogView.findViewById(R.id.txt_phonecode);

            builder.setView(dialogView);
            final AlertDialog dialog= builder.create();

            txt_phonecode.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            btn_confirm.setOnClickListener((v) -> {

                if(!checkValidPhoneCode(txt_phonecode.getText().toString().trim())){
                    Toast.makeText(activity,"必須為有效共通載具條碼",Toast.LENGTH_LONG).show();
                } else {
                    final String IdNo = txt_phonecode.getText().toString().trim();

                    pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                    pDialog.setMessage("設定共通性載具條碼中, 請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();

                    MemberManager memberManager = new MemberManager();

                    memberManager.updatePhonecode(mberno, IdNo, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            // The local row is updated before the dialogs close and
                            // InvoiceActivity opens with the new code.
                            ecmemberDao.updateInvoice(mberno,IdNo);
                            if(pDialog != null){
                                pDialog.dismiss();
                            }
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(activity, InvoiceActivity.class);
                            intent.putExtra("invoice", IdNo);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(String obj) {
                            if ( pDialog != null ) {
                                pDialog.dismiss();
                            }
                            Toast.makeText(activity, obj, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String obj) {
                            onFailure(obj);
                        }
                    });
                }
            });

            btn_cancel.setOnClickListener((v) -> {
                dialog.cancel();
            });

            dialog.show();
        }
        catch (Exception ex) {
            Log.e(TAG,(ex.getMessage() !=null)? ex.getMessage() : "error");
        }
    }

    /**
     * Accepts a slash followed by exactly seven digits, letters, dots, hyphens or plus signs. For
     * example, /AB1.+-9 (eight characters) matches, while /AB12 or any code without the leading
     * slash does not.
     */
    private boolean checkValidPhoneCode(String code){
        String phonecode_reg = "^\\/[0-9a-zA-Z\\.\\-\\+]{7}$";

        Pattern p = Pattern.compile(phonecode_reg);
        Matcher m = p.matcher(code);

        return m.matches();
    }

    private void switchToMemberLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        startActivity(intent);
    }
    private void switchToTicket() {
        Intent intent = new Intent();
        intent.setClass(activity, TicketActivity.class);
        startActivity(intent);
    }

    private void switchToMember() {
        Intent intent = new Intent();
        intent.setClass(activity, MemberActivity.class);
        startActivity(intent);
    }

    private void switchToShop() {
        Intent intent = new Intent();
        intent.setClass(activity, ShopActivity.class);
        startActivity(intent);
    }

    /**
     * WebActivity receives the target address in the webUrl extra.
     */
    private void switchToWeb() {
        Intent intent = new Intent();
        intent.putExtra("webUrl", MOBILE_OFFICAL_URL);
        intent.setClass(activity, WebActivity.class);
        startActivity(intent);
    }

    /**
     * An ACTION_VIEW intent with a web address lets the system choose a browser, so the user
     * leaves this app.
     */
    private void switchToEzgo() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(DEFAULT_EZGO_URL));
        startActivity(intent);
    }

    private void switchToMatch() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(DEFAULT_MATCH_URL));
        startActivity(intent);
    }

    /**
     * Starts the external app by package name when a launcher intent exists. Otherwise it opens
     * that app's store page through onGoToAnotherInAppStore.
     */
    private void switchToBenq() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(DEFAULT_EXTERNAL_BENQ_APP);
        if ( intent != null ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            onGoToAnotherInAppStore(intent, DEFAULT_EXTERNAL_BENQ_APP);
        }
    }

    /**
     * Looks up the launcher intent of this app's own package and starts it in a new task. When
     * none is found, it opens this app's store page instead.
     */
    private void onLunchAnotherApp() {
        String appPackageName = getApplicationContext().getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
        if ( intent != null ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            onGoToAnotherInAppStore(intent, appPackageName);
        }
    }

    /**
     * Tries the market scheme first. When no installed app handles it, the
     * ActivityNotFoundException leads to the web store page for the same package.
     */
    private void onGoToAnotherInAppStore(Intent intent, String appPackageName) {
        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse("market://details?id=" + appPackageName));
            startActivity(storeIntent);
        } catch (ActivityNotFoundException e) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(storeIntent);
        }
    }

    /**
     * Logged-in members with a stored phone code go straight to InvoiceActivity, and logged-in
     * members without one get the setup dialog. No session or no member row sends the user to
     * login.
     */
    private void switchToPhoneCode() {
        if ( !checkisLogin().isEmpty() ) {
            Ecmember _ecmember = ecmemberDao.getAllEcmember();
            if ( _ecmember == null ) {
                Log.d(TAG, "xxxxx ECMEMBER NULL");
            }
            else {
                Log.d(TAG, "xxxxx ECMEMBER: " + _ecmember.getMberno());
            }

            if ( _ecmember != null ) {
                Log.d(TAG, " xxx PHONECODE: " + _ecmember.getPhonecode());
                if ( _ecmember.getPhonecode() != null && !_ecmember.getPhonecode().isEmpty() ) {
                    Intent intent = new Intent();
                    intent.setClass(activity, InvoiceActivity.class);
                    intent.putExtra("invoice", _ecmember.getPhonecode());
                    startActivity(intent);
                }
                else {
                    setupInvoiceNo(_ecmember.getMberno());
                }
            }
            else {
                switchToMemberLogin();
            }
        }
        else {
            switchToMemberLogin();
        }
    }

    /**
     * The rooted-device check only warns; it does not block entry to e-pay.
     */
    private void switchToEpay() {
        if ( new RootChecker().isDeviceRooted() ) {
            Toast.makeText(activity, "手機有root過, 使用電子支付會有安全性風險", Toast.LENGTH_LONG).show();
        }

        if ( !checkisLogin().isEmpty() ) {
            Intent intent = new Intent();
            intent.setClass(activity, EpayActivity.class);
            startActivity(intent);
        }
        else {
            switchToMemberLogin();
        }
    }

    private void switchToFB() {
        Intent intent = new Intent();
        intent.setClass(activity, WebActivity.class);
        intent.putExtra("webUrl", OFFICAL_FB_URL);
        startActivity(intent);
    }

    /**
     * Explains that the service runs on an outside platform, and opens its page in a browser only
     * after the user confirms.
     */
    private void switchToEcdt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("即將使用健康取服務");
        builder.setMessage("健康取服務目前使用\"券村cardo\"平台, 請到此平台註冊或登入會員使用健康取服務");
        builder.setCancelable(true);
        builder.setPositiveButton("去健康取", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(DEFAULT_ECDT_URL));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
            }
        });
        dialog.show();
    }

    private void switchToDM() {
        Intent intent = new Intent();
        intent.setClass(activity, DMActivity.class);
        startActivity(intent);
    }

    private void switchToEvent() {
        Intent intent = new Intent();
        intent.setClass(activity, EventActivity.class);
        startActivity(intent);
    }

    private void switchToSales() {
        Intent intent = new Intent();
        intent.setClass(activity, SalesActivity.class);
        startActivity(intent);
    }

    private void switchToRedCard() {
        Intent intent = new Intent();
        intent.setClass(activity, RedCardUnbindActivity.class);
        startActivity(intent);
    }

    /**
     * Public click handler that receives the tapped view. It drops taps within
     * DEFAULT_MIN_CLICKTIME of the last accepted one, then routes by view id. The event button
     * opens the phone-code flow, and the benq button opens the match page.
     */
    public void onMainBtnClick(View view) {

        if ( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME ) {
            return;
        }

        // The timestamp is recorded before routing, so even a tap that only opens a dialog starts
        // the cooldown.
        lastClickTime = SystemClock.elapsedRealtime();

        if ( view.getId() == R.id.img_btn_member ) {
            if ( checkisLogin().isEmpty() ) {
                switchToMemberLogin();
            } else {
                switchToMember();
            }
        }
        else if ( view.getId() == R.id.img_btn_event ) {
            switchToPhoneCode();
        }
        else if ( view.getId() == R.id.img_btn_dm ) {
            switchToDM();
        }
        else if ( view.getId() == R.id.img_btn_sales ) {
            switchToSales();
        }
        else if ( view.getId() == R.id.img_btn_epay ) {
            switchToEpay();
        }
        else if ( view.getId() == R.id.img_btn_shop ) {
            switchToShop();
        }
        else if ( view.getId() == R.id.img_btn_ecdt ) {
            switchToEcdt();
        }
        else if ( view.getId() == R.id.img_btn_website ) {
            switchToWeb();
        }
        else if ( view.getId() == R.id.img_btn_benq ) {
            switchToMatch();
        }
        else if ( view.getId() == R.id.img_btn_ezgo ) {
            switchToEzgo();
        }
    }

    /**
     * Builds the reminder for next year's birthday, one day early, at DEFAULT_BIRTH_HR:00 with the
     * current second. day - 1 relies on GregorianCalendar rolling over: a birthday on 1 March
     * becomes day 0 of March, which is the last day of February. If that instant were already
     * past, reminder id 2 is cancelled; otherwise its month, day, hour and minute, but not the
     * year, go to NotificationUtils.scheduleNotification.
     */
    private void setBirthNotify(String name, int month, int day) {
        Log.d(TAG, "DO SET BIRTH NOTIFY ");

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(Calendar.YEAR) + 1;
        int second = now.get(Calendar.SECOND);

        // notify one day before the birthday
        Calendar calendar = new GregorianCalendar(year, month - 1, day - 1, DEFAULT_BIRTH_HR, DEFAULT_MIN, second);

        String title = month + "月份生日禮通知";
        String body = name + "您好, 這是您" + month + "月份生日禮通知";

        if ( Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis() ) {
            Log.d(TAG, " xxxx 2 TIME EXPIRED ");
            NotificationUtils.cancelReminder(context, NotifyReceiver.class, 2);
        }
        else {
            Log.d(TAG, " xxxx 2 NOT EXPIRED ");
            NotificationUtils.scheduleNotification(context, NotifyReceiver.class, title, body, "生日禮通知",
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 2);
        }
        Log.d(TAG, " xxxxxxxxxx DONE SET BIRTH NOTIFY xxxxxxxxx");
    }

    private void disableBirthNotify() {
        NotificationUtils.cancelReminder(context, NotifyReceiver.class, 2);
    }

    private void disableRemainTicketNotify() {
        NotificationUtils.cancelReminder(context, NotifyReceiver.class, 1);
    }

    /**
     * Aims the coupon reminder at noon, three days before the first of a month. getActualMinimum
     * gives 1, so day is -2, which the calendar rolls back into the previous month. In June the
     * first candidate is 29 May, already past, so the month is bumped to give 28 June, three days
     * before 1 July. Reminder id 1 is scheduled, or cancelled if the second instant has also
     * passed.
     */
    private void setRemainTicketNotify(String name, int count) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int second = now.get(Calendar.SECOND);
        int day = now.getActualMinimum(Calendar.DAY_OF_MONTH) - DEFAULT_NOTIFY_BEFORE_DAY;

        Calendar calendar = new GregorianCalendar(year, month, day, DEFAULT_HR, DEFAULT_MIN, second);
        if ( Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis() ) {
            // In December, month + 1 is 12, which the calendar normalises to January of the next
            // year before applying the day offset, landing on 29 December.
            calendar = new GregorianCalendar(year, month + 1, day, DEFAULT_HR, DEFAULT_MIN, second);
        }

        String body = name + "您好, 您到月底以前還有" + count + "張折價券未使用, 請儘快使用";

        if ( Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis() ) {
            NotificationUtils.cancelReminder(context, NotifyReceiver.class, 1);
        }
        else {
            NotificationUtils.scheduleNotification(context, NotifyReceiver.class, "本月還有未用折價券通知", body,
                    "折價券未使用通知", calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 1);
        }
    }

    /**
     * Returns the member number when the session flag is set and the member row reads without
     * error; otherwise it returns an empty string. Callers on this screen treat an empty result as
     * not logged in.
     */
    private String checkisLogin() {
        String result;
        if (!session.isLoggedIn()) {
            Log.d(TAG,"NOT LOGIN");
            result = "";
        } else {
            try {
                result = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                result = "";
            }
        }
        return result;
    }

    /**
     * Sets the title on the support action bar only, without calling super. Any exception is
     * logged and swallowed.
     */
    @Override
    public void setTitle(CharSequence title) {
        try {
            if ( getSupportActionBar() != null ) {
                getSupportActionBar().setTitle(title);
            }
        }
        catch (Exception e) {
            Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
            e.printStackTrace();
        }
    }

    /**
     * The message menu item opens MessageActivity; returning true lets the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.message_list_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_message);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchToNotify();
                return true;
            }
        });

        return true;
    }

    private void switchToNotify() {
        Intent intent = new Intent();
        intent.setClass(this,MessageActivity.class);
        startActivity(intent);
    }

    private void errorMsg(){
    }

    /**
     * An open drawer is closed first. Otherwise the first press shows a toast and sets
     * doubleBackToExitPressedOnce for 2000 ms, and a second press within that window falls through
     * to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (super.isLayDrawerOpen())
            super.closeLayDrawer();
        else{
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(activity, "再點一下返回鍵離開", Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The progress dialog is dismissed as the activity pauses so it does not outlive its window.
     * The banner stops turning here, and onResume starts it again.
     */
    @Override
    protected void onPause() {

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        super.onPause();
        convenientBanner.stopTurning();
    }

    /**
     * Recycles only the bitmap last stored in the field. The icons decoded earlier stay with the
     * views that display them.
     */
    @Override
    protected void onDestroy() {
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap=null;
        }

        if(pDialog!=null){
            pDialog.dismiss();
        }
        timer.cancel();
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

    /**
     * Runs on the first start and on every return to this screen. The banner turns every 5000 ms,
     * and the coupon count, red points and e-pay status are requested again, each updating the
     * screen or preferences from its callback.
     */
    @Override
    protected void onResume() {
        super.onResume();

        convenientBanner.startTurning(5000);
        updateBadge();

        getUnusedTicketCount();

        doSyncRedPoint();

        checkEpayIsExist();

    }

    /**
     * For a logged-in member, records in PREF_EPAY_ISEXIST whether the e-pay check succeeded
     * (true) or failed or returned 404 (false). A logged-out user leaves the old value in place.
     */
    private void checkEpayIsExist() {
        EpayManager epayManager = new EpayManager(this);

        String mberno = checkisLogin();
        if ( !mberno.isEmpty() ) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            epayManager.checkEpayIsExist(mberno, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    settings.edit().putBoolean("PREF_EPAY_ISEXIST", true).apply();
                }

                @Override
                public void onFailure(String result) {
                    settings.edit().putBoolean("PREF_EPAY_ISEXIST", false).apply();
                }

                @Override
                public void on404Failure(String result) {
                    onFailure(result);
                }
            });
        }
    }

    /**
     * A non-negative value shows as the number plus 點, for example 120 becomes 120點, with the
     * red-point icon. A negative value hides the count and shows the member-card prompt and card
     * icon.
     */
    public void updateRedCardPointUI(int point) {

        if ( point >= 0 ) {
            String pointStr = point + "點";
            txt_unused_redcardpnt.setText(pointStr);
            txt_unused_redcardpnt.setVisibility(View.VISIBLE);
            txt_unused_redcardpnt_label.setVisibility(View.VISIBLE);
            txt_redcard_needbind.setVisibility(View.INVISIBLE);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.redpoint,
                    (int)getResources().getDimension(R.dimen.main_icon_length),
                    (int)getResources().getDimension(R.dimen.main_icon_length));
        }
        else {
            txt_unused_redcardpnt.setVisibility(View.INVISIBLE);
            txt_unused_redcardpnt_label.setVisibility(View.INVISIBLE);
            txt_redcard_needbind.setVisibility(View.VISIBLE);
            txt_redcard_needbind.setText( context.getResources().getString(R.string.main_mbercard) );
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.card,
                    (int)getResources().getDimension(R.dimen.main_icon_length),
                    (int)getResources().getDimension(R.dimen.main_icon_length));
        }
        img_redcardpnt.setImageBitmap(bitmap);
    }

    /**
     * Stops doSyncRedPoint from starting a second request while one is pending, for example when
     * onResume runs again before the answer arrives. It is volatile so a write from a callback
     * thread is seen by the next check.
     */
    private volatile boolean isSyncRedCardPoint = false;
    private void doSyncRedPoint() {
        if ( isSyncRedCardPoint ) {
            Log.d(TAG, "doSyncRedPoint() 正在執行中");
            return;
        }
        isSyncRedCardPoint = true;
        // The stored card number is read before the login check and may be empty; it is sent
        // together with the member number.
        String redcard_barcode = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_REDCARD_BARCODE", "");
        final String mberno = checkisLogin();
        // Logged-out users get -1 without any request, so the tile shows the bind prompt.
        if ( mberno.isEmpty() ) {
            redpoint = ERR_TICKET_COUNT;
            Message msg = new Message();
            msg.what = MSG_UPDATE_REDCARD_POINT;
            handler.sendMessage(msg);
            isSyncRedCardPoint = false;
        }
        else {
            RedCardManager redCardManager = new RedCardManager();
            redCardManager.findPoint_Main(mberno, redcard_barcode, new RedPointVolleyCallback() {
                @Override
                public void onSuccess(int point) {
                    try {

                        Log.d(TAG, " xxxxxxxxxxxxx redCardManager RESPONSE: " + point);

                        // The static value is set before the message is posted, so handleMessage
                        // reads the new count.
                        redpoint = point;

                        Message msg = new Message();
                        msg.what = MSG_UPDATE_REDCARD_POINT;
                        handler.sendMessage(msg);
                        isSyncRedCardPoint = false;

                    } catch (Exception e) {
                        Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");

                        /* 如果解析錯誤的話, 就不隱藏, 以有錯為主 */
                        redpoint = -1;
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_REDCARD_POINT;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(String result) {
            /* 如果解析錯誤的話, 就不隱藏, 以有錯為主 */
                    redpoint = -1;
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_REDCARD_POINT;
                    handler.sendMessage(msg);
                    isSyncRedCardPoint = false;
                }

                @Override
                public void on404Failure(String result) {
                    onFailure(result);
                }
            });
        }
    }

    /**
     * Requests coupons changed since PREF_LAST_SYNC_TICKET, or all coupons when PREF_IS_LOGIN_SYNC
     * is LOGIN_NEED_SYNC, then posts the not-used count. The local FORCE_SYNC_LOGIN shadows the
     * static constant of the same name and holds the preference value.
     */
    private void getUnusedTicketCount() {

        final String mberno = checkisLogin();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        int FORCE_SYNC_LOGIN = pref.getInt("PREF_IS_LOGIN_SYNC",NOT_LOGIN_NOT_SYNC);

        // A logged-out user with a leftover non-zero state is reset to NOT_LOGIN_NOT_SYNC.
        if ( mberno.isEmpty() && FORCE_SYNC_LOGIN != NOT_LOGIN_NOT_SYNC ) {
            pref.edit().putInt("PREF_IS_LOGIN_SYNC", NOT_LOGIN_NOT_SYNC).apply();
        }

        long lastdt = pref.getLong("PREF_LAST_SYNC_TICKET",0);

        // Full sync happens only in state 1. For example, state 1 sends shouldSyncAll=true, the
        // success path writes state 2, and the next resume asks only for changes.
        final boolean shouldSyncAll = (FORCE_SYNC_LOGIN == LOGIN_NEED_SYNC)? true : false;
        final int ORIGIN_FORCE_SYNC_LOGIN = FORCE_SYNC_LOGIN;
        if ( mberno.isEmpty() ) {
            ticket_count = ERR_TICKET_COUNT;
            Message msg = new Message();
            msg.what = MSG_UPDATE_TICKET_COUNT;
            handler.sendMessage(msg);
        }
        else {
            TicketManager ticketManager = new TicketManager(context);

            ticketManager.getMyEcouponByWeb_Main(mberno, lastdt, shouldSyncAll,
                    new VolleyCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            try {
                                JSONObject jsonObject = new JSONObject(obj.toString());

                                // The server's lastdt becomes the starting point of the next
                                // incremental request. A response without lastdt keeps the old
                                // cursor.
                                if ( jsonObject.has("lastdt") ) {
                                    long lastdt_new = jsonObject.getLong("lastdt");
                                    pref.edit().putLong("PREF_LAST_SYNC_TICKET", lastdt_new).apply();
                                }

                                if ( ORIGIN_FORCE_SYNC_LOGIN != LOGIN_ALREADY_SYNC ) {
                                    pref.edit().putInt("PREF_IS_LOGIN_SYNC", LOGIN_ALREADY_SYNC).apply();
                                }

                                // Reads status.notused. A missing field gives -1, which the tile
                                // shows as the login prompt.
                                ticket_count = getTicketStatusCount(obj.toString(),"N");

                                Message msg = new Message();
                                msg.what = MSG_UPDATE_TICKET_COUNT;
                                handler.sendMessage(msg);

                            } catch (Exception e) {
                                Log.e(TAG, ( e.getMessage() != null )? e.getMessage() : "error");
                                ticket_count = ERR_TICKET_COUNT;
                                Message msg = new Message();
                                msg.what = MSG_UPDATE_TICKET_COUNT;
                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onFailure(String obj) {
                            Log.e(TAG, "TICKET UPDATE COUNT ERROR: "+obj);

                            /* 如果解析錯誤的話, 就不隱藏, 以有錯為主 */
                            ticket_count = ERR_TICKET_COUNT;
                            Message msg = new Message();
                            msg.what = MSG_UPDATE_TICKET_COUNT;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void on404Failure(String obj) {
                            onFailure(obj);
                        }
                    });
        }

    }

    /**
     * A non-negative count shows as the number plus 張, for example 3 becomes 3張. A negative count
     * hides the number and shows the login prompt instead. Both cases show the ticket icon. The
     * parameter shadows the static field of the same name.
     */
    public void updateTicketCountView(int ticket_count) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if ( ticket_count >= 0 ) {
            String pointStr = ticket_count + "張";
            txt_ticketstatus.setText(pointStr);
            txt_ticketstatus.setVisibility(View.VISIBLE);
            txt_ticketstatus_label.setVisibility(View.VISIBLE);
            txt_ticket_needlogin.setVisibility(View.INVISIBLE);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ticket,
                    (int)getResources().getDimension(R.dimen.main_icon_length),
                    (int)getResources().getDimension(R.dimen.main_icon_length));
            img_ticket.setImageBitmap(bitmap);

            // The stored PREF_YOUR_REMAINTICKET_CNT defaults to -1 when absent, so any real count
            // differs from it the first time.
            int ticket_cnt = settings.getInt("PREF_YOUR_REMAINTICKET_CNT", ERR_TICKET_COUNT);
            if ( ticket_count != ticket_cnt ) {
                Ecmember _ecmember = ecmemberDao.getAllEcmember();
                if ( _ecmember != null ) {
                    if ( _ecmember.getMberno() != null ) {
                        String name = ecmemberDao.getAllEcmember().getName();
                    }

                    if ( _ecmember.getSex() != null ) {
                        if ( _ecmember.getSex().equalsIgnoreCase("M") ) {

                        }
                        else if ( _ecmember.getSex().equalsIgnoreCase("F") ) {

                        }
                    }

                }
            }
            else {
                Log.d(TAG, "DO NOT SET AGAIN ");
            }

        }
        else {
            txt_ticketstatus.setText("0張");
            txt_ticketstatus.setVisibility(View.INVISIBLE);
            txt_ticketstatus_label.setVisibility(View.INVISIBLE);
            txt_ticket_needlogin.setVisibility(View.VISIBLE);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ticket,
                    (int)getResources().getDimension(R.dimen.main_icon_length),
                    (int)getResources().getDimension(R.dimen.main_icon_length));
            img_ticket.setImageBitmap(bitmap);
        }
    }

    /**
     * Maps a one-letter status code to a key in the response's status object: N notused, E
     * expired, Y used, O other_used, X invalid, U unknown. For example, {"status":{"notused":4}}
     * with N gives 4. A missing status object, a missing key, an unknown code or a parse error
     * leaves -1.
     */
    private int getTicketStatusCount(String result, String statusCode) {
        int status_cnt = ERR_TICKET_COUNT;
        try {
            JSONObject jsonObject = new JSONObject(result);
            boolean has_status = false;

            if ( jsonObject.has("status") ) {
                has_status = true;
            }

            if (has_status) {
                JSONObject jsonObject_status = new JSONObject(jsonObject.get("status").toString());

                if ( statusCode.equalsIgnoreCase("N") ) {
                    if ( jsonObject_status.has("notused") ) {
                        status_cnt = jsonObject_status.getInt("notused");
                    }
                }
                else if ( statusCode.equalsIgnoreCase("E") ) {
                    if ( jsonObject_status.has("expired") ) {
                        status_cnt = jsonObject_status.getInt("expired");
                    }
                }
                else if ( statusCode.equalsIgnoreCase("Y") ) {
                    if ( jsonObject_status.has("used") ) {
                        status_cnt = jsonObject_status.getInt("used");
                    }
                }
                else if ( statusCode.equalsIgnoreCase("O") ) {
                    if ( jsonObject_status.has("other_used") ) {
                        status_cnt = jsonObject_status.getInt("other_used");
                    }
                }
                else if ( statusCode.equalsIgnoreCase("X") ) {
                    if ( jsonObject_status.has("invalid") ) {
                        status_cnt = jsonObject_status.getInt("invalid");
                    }
                }
                else if ( statusCode.equalsIgnoreCase("U") ) {
                    if ( jsonObject_status.has("unknown") ) {
                        status_cnt = jsonObject_status.getInt("unknown");
                    }
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ( ex.getMessage() != null )? ex.getMessage() : "error");
        }
        return status_cnt;
    }


    /**
     * Binds every tile and label, then decodes each button image through BitmapUtils. The target
     * size is the main_btn width and height, or main_icon_length for the two status icons.
     */
    private void initObjView() throws NullPointerException{

        img_btn_member = findViewById(R.id.img_btn_member);
        img_btn_sales  = findViewById(R.id.img_btn_sales);
        img_btn_dm     = findViewById(R.id.img_btn_dm);
        img_btn_event  = findViewById(R.id.img_btn_event);
        img_btn_epay   = findViewById(R.id.img_btn_epay);
        img_btn_shop   = findViewById(R.id.img_btn_shop);
        img_btn_benq   = findViewById(R.id.img_btn_benq);
        img_btn_ezgo   = findViewById(R.id.img_btn_ezgo);
        img_btn_ecdt   = findViewById(R.id.img_btn_ecdt);
        img_btn_website= findViewById(R.id.img_btn_website);
        img_ticket     = findViewById(R.id.img_unused_ticket);
        txt_ticket_needlogin = findViewById(R.id.txt_unused_needlogin);
        txt_redcard_needbind = findViewById(R.id.txt_unused_needbind);
        txt_ticketstatus_label = findViewById(R.id.txt_ticketstatus_label);
        txt_ticketstatus = findViewById(R.id.txt_ticketstatus);
        img_redcardpnt = findViewById(R.id.img_unused_redcardpnt);
        txt_unused_redcardpnt_label = findViewById(R.id.txt_unused_redcardpnt_label);
        txt_unused_redcardpnt = findViewById(R.id.txt_unused_redcardpnt);
        main_label_epay = findViewById(R.id.main_label_epay);
        rrlayout_redcard = findViewById(R.id.rrlayout_redcard);
        rrlayout_ticket  = findViewById(R.id.rrlayout_ticket);
        txt_main_dm      = findViewById(R.id.txt_main_dm);

        // default LOAD member icon
        main_label_epay.setText(context.getResources().getString(R.string.main_epay));
        // Each decode reuses the bitmap field, so after this method it holds only the red-point
        // icon.
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_member,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_member.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_sales,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_sales.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_dm,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_dm.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_barcode,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_event.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_epay,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_epay.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_shop,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_shop.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_ecdt,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_ecdt.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_website,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_website.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_ez,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_ezgo.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_match,
                (int)getResources().getDimension(R.dimen.main_btn_width),
                (int)getResources().getDimension(R.dimen.main_btn_height));
        img_btn_benq.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ticket,
                (int)getResources().getDimension(R.dimen.main_icon_length),
                (int)getResources().getDimension(R.dimen.main_icon_length));
        img_ticket.setImageBitmap(bitmap);

        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.redpoint,
                (int)getResources().getDimension(R.dimen.main_icon_length),
                (int)getResources().getDimension(R.dimen.main_icon_length));
        img_redcardpnt.setImageBitmap(bitmap);

        // The tile listeners share lastClickTime and the same one-second cooldown as
        // onMainBtnClick. Logged-out users are sent to login instead of the coupon or red-card
        // screen.
        rrlayout_ticket.setOnClickListener( v -> {

            if ( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME ){
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            if (!checkisLogin().isEmpty()) {
                switchToTicket();
            } else {
                switchToMemberLogin();
            }
        });

        rrlayout_redcard.setOnClickListener( v -> {

            if ( SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME ){
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            if (checkisLogin().isEmpty()) {
                switchToMemberLogin();
            } else {
                switchToRedCard();
            }
        });

    }

    /**
     * An empty or absent stored card number counts as not bound.
     */
    private boolean checkisNotBind() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String barcode = pref.getString("PREF_REDCARD_BARCODE","");
        return barcode.isEmpty();

    }

    /**
     * Shows a non-cancelable spinner while today's banner pictures load. Success and failure both
     * dismiss it and call initBanner, so the banner is built even without a list. A missing or
     * empty list leaves banner_picurls as it was and sets errMsg.
     */
    private void initRandomPic() {
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("活動資訊載入中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        RandomPicManager randomPicManager = new RandomPicManager();

        randomPicManager.getTodayPic(new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                List<RandomPicUrl> urls = randomPicManager.JSONgetTodayPicUrls(obj.toString());

                if (!(urls == null || urls.isEmpty())) {

                    List<String> list = new ArrayList<>();
                    for ( RandomPicUrl url : urls ) {
                        list.add(url.getPicurl());
                        map_url.put(url.getPicurl(), url.getLinkurl());
                    }

                    // toArray with a presized array fills and returns that same array.
                    String[] array = new String[list.size()];
                    banner_picurls = list.toArray(array);

                    if ( banner_picurls.length == 0 ) {
                        Log.d(TAG, "banner_picurls is null ");
                    }
                    else {
                        for ( int i=0;i<banner_picurls.length;i++ ) {
                            Log.d(TAG, "banner_picurls["+i+"]: "+banner_picurls[i]);
                        }
                    }

                } else {
                    Log.w(TAG, "banner_picurls is null");
                    errMsg = "回傳當期活動內容資料格式有誤, 請聯絡系統管理員";
                }

                if ( pDialog != null ) {
                   pDialog.dismiss();
                }

                initBanner();
            }

            @Override
            public void onFailure(String obj) {

                errMsg = obj;
                if ( pDialog != null) {
                    pDialog.dismiss();
                }
                initBanner();
            }

            @Override
            public void on404Failure(String obj) {
                onFailure(obj);
            }
        });
    }

    /**
     * Must run before initBanner, onPause and onResume, which all use convenientBanner.
     */
    private void initTransView() throws NullPointerException{
        //实例化广告条
        transformerArrayAdapter = new ArrayAdapter<>(this, R.layout.adapter_transformer, transformerList);
        convenientBanner = (ConvenientBanner) findViewById(R.id.convenientBanner);
    }

    /**
     * Reads the app-private token result file as one JSON string and returns its syncTokenError. A
     * missing file, bad JSON or a missing key returns -1, the same as SYNC_TOKEN_FAILED. The
     * readers are closed outermost first in finally.
     */
    private int loadRetryFlag() {
        int syncTokenError = -1;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        try {
            fis = openFileInput(SYNC_TOKEN_RESULT_FILE);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            String response = sb.toString();

            JSONObject jsonObject = new JSONObject(response);
            syncTokenError = jsonObject.getInt("syncTokenError");
        } catch (Exception e) {
            Log.e(TAG,( e.getMessage() != null )? e.getMessage() : "error");
            e.printStackTrace();
        } finally {
            try {
                if ( bufferedReader != null ) {
                    bufferedReader.close();
                }
                if ( isr  != null ) {
                    isr.close();
                }
                if ( fis  != null ) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG,( e.getMessage() != null )? e.getMessage() : "error");
                e.printStackTrace();
            }
        }
        return syncTokenError;
    }

    /**
     * Fetches remote config at most once every DEFAULT_FCMTOKEN_SYNC_SEC seconds. On success it
     * copies the map key, the force-update flag, the background image addresses, the login text
     * setting, the latest version code and the e-pay rule flag into Constant and preferences, then
     * posts the version result to the handler. The listener is tied to this activity, so the Tasks
     * API removes it when the activity stops.
     */
    private void initSetting() {

        FirebaseRemoteConfig mRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(DEFAULT_FCMTOKEN_SYNC_SEC)
                .build();

        mRemoteConfig.setConfigSettingsAsync(configSettings);

        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {

                            // Only whether the key is non-empty is logged, never its value.
                            Constant.GOOGLEMAP_APIKEY = mRemoteConfig.getString("gcm_api_key");

                            Log.d(TAG,"GOOGLEMAP_APIKEY loaded: "+!Constant.GOOGLEMAP_APIKEY.isEmpty());
                            // force_update is set before the message is posted, so the handler's
                            // dialog choice sees it.
                            force_update = mRemoteConfig.getString("force_update_android");

                            String tmp_login_bg_url = mRemoteConfig.getString("default_loginbg_url");
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            pref.edit().putString("login_bg_url", tmp_login_bg_url).apply();

                            String tmp_member_bg_url = mRemoteConfig.getString("default_mberbg_url");
                            pref.edit().putString("mber_bg_url", tmp_member_bg_url).apply();

                            String tmp_redcard_bg_url = mRemoteConfig.getString("default_cardbg_url");
                            pref.edit().putString("redcard_bg_url", tmp_redcard_bg_url).apply();

                            String tmp_epay_bg_url = mRemoteConfig.getString("default_epaybg_url");
                            pref.edit().putString("epay_bg_url", tmp_epay_bg_url).apply();

                            String tmp_login_text_light = mRemoteConfig.getString("default_logintext_light");
                            pref.edit().putString("login_text_light", tmp_login_text_light).apply();

                            String playStoreVersionCode = mRemoteConfig.getString("android_latest_version_code");
                            pref.edit().putString("playStoreVersionCode", playStoreVersionCode).apply();

                            Log.d(TAG, " xxxx 1 playStoreVersionCode: "+playStoreVersionCode);

                            Constant.ISNEEDREAD_EPAYROLE = mRemoteConfig.getString("need_epayrule");

                            pref.edit().putString("need_epayrule", Constant.ISNEEDREAD_EPAYROLE).apply();

                            // hasNewVer compares the installed versionName with this string. The
                            // handler then either shows the update dialog or just closes the
                            // spinner.
                            if ( hasNewVer(playStoreVersionCode) ) {
                                Message msg = new Message();
                                msg.what = MSG_HAS_NEW_APP;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = MSG_NO_NEW_APP;
                                handler.sendMessage(msg);
                            }

                        } else {
                            Log.e(TAG,"xxxxxx FirebaseRemoteConfig FAILED:"+String.valueOf(task.getException()));
                        }

                    }
                });
    }


    /**
     * Joins or leaves the event topic according to PREF_EVENT_FCM_ENABLE, which defaults to true.
     * The member topic is left through Utility.unregMberTopic, and the debug topic is
     * unsubscribed, on every call.
     */
    private void regFcmTopic() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isFcmEventEnable = pref.getBoolean("PREF_EVENT_FCM_ENABLE", true);
        if ( isFcmEventEnable ) {
            FcmManager.getInstance().subscribeFcmTopic("event");
        } else {
            FcmManager.getInstance().unSubscribeFcmTopic("event");
        }

        boolean isFcmMemberEnable = pref.getBoolean("PREF_MEMBER_FCM_ENABLE", true);

        Utility.unregMberTopic(context);

        String myMberno = checkisLogin();

        FcmManager.getInstance().unSubscribeFcmTopic("debug");
    }

    /**
     * With a stored member number, fetches the current FCM token and uploads it when more than
     * DEFAULT_FCMTOKEN_SYNC_SEC seconds have passed since LAST_SYNC_FCMTOKEN. Because that stamp
     * is an end-of-day instant, the difference stays negative until it passes. Without a member
     * number, a LAST_SYNC_FCMTOKEN key left by doUpdateToken makes doDeleteToken remove the token
     * from the server.
     */
    public void updateDevToken() {
        EcmemberDao ecmemberDao = new EcmemberDao(context);

        String myMberno = "";

        if ( ecmemberDao.getAllEcmember() != null ) {
            myMberno = ecmemberDao.getAllEcmember().getMberno();
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if ( myMberno != null && !myMberno.isEmpty() ) {
            final String mymberno = myMberno;
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {

                            // A failed token fetch is dropped silently, and the next launch tries
                            // again.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            // Only whether a token arrived is logged.
                            Log.d(TAG," xxxxxxxxxxxxxx TOKEN received: "+(token != null && !token.isEmpty()));
                            long last_sync_fcmtoken_time = pref.getLong("LAST_SYNC_FCMTOKEN", 0);

                            Date current = new Date();

                            if ( current.getTime() - last_sync_fcmtoken_time > DEFAULT_FCMTOKEN_SYNC_SEC * 1000L ) {
                                doUpdateToken(token,mymberno);
                            }
                            else {
                                Log.d(TAG, " DONT UPDATE TOKEN ");
                            }
                        }
                    });


        } else {
            if ( pref.contains("LAST_SYNC_FCMTOKEN") ) {
                doDeleteToken();
            }
        }

    }

    /**
     * Saves the new token locally before the request and sends the previously saved one alongside
     * it. On success, LAST_SYNC_FCMTOKEN moves to today's end-of-day value. An empty member number
     * sends nothing and saves nothing.
     */
    private void doUpdateToken(String token, String mberno) {

        // Falls back to the application context when the field has not been assigned yet.
        if (context == null) {
            context = getApplicationContext();
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldToken = pref.getString("fcm_token", "");

        if ( mberno.isEmpty() ) {
            Log.d(TAG,"mberno is empty, do not update token");
        } else {

            // Stored before the server answers, so even after a failed upload this token is sent
            // as the old one next time.
            pref.edit().putString("fcm_token", token).apply();

            FcmManager.getInstance().updateFcmDevToken(context, mberno, oldToken,
                    token, "", new VolleyCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            Log.d(TAG,"MAIN, doUpdateToken SUCCESS: "+ obj.toString());

                            long current_time = Utility.getEndOfDay(new Date()).getTime();

                            pref.edit().putLong("LAST_SYNC_FCMTOKEN", current_time).apply();
                        }

                        @Override
                        public void onFailure(String obj) {
                            Log.e(TAG,"MAIN, doUpdateToken FAILED: "+ obj);
                        }

                        @Override
                        public void on404Failure(String obj) {
                            onFailure(obj);
                        }
                    });
        }
    }

    /**
     * Does nothing without a saved fcm_token. On success only LAST_SYNC_FCMTOKEN is removed, which
     * stops updateDevToken from deleting again; fcm_token itself stays saved.
     */
    private void doDeleteToken() {

        if (context == null) {
            context = getApplicationContext();
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldToken = pref.getString("fcm_token", "");

        if( !oldToken.isEmpty() ) {

            FcmManager.getInstance().deleteFcmDevToken(context, new VolleyCallback() {
                @Override
                public void onSuccess(Object obj) {
                    Log.d(TAG,"MAIN, doDeleteToken SUCCESS: "+ obj.toString());

                    pref.edit().remove("LAST_SYNC_FCMTOKEN").apply();

                }

                @Override
                public void onFailure(String obj) {
                    Log.e(TAG,"MAIN, doDeleteToken FAILED: "+ obj);
                }

                @Override
                public void on404Failure(String obj) {
                    onFailure(obj);
                }
            });
        }
    }

    /**
     * Schedules BGJobService under BGJob_FCM_ID, requiring any network and persisting across
     * reboots. JobScheduler replaces a pending job with the same id, so scheduling on every launch
     * keeps a single job. From Android 7 on it is a one-shot job with a minimum delay of
     * REFRESH_GETFCM_INTERVAL; earlier versions use a periodic job with that interval.
     */
    public void doJobGetFcmService() {

        ComponentName mService = new ComponentName(this.getPackageName(), BGJobService.class.getName());
        mJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(BGJobService.BGJob_FCM_ID, mService);

        builder.setPersisted(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(Constant.REFRESH_GETFCM_INTERVAL);
        } else {
            builder.setPeriodic(Constant.REFRESH_GETFCM_INTERVAL);
        }

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        if (mJobScheduler != null) {
            Log.d(TAG, " xxxx DO mJobScheduler schedule() ");
            mJobScheduler.schedule(builder.build());
            Log.d(TAG, " xxxx DONE mJobScheduler schedule() ");
        }
        else {
            Log.e(TAG, " xxxx mJobScheduler is null ");
        }
    }

    /**
     * A null picture array becomes a one-element list holding null, so the banner still gets one
     * page. The indicator sits at the right, and taps go to onItemClick(int).
     */
    private void initBanner() {

        initImageLoader();

        List<String> listImg = (banner_picurls == null )? Arrays.asList(new String[1]) : Arrays.asList(banner_picurls);

        int i=-1;
        for ( String imgurl : listImg ) {
            Log.d(TAG, " xxxx IMAGE["+(++i)+"]: "+imgurl);
        }

        convenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
            @Override
            public NetworkImageHolderView createHolder() {
                return new NetworkImageHolderView();
            }
        }, listImg)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setOnItemClickListener(this)
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);

    }

    /**
     * Configures the Universal Image Loader singleton: memory and disk caching, a placeholder for
     * empty addresses, one cached size per image in memory, MD5 disk file names, below-normal
     * thread priority, and last-in-first-out loading so the newest request is served first.
     */
    private void initImageLoader() {

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.loading_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration imLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().init(imLoaderConfig);//初始化imageloader
    }



    /**
     * Uses reflection to turn the chosen transformer name into a class in the library transforms
     * package, then applies it to the banner's ViewPager. StackTransformer also gets a 1200 ms
     * scroll duration. A bad name is logged and the current transformer stays in place.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String transformerStr = transformerList.get(position);
        try {
            Class transformerClass = Class.forName("com.eltavo.library.convenientbanner.transforms." + transformerStr);
            ABaseTransformer transformer = (ABaseTransformer) transformerClass.newInstance();
            convenientBanner.getViewPager().setPageTransformer(true, transformer);

            if (transformerStr.equals("StackTransformer")) {
                convenientBanner.setScrollDuration(1200);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Log.e(TAG,( e.getMessage() != null )? e.getMessage() : "error");
            e.printStackTrace();
        }
    }

    /**
     * Banner tap handler: looks up the link stored for the tapped page's picture. With a null
     * banner array, the index throws and the link stays empty, so the tap does nothing. The link
     * value bindposmber opens the member info screen, or login first if needed; any other
     * non-empty link opens in WebActivity.
     */
    @Override
    public void onItemClick(int position) {

        String url = "";
        try {
            if(map_url.get(banner_picurls[position]) != null) {
                url = map_url.get(banner_picurls[position]);
            }

        } catch (Exception ex) {
            try {
                String msg = Objects.requireNonNull(ex.getMessage());
                Log.e(TAG,msg);
            }
            catch (NullPointerException npe) {
                Log.e(TAG,"NUUL");
            }
        }

        if ( url != null && !url.isEmpty() ) {
            if(url.equals("bindposmber")){
                if (!checkisLogin().isEmpty()) {
                    switchToMemberInfo();
                } else {
                    switchToMemberLogin();
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, WebActivity.class);
                intent.putExtra("webUrl", url);
                startActivity(intent);
            }
        }
    }

    /**
     * isNewUser N travels inside a nested bundle under the bundle extra, not as a direct extra.
     */
    private void switchToMemberInfo(){
        Bundle bundle = new Bundle();
        bundle.putString("isNewUser", "N");

        Intent intent = new Intent();
        intent.setClass(activity, MemberInfoActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Writes through the DAO's update, so the stored member row takes the values of the given
     * object.
     */
    private void saveInfoToDB(Ecmember ecmember){
        ecmemberDao.update(ecmember);
    }

    /**
     * A remote string that does not match three digit groups is replaced by 0.0.0, which scores 0
     * and so can never be newer. The unescaped dots in the pattern accept any character between
     * the groups. Any exception, including a missing package, reports no new version.
     */
    private boolean hasNewVer(String playStoreVersionName){
        boolean isHas = false;
        try {

            String appVersionName = getPackageManager().getPackageInfo(packagename, 0).versionName;
            if(playStoreVersionName != null && !playStoreVersionName.matches("\\d+.\\d+.\\d+")){
                playStoreVersionName = "0.0.0";
            }
            Log.d(TAG,"VERSION : "+playStoreVersionName);

            if(value(appVersionName) < value(playStoreVersionName)){
                isHas = true;
            }
            return isHas;
        } catch (Exception ex ) {
            Log.e(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Scores a version by splitting off the last dot-separated part and weighting everything
     * before it by 100. For example, 1.2.3 gives (1*100+2)*100+3 = 10203, and 1.10.0 gives 11000.
     * A part that is not a number scores 0, so 1.a gives 100, and parts of 100 or more spill into
     * the next position.
     */
    private long value(String versionName){
        final String trim = versionName.trim();
        try {
            if (trim.contains(".")) {
                final int index = trim.lastIndexOf(".");
                return value(trim.substring(0, index)) * 100 + value(trim.substring(index + 1));
            } else {
                return Long.valueOf(trim);
            }
        } catch (final Exception e) {
            return 0;
        }
    }

    private void initBroadCast() {
    }

    /**
     * Code 1 matches the location request made in checkLocPermission. Other codes, including the
     * storage request's 2, fall through to default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when a running process named after the app package has this process's pid. A
     * null context counts as the main process.
     */
    private boolean isMainProcess(Context context) {

        if (context == null) return true;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int mPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if ("com.eltavo.tintinapp".equals(info.processName) && mPid == info.pid) {
                return true;
            }
        }
        return false;
    }

    private void doLogout(String mberno) {
    }

    private void initCheckConfig() {


    }

    /**
     * Page-change callbacks from ViewPager.OnPageChangeListener; none of them react to banner
     * paging.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
