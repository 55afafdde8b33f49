/*
 * Shows a member's ticket barcode and waits on a WebSocket for the server to report that the
 * barcode was used, then swaps in a result screen. onCreate reads the "type" and "itemid" extras
 * and sends users without a session to login. Otherwise it raises screen brightness, adds the
 * barcode fragment and builds the socket, which onResume connects and onPause, onStop and
 * onDestroy disconnect. On open the listener sends a checksummed RSA public key, and the server
 * answers with an RSA-encrypted AES key and IV. Later non-JSON frames are AES-decrypted, and a
 * success frame carrying data moves from the barcode fragment to the result fragment through
 * switchContent. The RSA key pair lives in a static map shared by every instance, and isInit stops
 * the key exchange from repeating once the AES key has arrived.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.fragment.EcdTicketBarcodeFragment;
import com.eltavo.tintinapp.fragment.EcdTicketResultFragment;
import com.eltavo.tintinapp.fragment.EpayBarcodeFragment;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.AESUtils;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.RSAUtils;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.wsmanager.WsManager;
import com.eltavo.tintinapp.wsmanager.listener.WsStatusListener;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONObject;

/**
 * The two fragments are created once and shared by the fragment-setup and message-handling paths,
 * so switching between them never builds new instances.
 */
public class EcdTicketBarcodeActivity extends BaseActivity {
    private static final String TAG = "EcdTicketBarcodeActivity";
    private static final boolean DEBUGMODE = false;
    /**
     * Holds the system brightness setting read in initObjView, or -1 when the setting cannot be
     * read.
     */
    private int cur_brightness;

    private Bitmap bitmap;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private Fragment mcontent;
    private String mymberno;

    private EcdTicketBarcodeFragment ecdTicketBarcodeFragment;
    private EcdTicketResultFragment ecdTicketResultFragment;
    private WsManager wsManager;

    private EcmemberDao ecmemberDao;
    /**
     * Window brightness as a fraction from 0 to 1, written by setBrightness; the value 204 used in
     * onCreate gives 204 / 255 = 0.8.
     */
    private float BackLightValue = (float) 0.5;
    /**
     * Connect and read timeouts for the OkHttp client; PING_INTERVAL_MSEC makes OkHttp send a
     * WebSocket ping every 30 seconds.
     */
    private static final int TIMEOUT_MSEC = 10000;
    private static final int PING_INTERVAL_MSEC = 30000;
    private Activity activity;
    /**
     * Base64 AES key and IV decrypted from the server's "aeskey" frame; both stay null until that
     * frame arrives and are needed to decrypt every later frame.
     */
    private String privateAESKey;
    private String myiv;
    /**
     * Set once the AES key has been received; onOpen checks it so a reconnect does not start a
     * second key exchange.
     */
    private boolean isInit = false;

    /**
     * Filled by RSAUtils.generateKeyPair under "publicKey" and "privateKey"; being static, it is
     * replaced for all instances on each key exchange.
     */
    private static Map<String, Key> map_client_rsa_key = new HashMap<String, Key>();
    private String mytype = "";
    private String itemid = "";
    private static final boolean ENABLE_FIREBASE_EVENT = true;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Always empty; it is only passed to the barcode fragment when the type is "delivery".
     */
    private final String writeoffcode = "";

    public EcdTicketBarcodeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with disableSnapshot(false) in onDestroy.
        this.disableSnapshot(true);
        setContentView(R.layout.activity_epay_barcode_frame);
        try {
            activity = this;
            ecmemberDao = new EcmemberDao(getApplicationContext());
            // checkIsLogin returns "" for no session or a failed lookup; if the stored member
            // number itself is null, isEmpty below throws and the outer catch ends the activity.
            mymberno = checkIsLogin();

            Intent intent = this.getIntent();
            // Missing extras default to "", so the equalsIgnoreCase checks on mytype below have a
            // value to compare.
            mytype = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            itemid = intent.hasExtra("itemid") ? intent.getStringExtra("itemid") : "";
            initSelfActionBar();
            initObjView();
            // Without a member number, login is started, but this activity is not finished and
            // gets neither a fragment nor a socket.
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
            } else {
                // 204 out of 255 sets the window to 80% brightness, presumably so the barcode
                // scans well; the system setting is left unchanged.
                setBrightness(204);
                initFragment(savedInstanceState);
                createSocket();
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                try {
                    // Looks the member up again for the analytics bundle, falling back to "" when
                    // the DAO returns no record.
                    final String mberno = (ecmemberDao != null && null != ecmemberDao.getAllEcmember()) ? ecmemberDao.getAllEcmember().getMberno() : "";
                    final Bundle bundle = new Bundle();
                    bundle.putString("mberno", mberno);
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                    bundle.putString("event_time", sdf.format(new Date()));

                    // Only the "pay" and "delivery" types log an event; any other type logs
                    // nothing.
                    if (mytype.equalsIgnoreCase("pay") && null != mFirebaseAnalytics) {
                        mFirebaseAnalytics.logEvent("event_ecdt_pay", bundle);
                    } else if (mytype.equalsIgnoreCase("delivery") && null != mFirebaseAnalytics) {
                        mFirebaseAnalytics.logEvent("event_ecdt_delivery", bundle);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, (ex.getMessage() != null) ? ex.getMessage() : "error");
                }
            }
        } catch (Exception ex) {
            // Any other setup failure shows a long toast and closes the screen.
            Log.e(TAG, (ex.getMessage() != null) ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void switchToMemberLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Only builds the manager and listener; the connection itself is started by onResume. Any
     * earlier manager is stopped first so two sockets are never left running.
     */
    private void createSocket() {
        final String url = "wss://app-server.example:7443/TinTinAppServlet/websocket";
        Log.d(TAG, " createSocket URL: " + url);
        if (null != wsManager) {
            wsManager.stopConnect();
            wsManager = null;
        }

        WsStatusListener wsStatusListener = new WsStatusListener() {
            @Override
            public void onOpen(Response response) {
                Log.d(TAG, "WsManager-----onOpen");
                // Runs the handshake only before the AES key exists and while a manager is
                // present.
                if (!isInit && null != wsManager) {
                    try {
                        Log.d(TAG, "DO generate rsa");
                        // A fresh key pair is made per handshake, so the private key used in
                        // onMessage always matches the public key sent here.
                        map_client_rsa_key = RSAUtils.generateKeyPair();
                        // Both maps sort keys with String.compareTo, so the fields reach the
                        // checksum and the JSON in a fixed alphabetical order.
                        Map<String, Object> m = new TreeMap<>(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return o1.compareTo(o2);
                            }
                        });
                        Map<String, Object> m2 = new TreeMap<>(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return o1.compareTo(o2);
                            }
                        });
                        // The Base64 public key goes under data.key, for example
                        // {"data":{"key":"..."},"request":"rsakey",...}.
                        String cliKey = RSAUtils.getKeyBase64String(map_client_rsa_key.get("publicKey"));
                        String mberno = ((ecmemberDao != null) && (ecmemberDao.getAllEcmember() != null && ecmemberDao.getAllEcmember().getMberno() != null)) ? ecmemberDao.getAllEcmember().getMberno() : "";
                        m2.put("key", cliKey);
                        JSONObject datajson = new JSONObject(m2);
                        m.put("request", "rsakey");
                        m.put("mberno", mberno);
                        m.put("error", "200");
                        m.put("exception", "Success");
                        m.put("description", "Success");
                        m.put("data", datajson);
                        // The checksum is computed over data, description, error, exception,
                        // mberno and request before "checksum" is added, so it does not cover
                        // itself.
                        String chksum = (Utility.genCheckSum(m) != null) ? Utility.genCheckSum(m) : "";
                        if (chksum != null) {
                            m.put("checksum", chksum);
                        }

                        JSONObject jObj = new JSONObject(m);
                        String jsonString = jObj.toString();
                        // A failed send is only logged; since isInit stays false, the next onOpen
                        // after a reconnect tries again.
                        boolean isSent = wsManager.sendMessage(jObj.toString());
                        if (isSent) {
                            Log.d(TAG, "SEND SUCCESS: " + jsonString);
                        } else {
                            Log.d(TAG, "SEND MESSAGE FAILED");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, (ex.getMessage() != null) ? ex.getMessage() : "error");
                    }
                }
            }

            @Override
            public void onMessage(String text) {
                try {
                    // Plain JSON frames belong to the handshake; anything that is not valid JSON
                    // is treated as AES ciphertext.
                    if (Utility.isJSONValid(text)) {
                        JSONObject jsonObject = new JSONObject(text);
                        if (jsonObject.has("request")) {
                            // The server's data.aeskey and data.iv are encrypted with the public
                            // key sent in onOpen and are opened here with the matching private key
                            // from the static map.
                            if (jsonObject.getString("request").equals("aeskey")) {
                                String aeskey = jsonObject.getJSONObject("data").getString("aeskey");
                                String iv = jsonObject.getJSONObject("data").getString("iv");
                                Key priKey = map_client_rsa_key.get("privateKey");
                                privateAESKey = RSAUtils.decryptToBase64Str(aeskey, priKey);
                                myiv = RSAUtils.decryptToBase64Str(iv, priKey);
                                // From here on, encrypted frames can be decrypted and onOpen skips
                                // the handshake.
                                isInit = true;
                            } else {
                                Log.d(TAG, "REQ: " + text);
                            }
                        } else {
                            // Other plain JSON frames only log which key part is present or
                            // missing; nothing else is done with them.
                            if (null != privateAESKey && null != myiv) {
                                Log.d(TAG, "privateAESKey is null");
                            } else {
                                if (privateAESKey == null) {
                                    Log.d(TAG, "privateAESKey is null");
                                } else {
                                    Log.d(TAG, "myiv is null");
                                }
                            }
                        }
                    } else {
                        // AES
                        String plainstr = AESUtils.decryptWithKeyAndSpecIVBase64(text, privateAESKey, myiv);
                        // Decryption uses the key and IV from the handshake; any exception it
                        // throws, such as for a frame arriving before the key, is caught at the
                        // end of this method.
                        Log.d(TAG, "my plainstr: " + plainstr);
                        if (Utility.isJSONValid(plainstr)) {
                            JSONObject jOBJ = new JSONObject(plainstr);
                            if (jOBJ.has("error")) {
                                // Only error "200" with a data field switches screens; other codes
                                // and frames without data are only logged.
                                if (jOBJ.getString("error").equals("200")) {
                                    if (jOBJ.has("data")) {
                                        // The type is read from the frame, defaulting to "", and
                                        // is passed on to the result fragment.
                                        String type = jOBJ.has("type") ? jOBJ.getString("type") : "";
                                        if (type.equalsIgnoreCase("pay")) {
                                            // getJSONObject throws if "data" is not an object,
                                            // which aborts the switch through the catch below.
                                            jOBJ.getJSONObject("data");
                                        } else if (type.equalsIgnoreCase("delivery")) {
                                            // nothing is read for delivery results
                                        }

                                        // If the frame currently holds an EpayBarcodeFragment, its
                                        // clock is stopped before the screen changes.
                                        final Fragment lastfragment = getSupportFragmentManager().findFragmentById(R.id.ecdt_barcode_frame);
                                        if (lastfragment instanceof EpayBarcodeFragment) {
                                            ((EpayBarcodeFragment) lastfragment).stopClock();
                                        }

                                        fragmentManager = getSupportFragmentManager();
                                        fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        // Every result field is sent as an empty string; only
                                        // "type" carries a value from the frame.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("result_code", "");
                                        bundle.putString("result_msg", "");
                                        bundle.putString("tradedate", "");
                                        bundle.putString("tradetime", "");
                                        bundle.putString("amount", "");
                                        bundle.putString("payAmount", "");
                                        bundle.putString("redeemAmt", "");
                                        bundle.putString("tradetype", "");
                                        bundle.putString("type", type);
                                        bundle.putString("balanceAcctTradeAmount", "");
                                        ecdTicketResultFragment.setArguments(bundle);
                                        // switchContent does nothing when the result fragment is
                                        // already the current one, so a repeated success frame
                                        // does not add it twice.
                                        switchContent(ecdTicketBarcodeFragment, ecdTicketResultFragment);
                                    } else {
                                        Log.w(TAG, "NO DATA ");
                                    }
                                } else {
                                    Log.w(TAG, "ERROR JSON: " + jOBJ.toString());
                                }
                            } else {
                                Log.w(TAG, "MISSING ERROR COLUMN");
                            }
                        } else {
                            Log.w(TAG, "NOT JSON ");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, (ex.getMessage() != null) ? ex.getMessage() : "error");
                }
            }

            @Override
            public void onMessage(ByteString bytes) {
                Log.d(TAG, "WsManager-----onByteMessage");
            }

            @Override
            public void onReconnect() {
                Log.d(TAG, "WsManager-----onReconnect");
            }

            @Override
            public void onClosing(int code, String reason) {
                Log.d(TAG, String.format("WsManager-----onClosing, CODE: %d, REASON: %s", code, reason));
            }

            @Override
            public void onClosed(int code, String reason) {
                Log.d(TAG, String.format("WsManager-----onClosed, CODE: %d, REASON: %s", code, reason));
            }

            @Override
            public void onFailure(Throwable t, Response response) {
                Log.d(TAG, "WsManager-----onFailure, CAUSED: " + t.getMessage());
            }
        };

        OkHttpClient client = new OkHttpClient().newBuilder()
                .pingInterval(PING_INTERVAL_MSEC, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .connectionPool(new ConnectionPool())
                .connectTimeout(TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                .build();
        wsManager = new WsManager.Builder(this)
                .client(client)
                .needReconnect(true)
                .wsUrl(url)
                .build();
        wsManager.setWsStatusListener(wsStatusListener);
    }

    /**
     * mcontent tracks the shown fragment. The target is added to ecdt_barcode_frame on first use
     * and only shown afterwards, while the source is hidden. No transaction is put on the back
     * stack.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mcontent != to) {
            mcontent = to;
            fragmentManager = getSupportFragmentManager(); // 得到fragment的管理器
            fragmentTransaction = fragmentManager.beginTransaction();// 开启一个事务
            if (!to.isAdded()) {    // 先判断是否被add过
                fragmentTransaction.hide(from).add(R.id.ecdt_barcode_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    /**
     * The back-arrow bitmap is scaled to Utility's icon length and kept in a field so onDestroy
     * can recycle it.
     */
    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int suitableIconLength = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, suitableIconLength, suitableIconLength);
            BitmapDrawable backArrow = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // Checks the framework fragment manager's back stack, not the support one used
            // elsewhere; when it is empty, the home button acts like back.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragments are built here, before initFragment and createSocket use them, so their
     * arguments can be set later.
     */
    private void initObjView() throws NullPointerException {
        ecdTicketBarcodeFragment = new EcdTicketBarcodeFragment();
        ecdTicketResultFragment = new EcdTicketResultFragment();
        cur_brightness = getDefaultBrightness();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private int getDefaultBrightness() {
        // Returns -1 when the brightness setting is missing, instead of throwing.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * Returns "" when there is no session or when reading the stored member throws, for example
     * when getAllEcmember returns null.
     */
    private String checkIsLogin() {
        SessionManager session = new SessionManager(this);
        if (session.isLoggedIn()) {
            try {
                return ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                return "";
            }
        } else {
            return "";
        }
    }

    private void initFragment(Bundle savedInstanceState) throws NullPointerException {
        // Runs only on a fresh start; after recreation the FragmentManager restores the fragments
        // itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", mytype);
            bundle.putString("mberno", mymberno);
            bundle.putString("itemid", itemid);
            // writeoffcode is added only for "delivery"; every type receives type, mberno and
            // itemid.
            if (mytype.equalsIgnoreCase("delivery")) {
                bundle.putString("writeoffcode", writeoffcode);
            }
            ecdTicketBarcodeFragment.setArguments(bundle);
            mcontent = ecdTicketBarcodeFragment;
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);
            Log.d(TAG, "COMMIT fragmentTransaction");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wsManager != null) {
            // The socket connects each time the screen becomes active, so a connection stopped in
            // onPause comes back on return.
            wsManager.startConnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wsManager != null) {
            // Disconnecting on pause keeps the socket from running while the barcode is not on
            // screen.
            wsManager.stopConnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wsManager != null) {
            wsManager.stopConnect();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the socket and recycles the toolbar bitmap before the base class tears down.
        if (wsManager != null) {
            wsManager.stopConnect();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        this.disableSnapshot(false);
        super.onDestroy();
    }

    public void doRefreshBarcode(View view) {
    }

    private void setBrightness(int brightness) {
        // Clamps to 1..255 before dividing: 300 becomes 255 and gives 1.0, while 0 becomes 1 and
        // gives about 0.004.
        if (brightness < 1 || brightness > 255) {
            if (brightness < 1) {
                brightness = 1;
            } else {
                brightness = 255;
            }
        }
        BackLightValue = brightness / 255.0f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = BackLightValue;
        getWindow().setAttributes(lp);
    }

    /**
     * Walks the fragment tree depth first and collects visible fragments in visibleFragments. Each
     * level adds the fragment's children, plus entries in its own manager that are also children
     * (after retainAll), and then the fragment itself, so children are listed before their
     * parents.
     */
    private void getVisibleFragments(List<Fragment> fragments,
                                     List<Fragment> visibleFragments) {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                List<Fragment> childFragment = new ArrayList<Fragment>();
                List<Fragment> childFragment1 = fragment.getChildFragmentManager().getFragments();
                List<Fragment> childFragment2 = fragment.getFragmentManager().getFragments();
                childFragment2.retainAll(childFragment1);
                childFragment.addAll(childFragment1);
                childFragment.addAll(childFragment2);

                getVisibleFragments(childFragment, visibleFragments);

                if (fragment != null && fragment.isVisible()) {
                    visibleFragments.add(fragment);
                }
            }
        }
    }

}
