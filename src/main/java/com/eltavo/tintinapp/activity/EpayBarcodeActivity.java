/*
 * Runs a payment screen that shows either a barcode page or a loading page, then swaps in a result
 * page once a payment outcome arrives. For the "ecpay" type, the loading fragment calls back into
 * the public switchToEcpayContent_* methods with the server's reply. For every other type, the
 * activity opens a WebSocket through WsManager and does a key exchange. It sends a fresh RSA
 * public key, receives an AES key and IV encrypted with that key, and decrypts later non-JSON
 * frames with them. It also raises screen brightness for non-"ecpay" types and restores the saved
 * system value on pause and stop.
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
import com.eltavo.tintinapp.fragment.EcPayLoadingFragment;
import com.eltavo.tintinapp.fragment.EpayBarcodeFragment;
import com.eltavo.tintinapp.fragment.EpayResultFragment;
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

@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class EpayBarcodeActivity extends BaseActivity {

    private static final String TAG = "EpayBarcodeActivity";

    private static final boolean DEBUGMODE = false;

    // Firebase Analytics
    private static final boolean ENABLE_FIREBASE_EVENT = true;

    // Back-arrow bitmap decoded in initSelfActionBar and wrapped in the toolbar's home indicator;
    // onDestroy recycles it and clears the reference.
    private Bitmap bitmap = null;
    // Last window brightness fraction (0..1) written by setBrightness; the initial 0.5 is
    // overwritten on the first setBrightness call.
    private float BackLightValue = 0.5f;

    // Payment mode from the "type" extra, compared case-insensitively. "ecpay" selects the loading
    // fragment and skips the socket, brightness and analytics; any other value, including the
    // empty default, takes the barcode path.
    private String mytype = "";
    // Raw "item" extra string, forwarded untouched to the loading fragment in "ecpay" mode.
    private String item_json_str;

    // System brightness read once in initObjView. It is -1 when the setting cannot be read, and
    // onPause/onStop restore it through setBrightness, which clamps -1 up to 1.
    private int cur_brightness;

    // Reassigned by each method that starts a transaction, so these two fields hold whichever
    // manager and transaction were used most recently.
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private Fragment mcontent; // 用來記錄現在所在的Fragment
    private EpayBarcodeFragment epayBarcodeFragment;
    private EpayResultFragment epayResultFragment;
    private EcPayLoadingFragment ecPayLoadingFragment;
    // Local member store; its getMberno() supplies the member number for analytics and for the
    // handshake message.
    private EcmemberDao ecmemberDao;

    private String amount_str;
    private String bonus_str;
    // Card token from the "token" extra, passed on to whichever first fragment is shown.
    private String pkCardToken;

    // Socket wrapper built in createSocket, started in onResume and stopped in onPause, onStop and
    // onDestroy; it stays null in "ecpay" mode.
    private WsManager wsManager;

    // client 和 server 的聯繫 key
    private static Map<String, Key> map_client_rsa_key = new HashMap<>();

    // Activity 所另外宣告的變數
    private Activity activity;
    // Becomes true once an "aeskey" reply has been decrypted and is not reset afterwards, so a
    // later reopen of the socket skips the handshake and keeps using the stored key and IV.
    private boolean isInit = false;
    // Decrypted AES key and IV, both Base64 strings, used to decrypt every non-JSON frame; both
    // are null until the "aeskey" reply arrives.
    private String privateAESKey;
    private String myiv;

    private static final int PING_INTERVAL_MSEC = 30 * 1000; // 30 秒 ping 一次
    private static final int TIMEOUT_MSEC = 10 * 1000; // 最長容許timeout 時間 10 秒

    // Obtained in onCreate; only the "epay" and "echealth" types log events with it.
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防止掃畫面
        disableSnapshot(true);

        setContentView(R.layout.activity_epay_barcode_frame);

        // Any exception thrown during setup lands in the catch below, which shows a toast and
        // finishes the activity, so a failed setup never leaves a half-built screen open.
        try {
            // 此 Activity 所需的 Global 變數
            activity = this;

            // Created before anything else in the block because the socket handshake and the
            // analytics bundle both read the member record.
            ecmemberDao = new EcmemberDao(getApplicationContext());

            // get data from intent
            Intent i = getIntent();
            if(i.hasExtra("type")) {
                mytype = i.getStringExtra("type");
            }

            // A missing extra becomes "", so the fragments receive an empty string rather than
            // null.
            amount_str = i.hasExtra("amount") ? i.getStringExtra("amount") : "";
            bonus_str = i.hasExtra("bonus") ? i.getStringExtra("bonus") : "";
            pkCardToken = i.hasExtra("token") ? i.getStringExtra("token") : "";
            item_json_str = i.hasExtra("item") ? i.getStringExtra("item") : "";
            Log.d(TAG, "ITEM: " + item_json_str);

            // initObjView must run before initFragment, because initFragment sets arguments on the
            // fragment instances that initObjView creates.
            initSelfActionBar();

            // 取得畫面物件，放到自行宣告的全域變數
            initObjView();

            // 設定頁面
            initFragment(savedInstanceState);

            // 204 / 255 = 0.8, which setBrightness writes as the window's own brightness, leaving
            // the system setting alone.
            if (!mytype.equalsIgnoreCase("ecpay")) {
                setBrightness(204); // 80%
            }

            if (mytype.equalsIgnoreCase("ecpay")) {
                // 目前不需要 socket
                Log.d(TAG, "ECPAY, NO NEED TO OPEN WEBSOCKET");
            } else {
                // createSocket only builds the manager and its listener; the connection itself
                // starts in onResume, which follows onCreate.
                createSocket();
            }

            // 追蹤事件 Firebase
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (!mytype.equalsIgnoreCase("ecpay") && ENABLE_FIREBASE_EVENT) {
                String mberno = "";
                try {
                    // A null member record leaves mberno as "", and the event is still logged with
                    // that empty value.
                    if (ecmemberDao.getAllEcmember() != null) {
                        mberno = ecmemberDao.getAllEcmember().getMberno();
                    }

                    Bundle params_firebase = new Bundle();
                    params_firebase.putString("mberno", mberno);
                    // Timestamp formatted on the device's default time zone; Locale.TAIWAN only
                    // affects the symbols used in formatting.
                    params_firebase.putString("event_time", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN)).format(new Date()));

                    // Only "epay" and "echealth" map to an event name; any other non-"ecpay" type
                    // builds the bundle but logs nothing.
                    if (mytype.equalsIgnoreCase("epay")) {
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("event_pay_epay", params_firebase);
                        }
                    } else if (mytype.equalsIgnoreCase("echealth")) {
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("event_pay_echealth", params_firebase);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }
            }
        } catch(Exception e) {
            // activity was assigned first in the try block, so the toast has a context even if a
            // later step threw.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // 建立 OkHttp WebSocket 連線
    private void createSocket() {
        String wsUrl = "wss://pay.example:7443/TinTinAppServlet/websocket";
        Log.d(TAG, "URL: " + wsUrl);

        // 如果 WsManager 已存在，先停止連線
        if (wsManager != null) {
            // Stops and drops any earlier manager so two sockets never deliver results to the same
            // activity.
            wsManager.stopConnect();
            wsManager = null;
        }

        // 定義 WebSocket 監聽器
        WsStatusListener wsListener = new WsStatusListener() {
            @Override
            public void onOpen(Response response) {
                Log.d(TAG, "WsManager-----onOpen");
                // The handshake runs only on the first open with a live manager; after an "aeskey"
                // reply, isInit blocks any repeat.
                if (!isInit && wsManager != null) {
                    try {
                        Log.d(TAG, "DO generate rsa");
                        // 產生 RSA 金鑰對
                        map_client_rsa_key = RSAUtils.generateKeyPair();

                        // 排序用 Map
                        Map datamap = new TreeMap<String, Object>(new Comparator<String>() {
                            public int compare(String o1, String o2) {
                                return o1.compareTo(o2);
                            }
                        });
                        // Both maps here and the datamap above are TreeMaps with natural string
                        // order, so the keys iterate alphabetically: data, description, error,
                        // exception, mberno, request. The same order is seen by
                        // Utility.genCheckSum and by the JSONObject built from the map.
                        Map<String, String> jsonmap = new TreeMap<>(new Comparator<String>() {
                            public int compare(String o1, String o2) {
                                return o1.compareTo(o2);
                            }
                        });

                        // A new RSA key pair is generated on each handshake. If Base64 encoding of
                        // the public key fails, the request still goes out with an empty "key".
                        String client_pub_key = "";
                        try {
                            client_pub_key = RSAUtils.getKeyBase64String(map_client_rsa_key.get("publicKey"));
                        } catch (Exception e) {
                            // ignore
                        }

                        // Falls back to "" when the DAO, its record or the member number is
                        // missing.
                        String cur_usermember = (ecmemberDao == null || ecmemberDao.getAllEcmember() == null ||
                                ecmemberDao.getAllEcmember().getMberno() == null)
                                ? "" : ecmemberDao.getAllEcmember().getMberno();

                        jsonmap.put("key", client_pub_key);
                        JSONObject searchobj = new JSONObject(jsonmap);
                        datamap.put("request", "rsakey");
                        datamap.put("mberno", cur_usermember);
                        // The request carries the same status fields as a server reply, with "200"
                        // as the success code.
                        datamap.put("error", "200");
                        datamap.put("exception", "Success");
                        datamap.put("description", "Success");
                        datamap.put("data", searchobj);

                        // The checksum is computed over the map before "checksum" itself is added,
                        // so that key is never part of its own input.
                        String checksum = "";
                        if (Utility.genCheckSum(datamap) != null)
                            checksum = Utility.genCheckSum(datamap);
                        if (checksum != null) {
                            datamap.put("checksum", checksum);
                        }

                        JSONObject my_json_object = new JSONObject(datamap);
                        String my_json_string = my_json_object.toString();

                        // sendMessage reports failure by its return value; a failed send is only
                        // logged, and nothing retries the handshake until the socket reopens while
                        // isInit is still false.
                        if (wsManager.sendMessage(my_json_string)) {
                            Log.d(TAG, "SEND SUCCESS: " + my_json_string);
                        } else {
                            Log.d(TAG, "SEND MESSAGE FAILED");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
            }

            @Override
            public void onMessage(String text) {
                try {
                    String my_json_string = text;
                    // Dispatch rule: plain JSON frames are control messages, such as the "aeskey"
                    // reply, and anything that does not parse as JSON is treated as AES
                    // ciphertext.
                    if (Utility.isJSONValid(my_json_string)) {
                        JSONObject jobj = new JSONObject(my_json_string);
                        if (jobj.has("request")) {
                            String job_name = jobj.getString("request");
                            // Reply to the "rsakey" request: data.aeskey and data.iv are each
                            // encrypted with the client public key, and the private key kept in
                            // map_client_rsa_key decrypts them to Base64 strings.
                            if (job_name.equals("aeskey")) {
                                JSONObject dataobj = jobj.getJSONObject("data");
                                String aes_encrpted = dataobj.getString("aeskey");
                                String iv_encrpted = dataobj.getString("iv");

                                Key prK = map_client_rsa_key.get("privateKey");
                                String my_tmp_aese_key = RSAUtils.decryptToBase64Str(aes_encrpted, prK);
                                String my_tmp_iv = RSAUtils.decryptToBase64Str(iv_encrpted, prK);
                                privateAESKey = my_tmp_aese_key;
                                myiv = my_tmp_iv;
                                // From here on, incoming non-JSON frames can be decrypted.
                                isInit = true;
                            } else {
                                Log.d(TAG, "REQ: " + my_json_string);
                            }
                        } else {
                            if (privateAESKey != null && myiv != null) {
                                Log.d(TAG, "privateAESKey is null");
                            } else if (privateAESKey == null) {
                                Log.d(TAG, "privateAESKey is null");
                            } else {
                                Log.d(TAG, "myiv is null");
                            }
                        }
                    } else {
                        // Decrypts with the key and IV from the handshake; if a ciphertext frame
                        // arrives before the handshake completes, both are null and any exception
                        // falls to the catch at the end.
                        String my_tmp_final_str = AESUtils.decryptWithKeyAndSpecIVBase64(my_json_string, privateAESKey, myiv);
                        Log.d(TAG, "my plainstr: " + my_tmp_final_str);

                        if (!Utility.isJSONValid(my_tmp_final_str)) {
                            Log.w(TAG, "NOT JSON ");
                        } else {
                            JSONObject jobj = new JSONObject(my_tmp_final_str);
                            // A decrypted payload reaches the result page only if it has an
                            // "error" field equal to "200" and a "data" field; every other case is
                            // only logged.
                            if (!jobj.has("error")) {
                                Log.w(TAG, "MISSING ERROR COLUMN");
                            } else if (!jobj.getString("error").equals("200")) {
                                Log.w(TAG, "ERROR JSON: " + jobj.toString());
                            } else if (!jobj.has("data")) {
                                Log.w(TAG, "NO DATA ");
                            } else {
                                String type = "";
                                if (jobj.has("type")) {
                                    type = jobj.getString("type");
                                }
                                // The top-level "type" picks the field names for reading "data":
                                // "epay" uses capitalised keys such as RetCode, "echealth" reads a
                                // nested data object, and any other type leaves every field "".
                                boolean isEPay = type.equalsIgnoreCase("epay");

                                String tradetype = "";
                                String result_code = "";
                                String result_msg = "";
                                String tradedate = "";
                                String tradetime = "";
                                String amount = "";
                                String payAmount = "";
                                String redeemAmt = "";
                                String balanceAcctTradeAmount = "";

                                if (isEPay) {
                                    JSONObject tmpjobj = jobj.getJSONObject("data");
                                    result_code = tmpjobj.has("RetCode") ? tmpjobj.getString("RetCode") : "";
                                    result_msg = tmpjobj.has("RetMsg") ? tmpjobj.getString("RetMsg") : "";
                                    tradedate = tmpjobj.has("ServiceTradeDate") ? tmpjobj.getString("ServiceTradeDate") : "";
                                    tradetime = tmpjobj.has("ServiceTradeTime") ? tmpjobj.getString("ServiceTradeTime") : "";
                                    amount = tmpjobj.has("TradeAmount") ? tmpjobj.getString("TradeAmount") : "";
                                    payAmount = tmpjobj.has("PayAmount") ? tmpjobj.getString("PayAmount") : "";
                                    redeemAmt = tmpjobj.has("RedeemAmt") ? tmpjobj.getString("RedeemAmt") : "";
                                    balanceAcctTradeAmount = tmpjobj.has("BalanceAcctTradeAmount") ? tmpjobj.getString("BalanceAcctTradeAmount") : "";
                                    tradetype = tmpjobj.has("Tradetype") ? tmpjobj.getString("Tradetype") : "";
                                } else if (type.equalsIgnoreCase("echealth")) {
                                    JSONObject tmpjobj = jobj.getJSONObject("data");
                                    tradetype = tmpjobj.has("tradetype") ? tmpjobj.getString("tradetype") : "";
                                    payAmount = tmpjobj.has("payAmount") ? Integer.toString(tmpjobj.getInt("payAmount")) : "";
                                    redeemAmt = tmpjobj.has("ActualBonus") ? Integer.toString(tmpjobj.getInt("ActualBonus")) : "";

                                    // Return code, message and the trade record sit one level
                                    // deeper, under data.data and its "Result" object.
                                    JSONObject returnData = tmpjobj.has("data") ? tmpjobj.getJSONObject("data") : null;
                                    if (returnData != null) {
                                        String retCode = returnData.has("ReturnCode") ? returnData.getString("ReturnCode") : "";
                                        String msg = returnData.has("Message") ? returnData.getString("Message") : "";
                                        result_code = retCode;
                                        result_msg = msg;
                                        if (returnData.has("Result")) {
                                            JSONObject result = returnData.getJSONObject("Result");
                                            // TransDate is parsed as 14 digits, year through
                                            // seconds, then re-split: the first 8 digits become
                                            // tradedate and the last 6 become tradetime. A missing
                                            // TransDate parses "" and throws, and the catch below
                                            // stops the switch.
                                            SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.TAIWAN);
                                            Date zoneDateTime = datetimeformat.parse(result.has("TransDate") ? result.getString("TransDate") : "");
                                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN);
                                            SimpleDateFormat timeformat = new SimpleDateFormat("HHmmss", java.util.Locale.TAIWAN);
                                            String dt = dateformat.format(zoneDateTime);
                                            String tm = timeformat.format(zoneDateTime);
                                            amount = result.has("Amount") ? Integer.toString(result.getInt("Amount")) : "";
                                            tradedate = dt;
                                            tradetime = tm;
                                            balanceAcctTradeAmount = "";
                                        }
                                    }
                                }

                                // Stops the barcode fragment's clock before the page changes, so
                                // it does not keep running once the result is shown.
                                Fragment mycur_fragment = getSupportFragmentManager().findFragmentById(R.id.epaybarcode_frame);
                                if (mycur_fragment instanceof EpayBarcodeFragment) {
                                    ((EpayBarcodeFragment) mycur_fragment).stopClock();
                                }
                                fragmentManager = getSupportFragmentManager();
                                fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);

                                Bundle bundle = new Bundle();
                                bundle.putString("result_code", result_code);
                                bundle.putString("result_msg", result_msg);
                                bundle.putString("tradedate", tradedate);
                                bundle.putString("tradetime", tradetime);
                                bundle.putString("amount", amount);
                                bundle.putString("payAmount", payAmount);
                                bundle.putString("redeemAmt", redeemAmt);
                                bundle.putString("tradetype", tradetype);
                                bundle.putString("type", type);
                                bundle.putString("balanceAcctTradeAmount", balanceAcctTradeAmount);
                                // Arguments go on the result fragment before switchContent adds
                                // it; an already-added fragment keeps its earlier arguments.
                                epayResultFragment.setArguments(bundle);
                                // Hides the barcode fragment and shows the result; switchContent
                                // does nothing if the result page is already current.
                                switchContent(epayBarcodeFragment, epayResultFragment);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parsing, decryption or JSON error ends handling of this frame with only
                    // a log, and the current page stays as it is.
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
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

        // OkHttp pings every 30 s to keep the socket alive, and connect and read each time out
        // after 10 s.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .pingInterval(PING_INTERVAL_MSEC, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .connectionPool(new ConnectionPool())
                .connectTimeout(TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                .build();

        // needReconnect(true) lets WsManager reopen the socket by itself; each reopen calls
        // onOpen, but the handshake runs only while isInit is false.
        WsManager.Builder builder = new WsManager.Builder(this);
        wsManager = builder.client(client)
                .needReconnect(true)
                .wsUrl(wsUrl)
                .build();
        // The listener is attached after build, so the socket must not be started before this
        // line; startConnect is called in onResume.
        wsManager.setWsStatusListener(wsListener);
    }

    // Called for the "ecpay" pay flow with the server reply. Top-level tradetype, payAmount and
    // ActualBonus are read first, then result code, message, date and time from
    // data.ResponseParams. Any JSON error returns early without leaving the loading page.
    public void switchToEcpayContent_epay(JSONObject jobj) {
        String tradetype = "";
        String result_code = "";
        String result_msg = "";
        String tradedate = "";
        String tradetime = "";
        String amount = "";
        String payAmount = "";
        String redeemAmt = "";
        String balanceAcctTradeAmount = "";

        try {
            tradetype = jobj.has("tradetype") ? jobj.getString("tradetype") : "";
            payAmount = jobj.has("payAmount") ? Integer.toString(jobj.getInt("payAmount")) : "";
            redeemAmt = jobj.has("ActualBonus") ? Integer.toString(jobj.getInt("ActualBonus")) : "";

            Log.d(TAG, "  xxxxxx json: " + jobj.toString());

            if(jobj.has("data")) {
                JSONObject tmpjobj = jobj.getJSONObject("data");
                if(tmpjobj.has("ResponseParams")) {
                    JSONObject ResponseParams = tmpjobj.getJSONObject("ResponseParams");
                    result_code = ResponseParams.has("ResultCode") ? ResponseParams.getString("ResultCode") : "";
                    result_msg = ResponseParams.has("ResultMessage") ? ResponseParams.getString("ResultMessage") : "";
                    tradedate = ResponseParams.has("ServiceTradeDate") ? ResponseParams.getString("ServiceTradeDate") : "";
                    tradetime = ResponseParams.has("ServiceTradeTime") ? ResponseParams.getString("ServiceTradeTime") : "";
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return;
        }

        // This flow sends no trade amount, so the result page receives amount and
        // balanceAcctTradeAmount as "".
        amount = "";

        Fragment mycur_fragment = getSupportFragmentManager().findFragmentById(R.id.epaybarcode_frame);
        if(mycur_fragment instanceof EpayBarcodeFragment) {
            ((EpayBarcodeFragment) mycur_fragment).stopClock();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);

        Bundle bundle = new Bundle();

        bundle.putString("result_code", result_code);
        bundle.putString("result_msg", result_msg);
        bundle.putString("tradedate", tradedate);
        bundle.putString("tradetime", tradetime);
        bundle.putString("amount", amount);
        bundle.putString("payAmount", payAmount);
        bundle.putString("redeemAmt", redeemAmt);
        bundle.putString("tradetype", tradetype);
        // The result page is told "ecpay", whatever the reply's own type field says.
        bundle.putString("type", "ecpay");
        bundle.putString("balanceAcctTradeAmount", balanceAcctTradeAmount);
        // 放入
        epayResultFragment.setArguments(bundle);

        // 传值过去
        switchContent(ecPayLoadingFragment, epayResultFragment);
    }

    // Error path for the "ecpay" flow: the caller supplies code, message, date and time directly,
    // and every amount field is sent as "".
    public void switchToEcpayContent_epay_err(String result_code, String result_msg, String tradedate, String tradetime) {
        String tradetype = "";
        String amount = "";
        String payAmount = "";
        String redeemAmt = "";
        String balanceAcctTradeAmount = "";

        Fragment mycur_fragment = getSupportFragmentManager().findFragmentById(R.id.epaybarcode_frame);
        if(mycur_fragment instanceof EpayBarcodeFragment) {
            ((EpayBarcodeFragment) mycur_fragment).stopClock();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);

        Bundle bundle = new Bundle();

        bundle.putString("result_code", result_code);
        bundle.putString("result_msg", result_msg);
        bundle.putString("tradedate", tradedate);
        bundle.putString("tradetime", tradetime);
        bundle.putString("amount", amount);
        bundle.putString("payAmount", payAmount);
        bundle.putString("redeemAmt", redeemAmt);
        bundle.putString("tradetype", tradetype);
        bundle.putString("type", "ecpay");
        bundle.putString("balanceAcctTradeAmount", balanceAcctTradeAmount);
        // 放入
        epayResultFragment.setArguments(bundle);

        // 传值过去
        switchContent(ecPayLoadingFragment, epayResultFragment);
    }

    // Same flow as switchToEcpayContent_epay, but for point payments: payAmount comes from
    // "ecpoint", code and message come from data, and date, time and amount come from data.Result.
    public void switchToEcpayContent_echealth(JSONObject jobj) {
        String tradetype = "";
        String result_code = "";
        String result_msg = "";
        String tradedate = "";
        String tradetime = "";
        String amount = "";
        String payAmount = "";
        String redeemAmt = "";
        String balanceAcctTradeAmount = "";

        try {
            tradetype = jobj.has("tradetype") ? jobj.getString("tradetype") : "";
            payAmount = jobj.has("ecpoint") ? Integer.toString(jobj.getInt("ecpoint")) : "";
            redeemAmt = jobj.has("ActualBonus") ? Integer.toString(jobj.getInt("ActualBonus")) : "";

            Log.d(TAG, "  xxxxxx json: " + jobj.toString());

            if(jobj.has("data")) {
                JSONObject tmpjobj = jobj.getJSONObject("data");
                // Missing ReturnCode or Message yields "", and the result page still opens with
                // those blanks.
                result_code = tmpjobj.has("ReturnCode") ? tmpjobj.getString("ReturnCode") : "";
                result_msg = tmpjobj.has("Message") ? tmpjobj.getString("Message") : "";

                if(tmpjobj.has("Result")) {
                    JSONObject Result = tmpjobj.getJSONObject("Result");
                    // TransDate has the same 14-digit layout as in the socket handler; an empty or
                    // malformed value throws, and the catch below returns without switching.
                    SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.TAIWAN);
                    Date zone_dt = datetimeformat.parse(Result.has("TransDate") ? Result.getString("TransDate") : "");
                    SimpleDateFormat dt_format = new SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN);
                    SimpleDateFormat tm_format = new SimpleDateFormat("HHmmss", java.util.Locale.TAIWAN);
                    String dtt = dt_format.format(zone_dt);
                    String tmm = tm_format.format(zone_dt);

                    amount = Result.has("Amount") ? Integer.toString(Result.getInt("Amount")) : "";
                    tradedate = dtt;
                    tradetime = tmm;
                }
            }

            // 使用 RemainAmount 當成結果時顯示的剩餘點數
            if(jobj.has("RemainAmount")) {
                // Runs after the Result block, so RemainAmount, when present, replaces the Result
                // amount in the displayed value.
                amount = Integer.toString(jobj.getInt("RemainAmount"));
            }
        } catch(Exception e) {
            // An error here leaves the loading fragment on screen, because switchContent is never
            // reached.
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return;
        }

        Fragment mycur_fragment = getSupportFragmentManager().findFragmentById(R.id.epaybarcode_frame);
        if(mycur_fragment instanceof EpayBarcodeFragment) {
            ((EpayBarcodeFragment) mycur_fragment).stopClock();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);

        Bundle bundle = new Bundle();

        bundle.putString("result_code", result_code);
        bundle.putString("result_msg", result_msg);
        bundle.putString("tradedate", tradedate);
        bundle.putString("tradetime", tradetime);
        bundle.putString("amount", amount);
        bundle.putString("payAmount", payAmount);
        bundle.putString("redeemAmt", redeemAmt);
        bundle.putString("tradetype", tradetype);
        bundle.putString("type", "ecpay");
        bundle.putString("balanceAcctTradeAmount", balanceAcctTradeAmount);
        // 放入
        epayResultFragment.setArguments(bundle);

        // 传值过去
        switchContent(ecPayLoadingFragment, epayResultFragment);
    }

    // Single place where the visible page changes: it records the new current fragment in
    // mcontent, hides the old one and adds or shows the new one in a committed transaction.
    // Passing the fragment that is already current does nothing.
    public void switchContent(Fragment from, Fragment to) {
        if (mcontent != to) {
            mcontent = to;
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            if (!to.isAdded()) { // 先判断是否被add过
                fragmentTransaction.hide(from).add(R.id.epaybarcode_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    // self action bar
    private void initSelfActionBar() throws NullPointerException {
        // The layout must contain default_toolbar; the block below is skipped if no support action
        // bar results.
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // set back icon
            int iconlength = Utility.getSuitableIconLength(this);
            // The icon is decoded at a size from Utility.getSuitableIconLength, so a large
            // drawable is sampled down to the toolbar size instead of being loaded in full.
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, iconlength, iconlength);
            BitmapDrawable bd = new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bd);
        }
    }

    // self toolbar click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemclick = item.getItemId();
        if(itemclick == android.R.id.home) {
            // Uses the platform fragment manager's back stack: with no entries it closes through
            // onBackPressed, otherwise it pops one entry.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // 取得 View Obj
    private void initObjView() throws NullPointerException {
        // All three fragments are created up front so the switch methods can set arguments and
        // swap among the same instances.
        epayBarcodeFragment = new EpayBarcodeFragment();
        epayResultFragment = new EpayResultFragment();
        ecPayLoadingFragment = new EcPayLoadingFragment();
        // Saved before any brightness change, so the user's own level can be put back later.
        cur_brightness = getDefaultBrightness();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // 取得螢幕亮度
    private int getDefaultBrightness() {
        // Returns the system value in 0..255, or the -1 default when the setting is absent.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    // Returns the member number only when SessionManager reports a login; both a logged-out state
    // and a DAO failure give "".
    private String checkIsLogin() {
        SessionManager sessionManager = new SessionManager(this);
        if (sessionManager.isLoggedIn()) {
            try {
                return ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
            return "";
        }
        return "";
    }

    // 設定頁面
    private void initFragment(Bundle savedInstanceState) throws NullPointerException {
        // Only a fresh start adds the first fragment; on recreation nothing is added here.
        if (savedInstanceState == null) {
            // 应该首先将第一个Fragment默认添加到当前的Activity中
            if(mytype.equalsIgnoreCase("ecpay")) {
                // "ecpay" starts on the loading fragment with item, token, amount and bonus; every
                // other type starts on the barcode fragment with type, amount, bonus and token.
                Bundle bundle = new Bundle();
                // 放入
                bundle.putString("item", item_json_str);
                bundle.putString("token", pkCardToken);
                bundle.putString("amount", amount_str);
                bundle.putString("bonus", bonus_str);
                ecPayLoadingFragment.setArguments(bundle);
                mcontent = ecPayLoadingFragment;
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);
            } else {
                Bundle bundle = new Bundle();
                // 放入
                bundle.putString("type", mytype);
                bundle.putString("amount", amount_str);
                bundle.putString("bonus", bonus_str);
                bundle.putString("token", pkCardToken);
                epayBarcodeFragment.setArguments(bundle);

                mcontent = epayBarcodeFragment;
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(R.id.epaybarcode_frame, mcontent);
            }

            Log.d(TAG, "COMMIT fragmentTransaction");

            // The commit covers whichever branch ran; both set fragmentTransaction, so it is never
            // null here.
            fragmentTransaction.commit();
        }
    }

    public void doRefreshBarcode(View view) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies 80% each time the screen returns, since onPause put the saved level back.
        if (!mytype.equalsIgnoreCase("ecpay")) {
            setBrightness(204); // 80%
        }

        // Starts, or restarts after onPause/onStop, the socket built in onCreate.
        if (wsManager != null)
            wsManager.startConnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the brightness saved in initObjView whenever the screen leaves the foreground.
        if(!mytype.equalsIgnoreCase("ecpay")) {
            setBrightness(cur_brightness);
        }

        if (wsManager != null) {
            wsManager.stopConnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!mytype.equalsIgnoreCase("ecpay")) {
            setBrightness(cur_brightness);
        }

        if (wsManager != null) {
            wsManager.stopConnect();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the socket before the activity goes away, so no listener callback runs against a
        // destroyed screen.
        if (wsManager != null) {
            wsManager.stopConnect();
        }

        // Frees the back-icon pixels; the isRecycled check keeps recycle from running on an
        // already recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // 允許截圖
        disableSnapshot(false);

        // disableSnapshot(false) runs above, before super.onDestroy, undoing the call made at the
        // top of onCreate.
        super.onDestroy();
    }

    /**
     * 設定螢幕亮度
     *
     * @param brightness 亮度 (1 ~ 255)
     */
    private void setBrightness(int brightness) {
        // constrain the value of brightness
        if (brightness < 1) {
            // Out-of-range input is clamped rather than rejected: -1 becomes 1 (about 0.004) and
            // 300 becomes 255 (1.0).
            brightness = 1;
        } else if (brightness > 255) {
            brightness = 255;
        }
        // Converts the 1..255 scale to the window's 0..1 fraction, e.g. 204 / 255 = 0.8, and
        // applies it through the window attributes.
        BackLightValue = (float) brightness / 255;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = BackLightValue;
        getWindow().setAttributes(lp);
    }

    // Walks the fragment tree recursively and adds each visible fragment to allFragments; children
    // are visited before their parent, so descendants appear ahead of ancestors.
    private void getVisibleFragments(List<Fragment> fragments, List<Fragment> allFragments){

        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                List<Fragment> mayKnowFragments  = new ArrayList<>();
                List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
                List<Fragment> fragmentManagerFragments = fragment.getFragmentManager().getFragments();
                // retainAll keeps only the manager's fragments that are also in the child list, so
                // the combined list contains the children, each listed twice.
                fragmentManagerFragments.retainAll(childFragments);
                mayKnowFragments.addAll(childFragments);
                mayKnowFragments.addAll(fragmentManagerFragments);
                // The recursion stops at fragments whose child list is empty, because the size
                // check at the top then skips the loop.
                getVisibleFragments(mayKnowFragments, allFragments);

                if (fragment != null && fragment.isVisible()) {
                    allFragments.add(fragment);
                }
            }
        }
    }

}
