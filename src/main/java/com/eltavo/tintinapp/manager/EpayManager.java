/*
 * Wraps the e-pay web endpoints. Each public method builds a JSON request body and posts it
 * through VolleyJSONService, or EcVolleyJSONService for ecPayAuth. It then turns the JSON reply
 * into calls on the callback type that method takes. Most bodies are TreeMaps holding the
 * dash-free device uuid, the caller's fields, a millisecond timestamp and a random value, signed
 * by Utility.genCheckSum before the checksum itself is added. checkEpayIsExist sends only mberno
 * unsigned, and getBarcode leaves out the uuid. Replies are routed on their "error" text: "200" is
 * success, some methods add named handlers for 401, 403, 404, 405 or 406, and anything else
 * becomes a readable message for onFailure.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.EpayPwdVolleyCallback;
import com.eltavo.tintinapp.callback.EpaySyncDataVolleyCallback;
import com.eltavo.tintinapp.callback.EpayVerifyVolleyCallback;
import com.eltavo.tintinapp.callback.EpayVolleyCallback;
import com.eltavo.tintinapp.callback.VerifyMberVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.service.EcVolleyJSONService;
import com.eltavo.tintinapp.service.VolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;
import com.eltavo.tintinapp.utility.Utility;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpayManager {
    /**
     * Log tag for every Log call in this class, including the ones inside the anonymous response
     * listeners.
     */
    private static final String TAG = "EpayManager";

    /**
     * While false, every method posts to its production URL constant. When true, each method picks
     * its _TEST_ constant instead, except ecPayAuth, which also needs EC_DEBUGMODE.
     */
    private static final boolean DEBUGMODE = false;
    /**
     * Read only inside ecPayAuth, and only after DEBUGMODE is already true, so the test
     * authorization endpoint is used only when both flags are true.
     */
    private static final boolean EC_DEBUGMODE = false;

    /**
     * Endpoints come in pairs that differ only in the servlet path segment. A new endpoint needs
     * both constants and the same DEBUGMODE selection at the top of its method.
     */
    private static final String EPAY_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/bindcard";
    private static final String EPAY_URL = "https://epay.example/TinTinAppServlet/epay/json/bindcard";

    private static final String EPAY_UNBIND_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/unbindcard";
    private static final String EPAY_UNBIND_URL = "https://epay.example/TinTinAppServlet/epay/json/unbindcard";

    private static final String EPAY_GET_CARDLISTS_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/getCardLists";
    private static final String EPAY_GET_CARDLISTS_URL = "https://epay.example/TinTinAppServlet/epay/json/getCardLists";

    private static final String EPAY_SETPK_CARD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/setCardPrimary";
    private static final String EPAY_SETPK_CARD_URL = "https://epay.example/TinTinAppServlet/epay/json/setCardPrimary";

    private static final String EPAY_GETPK_CARDINFO_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/getPrimaryCardInfo";
    private static final String EPAY_GETPK_CARDINFO_URL = "https://epay.example/TinTinAppServlet/epay/json/getPrimaryCardInfo";

    private static final String EPAY_CHECK_PWD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/checkEpayPwd";
    private static final String EPAY_CHECK_PWD_URL = "https://epay.example/TinTinAppServlet/epay/json/checkEpayPwd";

    private static final String EPAY_GET_BACODE_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/getBarcode";
    private static final String EPAY_GET_BACODE_URL = "https://epay.example/TinTinAppServlet/epay/json/getBarcode";

    private static final String EPAY_PWD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/setEpayPwd";
    private static final String EPAY_PWD_URL = "https://epay.example/TinTinAppServlet/epay/json/setEpayPwd";

    private static final String EPAY_GETSEC_QUESTION_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/getSecQuestion";
    private static final String EPAY_GETSEC_QUESTION_URL = "https://epay.example/TinTinAppServlet/epay/json/getSecQuestion";

    private static final String EPAY_VERIFYMBER_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/validateMber";
    private static final String EPAY_VERIFYMBER_URL = "https://epay.example/TinTinAppServlet/epay/json/validateMber";

    private static final String EPAY_CHECKEXIST_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/checkEpayIsExist";
    private static final String EPAY_CHECKEXIST_URL = "https://epay.example/TinTinAppServlet/epay/json/checkEpayIsExist";

    private static final String EPAY_CHECKACTIVATE_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/checkEpayStatus";
    private static final String EPAY_CHECKACTIVATE_URL = "https://epay.example/TinTinAppServlet/epay/json/checkEpayStatus";

    private static final String EPAY_UPDATE_MAIL_NOTIFY_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/setMailnotify";
    private static final String EPAY_UPDATE_MAIL_NOTIFY_URL = "https://epay.example/TinTinAppServlet/epay/json/setMailnotify";

    private static final String EPAY_ECAUTH_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/ecPayAuth";
    private static final String EPAY_ECAUTH_URL = "https://epay.example/TinTinAppServlet/epay/json/ecPayAuth";

    private static final String EPAY_CHECK_EPAY_LOCKED_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/checkEpayLocked";
    private static final String EPAY_CHECK_EPAY_LOCKED_URL = "https://epay.example/TinTinAppServlet/epay/json/checkEpayLocked";

    private static final String EPAY_SENDMAIL_RESETPHONE_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/sendMailForResetPhone";
    private static final String EPAY_SENDMAIL_RESETPHONE_URL = "https://epay.example/TinTinAppServlet/epay/json/sendMailForResetPhone";

    private static final String EPAY_SENDMAIL_FORGETPWD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/sendMailForForgetPwd";
    private static final String EPAY_SENDMAIL_FORGETPWD_URL = "https://epay.example/TinTinAppServlet/epay/json/sendMailForForgetPwd";

    private static final String EPAY_SENDOTP_RESETPHONE_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/sendOTPForResetPhone";
    private static final String EPAY_SENDOTP_RESETPHONE_URL = "https://epay.example/TinTinAppServlet/epay/json/sendOTPForResetPhone";

    private static final String EPAY_SENDOTP_FORGETPWD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/sendOTPForForgetPwd";
    private static final String EPAY_SENDOTP_FORGETPWD_URL = "https://epay.example/TinTinAppServlet/epay/json/sendOTPForForgetPwd";

    private static final String EPAY_VERIFYOTP_RESETPHONE_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/validateOTPForResetPhone";
    private static final String EPAY_VERIFYOTP_RESETPHONE_URL = "https://epay.example/TinTinAppServlet/epay/json/validateOTPForResetPhone";

    private static final String EPAY_VERIFYOTP_FORGETPWD_TEST_URL = "https://epay.example/TinTinAppServlet_Test/epay/json/validateOTPForForgetPwd";
    private static final String EPAY_VERIFYOTP_FORGETPWD_URL = "https://epay.example/TinTinAppServlet/epay/json/validateOTPForForgetPwd";

    /**
     * Used only to build a DeviceUuidFactory inside each signed request, so the uuid is read again
     * on every call rather than cached in this object.
     */
    private final Context context;
    /**
     * Tag that almost every method passes to BaseApplication.cancelPendingRequests once it has
     * handled a reply or an error. checkEpayIsExist uses its own tag instead.
     */
    private final String TAG_STRING_REQ = "string_req_json";
    /**
     * Used only by checkEpayIsExist: that method hands this tag to postRequest and cancels with
     * the same tag, so its request is grouped apart from the others.
     */
    private final String TAG_STRING_EPAY_REQ = "string_epay_json";

    /**
     * Sends nothing. The context must still be usable later, when any method that reads the device
     * uuid runs, which is every method except checkEpayIsExist and getBarcode.
     */
    public EpayManager(Context context) {
        this.context = context;
    }

    /**
     * 電子票證交易授權
     */
    public void ecPayAuth(String mberNo, String cardToken, JSONArray item, final VolleyCallback callback){
        // Posts a signed authorization request carrying a card token and a JSON array of items.
        // The result is the whole raw reply text, not one field, so the caller parses it itself.
        String connURL;
        if(DEBUGMODE){
            // The nested test means the test authorization URL needs DEBUGMODE and EC_DEBUGMODE
            // both true. With DEBUGMODE true and EC_DEBUGMODE false, the production URL is still
            // used.
            connURL = EC_DEBUGMODE?EPAY_ECAUTH_TEST_URL:EPAY_ECAUTH_URL;
        }else{
            connURL = EPAY_ECAUTH_URL;
        }

        // Starts empty on purpose: if building the body throws, the catch only logs it, and the
        // empty string is still posted below.
        String jsObject = "";
        // A one-element final array lets the anonymous listener assign the message, since a plain
        // local variable cannot be reassigned from inside an inner class.
        final String[] errmsg = new String[1];
        try {
            // String.compareTo is the natural string order, so the map always iterates keys in
            // ascending order whatever order they were put in. Here genCheckSum sees cardtoken,
            // item, mberno, random, timestamp, uuid.
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            // Dashes are stripped before signing and sending. A uuid in the usual 36-character
            // hyphenated form becomes 32 characters.
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("cardtoken",cardToken);
            // The JSONArray goes in as an object, not as text. genCheckSum receives that object,
            // and JSONObject(map) nests it as an array in the body.
            map.put("item",item);
            // Milliseconds since the epoch, sent as a decimal string and not as a number, so the
            // checksum input and the body both carry text.
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            // The checksum is computed over every other field before "checksum" exists in the map,
            // so it never covers itself. Putting it earlier would change what genCheckSum signs.
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            // Built only after the checksum is added, so the posted body carries the checksum next
            // to the fields it signs.
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        Log.w(TAG, " ===== START CONNECTION =====");

        // Captured before posting so the error log can report elapsed time. For example, a failure
        // 2350 ms after this point logs a duration of 2.35s.
        final Date startdt = new Date();
        EcVolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Date enddt = new Date();
                Log.w(TAG, " ===== ERROR END CONNECTION, DURACTION: " + ((enddt.getTime() - startdt.getTime()) / 1000.0) + "s");
                Log.e(TAG, "1 ERROR RESPONSE: " + message);
                // On the error path, cancellation runs before the callback. On the response path
                // it runs after it.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                // A substring test on Volley's error text: any message containing
                // NoConnectionError gets a fixed ask-to-check-the-network message. Anything else,
                // for example "TimeoutError", becomes "錯誤:TimeoutError".
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                String exception_m = "錯誤:請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    Date enddt = new Date();
                    JSONObject jObj = new JSONObject(response.toString());
                    // Routing depends only on the "error" field, compared as text without regard
                    // to case. A reply with no such field never reaches onSuccess.
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess(response.toString());

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            // optString yields "" when "exception" is absent, so only a reply
                            // whose exception reads "Exception" in any case gets the
                            // contact-the-administrator message. In that branch
                            // getString("description") throws if the field is missing, and the
                            // catch below then reports the JSON error instead.
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = exception_m;
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                // Other non-200 replies pass the whole raw reply text to
                                // onFailure, not a "錯誤:"-prefixed description.
                                errmsg[0] = response.toString();
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        // A reply without an "error" field is reported with a fixed
                        // missing-error-code message.
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                // Runs after every onResponse outcome, including the JSONException path, because
                // it sits outside the try block.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 檢查使用者綁定狀態
     */
    public void checkEpayIsExist(String mberNo, final VolleyCallback callback){

        // Asks whether the member is bound. The body is just mberno: no uuid, timestamp, random or
        // checksum. A "200" reply is turned into the literal text "success" rather than any reply
        // field.
        String connURL;
        if(DEBUGMODE){
            // DEBUGMODE is tested again in the ternary, so inside this branch the test URL is
            // always chosen. The same shape repeats in the later methods.
            connURL = DEBUGMODE ? EPAY_CHECKEXIST_TEST_URL : EPAY_CHECKEXIST_URL;
        }else{
            connURL = EPAY_CHECKEXIST_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });

            map.put("mberno", mberNo);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        // The extra tag argument groups this request under TAG_STRING_EPAY_REQ, matching the
        // cancel calls in both listener methods below.
        VolleyJSONService.postRequest(connURL, jsObject, TAG_STRING_EPAY_REQ, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "1 ERROR RESPONSE: " + message);
                // Cancels under TAG_STRING_EPAY_REQ, not TAG_STRING_REQ, matching the tag this
                // request was posted with.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_EPAY_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess("success");

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            // Contact-the-administrator text for replies flagged with "Exception".
                            // The server's description is only logged and is not shown to the
                            // user.
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                // Without a description the user gets a fixed missing-message
                                // text. Otherwise the description is prefixed, so "card expired"
                                // would become "錯誤:card expired".
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_EPAY_REQ);
            }
        });
    }

    /**
     * 檢查電子支付是否被鎖定
     */
    public void checkEpayLocked(String mberNo, final EpayPwdVolleyCallback callback){

        // Checks whether e-pay is locked. Three reply codes count as success and all use the
        // callback's success methods: 200 carries a retry count, 404 an empty string and 403 the
        // server's description.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE ? EPAY_CHECK_EPAY_LOCKED_TEST_URL : EPAY_CHECK_EPAY_LOCKED_URL;
        }else{
            connURL = EPAY_CHECK_EPAY_LOCKED_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            // The signed body here holds mberno, random, timestamp and uuid, in that key order,
            // plus the checksum added after signing.
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "1 ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // A missing "retry" counts as 0. For example,
                            // {"error":"200","retry":2} calls onSuccessWithRetry(2), and
                            // {"error":"200"} calls onSuccessWithRetry(0). A retry value that
                            // getInt cannot read as a number ends in the catch instead.
                            final int retry = jObj.has("retry")?jObj.getInt("retry"):0;
                            callback.onSuccessWithRetry(retry);

                        } else if(jObj.getString("error").equalsIgnoreCase("404")) {
                            // A 404 goes to onSuccess with an empty string, not to a failure
                            // handler.
                            callback.onSuccess("");
                        } else if(jObj.getString("error").equalsIgnoreCase("403")) {
                            // A 403 also goes to onSuccess, carrying the server's description. A
                            // non-empty string is what separates it from the 404 case. If
                            // description is missing, getString throws and the catch calls
                            // onFailure.
                            callback.onSuccess(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 檢查是否有綁定信用卡
     */
    public void checkIsActivated(String mberNo, final EpayVerifyVolleyCallback callback){

        // Fetches the member's activation status. Every coded reply becomes a String map with
        // status, status_msg and description, with "" for any missing field, sent to a handler
        // picked by the code. Only a reply lacking "error", or failing to parse, falls back to the
        // plain onFailure(String).
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_CHECKACTIVATE_TEST_URL:EPAY_CHECKACTIVATE_URL;
        }else{
            connURL = EPAY_CHECKACTIVATE_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            // Signed fields here are mberno, random, timestamp and uuid. The checksum is added
            // after signing, as in the other signed methods.
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        // A fresh HashMap is created in each branch, so each callback gets its own
                        // map and later branches never reuse an earlier one.
                        Map<String, String> value;
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            value = new HashMap<>();
                            // Only the 200 map carries mail_notify, and it defaults to "N" when
                            // the reply omits it. The other branches never include this key.
                            value.put("mail_notify", (jObj.has("mail_notify")) ? jObj.getString("mail_notify") : "N");
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description")) ? jObj.getString("description") : "");

                            callback.onSuccess(value);
                        }else if (jObj.getString("error").equalsIgnoreCase("401")) {
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description")) ? jObj.getString("description") : "");

                            callback.on401Failure(value);
                        }else if (jObj.getString("error").equalsIgnoreCase("404")) {
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description"))?jObj.getString("description"):"");

                            callback.on404Failure(value);
                        }else if(jObj.getString("error").equalsIgnoreCase("403")) {
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description"))?jObj.getString("description"):"");

                            callback.on403Failure(value);
                        } else if(jObj.getString("error").equalsIgnoreCase("405")) {
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description"))?jObj.getString("description"):"");

                            callback.on405Failure(value);
                        } else if(jObj.getString("error").equalsIgnoreCase("406")) {
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            value.put("description", (jObj.has("description"))?jObj.getString("description"):"");

                            callback.on406Failure(value);
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            // For any other code the same message rules as the other methods
                            // apply, but the result is returned inside the map rather than as a
                            // bare string.
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            value = new HashMap<>();
                            value.put("status", (jObj.has("status")) ? jObj.getString("status") : "");
                            value.put("status_msg", (jObj.has("status_msg")) ? jObj.getString("status_msg") : "");
                            // Here description holds the computed user message, not the server's
                            // raw text. For example, {"error":"500","description":"x"} becomes
                            // description "錯誤:x" alongside the reply's status and status_msg.
                            value.put("description", errmsg[0]);
                            callback.onOtherFailure(value);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        // This is the only failure in this method that arrives as a plain string
                        // rather than a map.
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 檢查電子支付密碼是否正確
     */
    public void checkEpayPwd(String mberNo, String password, final EpayVolleyCallback callback){

        // Verifies the e-pay password. 200 gives onSuccess with the description, or "200成功" if
        // there is none. 403 gives onFailure with the raw description, without the "錯誤:" prefix.
        // 401 gives on401Failure. Any other code uses the shared message rules.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_CHECK_PWD_TEST_URL:EPAY_CHECK_PWD_URL;
        }else{
            connURL = EPAY_CHECK_PWD_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // The password goes into the signed map as passed in, so it is covered by the checksum
            // alongside mberno, random, timestamp and uuid.
            map.put("password", password);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess((jObj.has("description")?jObj.getString("description"):"200成功"));
                        } else {
                            // The 403 and 401 checks come before the generic branch, so those
                            // replies are neither logged as errors nor reshaped into "錯誤:"
                            // messages.
                            if(jObj.getString("error").equalsIgnoreCase("403")){
                                callback.onFailure((jObj.has("description")?jObj.getString("description"):"403錯誤"));
                            } else if(jObj.getString("error").equalsIgnoreCase("401")){
                                // Falls back to fixed text when description is missing, so this
                                // handler always gets a non-null string.
                                callback.on401Failure((jObj.has("description")?jObj.getString("description"):"403錯誤"));
                            } else {
                                Log.e(TAG, " xxx ERROR: " + jObj.toString());
                                if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + jObj.getString("description"));
                                } else {
                                    if(!jObj.has("description")){
                                        errmsg[0] = description_m;
                                    } else {
                                        String description = jObj.getString("description");
                                        errmsg[0] = "錯誤:" + description;
                                    }
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 取得秘密問題
     */
    public void getEpaySecQuestion(String mberNo, final VolleyCallback callback){
        // Fetches the member's security question. A 200 reply delivers the "question" field, or ""
        // when it is absent, so an empty string means no question was returned.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_GETSEC_QUESTION_TEST_URL:EPAY_GETSEC_QUESTION_URL;
        }else{
            connURL = EPAY_GETSEC_QUESTION_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            // The signed fields are the same four as in the status checks: mberno, random,
            // timestamp and uuid.
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // Uses has() before getString, so a 200 reply without "question"
                            // succeeds with "" instead of ending in the catch.
                            callback.onSuccess((jObj.has("question")?jObj.getString("question"):""));
                        } else {
                            if(jObj.getString("error").equalsIgnoreCase("403")){
                                // A 403 is passed to onFailure with the server's description
                                // unchanged, or "403錯誤" when there is none. It skips the error log
                                // and the prefix used by the generic branch.
                                callback.onFailure((jObj.has("description")?jObj.getString("description"):"403錯誤"));
                            } else {
                                Log.e(TAG, " xxx ERROR: " + jObj.toString());
                                if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + jObj.getString("description"));
                                } else {
                                    if(!jObj.has("description")){
                                        errmsg[0] = description_m;
                                    } else {
                                        String description = jObj.getString("description");
                                        errmsg[0] = "錯誤:" + description;
                                    }
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 設定電子支付密碼
     */
    public void setEpayPwd(String mberNo, String password, String oldPassword, String id6, String secQuestion, String secAnswer, String mailNotify, final VolleyCallback callback){

        // Sets or changes the e-pay password, together with id6, the security question and answer,
        // and the mail-notify setting. Reply handling matches checkEpayPwd, minus the 401 branch.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_PWD_TEST_URL:EPAY_PWD_URL;
        }else{
            connURL = EPAY_PWD_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            // Put order does not matter: the TreeMap signs id6, mail_notify, mberno, oldpassword,
            // password, random, sec_answer, sec_question, timestamp, uuid in that order.
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("password", password);
            map.put("oldpassword", oldPassword);
            map.put("id6", id6);
            map.put("sec_question", secQuestion);
            map.put("sec_answer", secAnswer);
            map.put("mail_notify", mailNotify);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // A description-less 200 still succeeds, with "200成功" as the message.
                            callback.onSuccess((jObj.has("description")?jObj.getString("description"):"200成功"));
                        } else {
                            if(jObj.getString("error").equalsIgnoreCase("403")){
                                callback.onFailure((jObj.has("description")?jObj.getString("description"):"403錯誤"));
                            } else {
                                Log.e(TAG, " xxx ERROR: " + jObj.toString());
                                if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + jObj.getString("description"));
                                } else {
                                    if(!jObj.has("description")){
                                        errmsg[0] = description_m;
                                    } else {
                                        String description = jObj.getString("description");
                                        errmsg[0] = "錯誤:" + description;
                                    }
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 更新交易通知開啟狀態
     */
    public void updateMailNoify(String mberNo, String mailNotify, final VolleyCallback callback){

        // Updates the mail-notify setting. A 200 reply must carry "description": without it,
        // getString throws and the caller gets onFailure with the JSON error even though the
        // server reported success.
        String connURL;
        if (DEBUGMODE) {
            connURL = DEBUGMODE ? EPAY_UPDATE_MAIL_NOTIFY_TEST_URL : EPAY_UPDATE_MAIL_NOTIFY_URL;
        }else{
            connURL = EPAY_UPDATE_MAIL_NOTIFY_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>() {
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            // Signed fields are mail_notify, mberno, random, timestamp and uuid. The checksum is
            // added after signing.
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-", "");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("mail_notify", mailNotify);
            map.put("timestamp", Long.toString((new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if (message.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // A required field on the success path. Unlike checkEpayPwd, there is
                            // no fallback text here.
                            final String description = jObj.getString("description");
                            callback.onSuccess(description);

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 設定主要付款卡
     */
    public void setPKCard(String mberNo, String token, final VolleyCallback callback){
        // Sends the card token that the member chose as primary. As in updateMailNoify, a 200
        // reply must include "description" or the success turns into onFailure through the catch.
        String connURL;
        if (DEBUGMODE) {
            connURL = DEBUGMODE ? EPAY_SETPK_CARD_TEST_URL : EPAY_SETPK_CARD_URL;
        }else{
            connURL = EPAY_SETPK_CARD_URL;
        }
        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // The token is signed together with mberno, random, timestamp and uuid.
            map.put("token", token);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            final String description = jObj.getString("description");
                            callback.onSuccess(description);

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 解除綁定信用卡
     */
    public void deletePKCard(String mberNo, String token, final VolleyCallback callback){
        // Posts to the unbind endpoint with the card token. On 200 the whole parsed reply object
        // is given to onSuccess, so the caller reads whatever fields it needs.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_UNBIND_TEST_URL:EPAY_UNBIND_URL;
        }else{
            connURL = EPAY_UNBIND_URL;
        }
        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // Same signed field set as setPKCard: mberno, random, timestamp, token and uuid.
            map.put("token", token);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // Passes the parsed JSONObject itself, not the response text or a
                            // single field.
                            callback.onSuccess(jObj);

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 取得主要付款卡
     */
    public void getPKCardInfo(String mberNo, final EpaySyncDataVolleyCallback callback){
        // Fetches primary-card details. Transport errors of any kind, including no connection, go
        // to onTimeoutFailure rather than onFailure. A 200 reply must carry a "data" object, and
        // 404 has its own handler.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_GETPK_CARDINFO_TEST_URL:EPAY_GETPK_CARDINFO_URL;
        }else{
            connURL = EPAY_GETPK_CARDINFO_URL;
        }
        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                // Every transport error lands here, so a caller that shows a timeout for
                // onTimeoutFailure will also show it when the network is simply absent.
                callback.onTimeoutFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            if(jObj.has("data")){
                                // getJSONObject requires "data" to be an object. If it is an array
                                // or a string, the call throws and the catch calls onFailure with
                                // the JSON error.
                                callback.onSuccess(jObj.getJSONObject("data"));
                            } else {
                                // A 200 reply without "data" is treated as a failure with a fixed
                                // card-not-found message.
                                errmsg[0] = "錯誤: 找不到卡片資訊";
                                callback.onFailure(errmsg[0]);
                            }
                        } else if(jObj.getString("error").equalsIgnoreCase("404")) {
                            // The 404 branch needs "description". If it is missing, getString
                            // throws and the caller gets onFailure instead of on404Failure.
                            callback.on404Failure(jObj.getString("description"));
                        } else {
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 取得綁定信用卡清單
     */
    public void getCardLists(String mberNo, final VolleyCallback callback){

        // Fetches the member's bound card list. On 200 the "data" value is passed as it is, so the
        // caller must handle whatever JSON type the server sends.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_GET_CARDLISTS_TEST_URL:EPAY_GET_CARDLISTS_URL;
        }else{
            connURL = EPAY_GET_CARDLISTS_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            if(jObj.has("data")){
                                // get() returns the raw value without checking its type, unlike
                                // getPKCardInfo's getJSONObject, so an array, object or string all
                                // reach onSuccess.
                                callback.onSuccess(jObj.get("data"));
                            } else {
                                // A 200 reply without "data" becomes a failure with a fixed
                                // card-list-not-found message.
                                errmsg[0] = "錯誤: 找不到綁定卡片清單資訊";
                                callback.onFailure(errmsg[0]);
                            }

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 取得綁定URL
     */
    public void getBindUrl(String mberNo, final VolleyCallback callback){
        // Requests the card-binding URL. This is the only method that also accepts a reply with no
        // "error" field: if that reply carries "url", it still counts as success.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_TEST_URL:EPAY_URL;
        }else{
            connURL = EPAY_URL;
        }
        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // No missing-error-code message is defined here, because a reply without "error"
                // is judged only by whether it has "url".
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            if(jObj.has("url")){
                                // A 200 reply must also carry "url". Otherwise the caller gets
                                // onFailure with a fixed binding-URL-not-found message.
                                callback.onSuccess(jObj.getString("url"));
                            } else {
                                errmsg[0] = "錯誤: 找不到綁定網址";
                                callback.onFailure(errmsg[0]);
                            }

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase(exception)){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段时仍接受 url
                        if(jObj.has("url")){
                            callback.onSuccess(jObj.getString("url"));
                        } else {
                            errmsg[0] = "錯誤: 找不到綁定網址";
                            callback.onFailure(errmsg[0]);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 取得電子支付條碼
     */
    public void getBarcode( String mberNo, String token, final VolleyCallback callback){

        // Fetches payment barcode data for a card token. The signed body has mberno, random,
        // timestamp and token but no uuid, so this method never touches the context.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_GET_BACODE_TEST_URL:EPAY_GET_BACODE_URL;
        }else{
            connURL = EPAY_GET_BACODE_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            map.put("mberno", mberNo);
            map.put("token", token);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            // genCheckSum sees four fields here, in the order mberno, random, timestamp, token.
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if (message.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String exception = "Exception";
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            if (jObj.has("data")) {
                                // As in getCardLists, the raw "data" value of any JSON type goes
                                // to onSuccess. Without "data", the 200 reply becomes a fixed
                                // could-not-get-barcode failure.
                                callback.onSuccess(jObj.get("data"));
                            } else {
                                errmsg[0] = "錯誤: 無法取得支付條碼";
                                callback.onFailure(errmsg[0]);
                            }

                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if (jObj.optString("exception").equalsIgnoreCase(exception)) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if (!jObj.has("description")) {
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);

                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * Validates the member's details before e-pay setup. Success delivers the server's
     * description. A 403 reports which column failed through err_col. Other codes use the shared
     * message rules.
     */
    public void verifyMber(String mberNo, String tel, String birth, String email, String id6, String secQuestion, String secAnswer, boolean isNewMber, final VerifyMberVolleyCallback callback){

        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_VERIFYMBER_TEST_URL:EPAY_VERIFYMBER_URL;
        }else{
            connURL = EPAY_VERIFYMBER_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("tel", tel);
            map.put("birth", birth);
            map.put("email", email);
            map.put("id6", id6);
            map.put("sec_question", secQuestion);
            // Stored as the text "true" or "false", so the checksum and body carry a string. In
            // key order it sits between id6 and mberno.
            map.put("isNewMber", Boolean.toString(isNewMber));
            map.put("sec_answer", secAnswer);
            // The signed key order is birth, email, id6, isNewMber, mberno, random, sec_answer,
            // sec_question, tel, timestamp, uuid.
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // "description" is required on 200. If it is missing, the catch turns
                            // this success into onFailure with the JSON error.
                            callback.onSuccess(jObj.getString("description"));
                        } else if (jObj.getString("error").equalsIgnoreCase("403")) {
                            String description = jObj.getString("description");
                            // err_col defaults to "". For example,
                            // {"error":"403","description":"d","err_col":"tel"} calls
                            // on403Failure("d","tel"), and the same reply without err_col calls
                            // on403Failure("d","").
                            String err_col = (jObj.has("err_col"))? jObj.getString("err_col"):"";
                            callback.on403Failure(description, err_col);
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 寄信/顯示 OTP 開-重新設定手機
     */
    public void sendMailForForgetResetPhone(String mberNo, final VolleyCallback callback){

        // Asks the server to start the reset-phone flow for mberno. The signed fields are mberno,
        // random, timestamp and uuid, and a 200 reply delivers its required "description" to
        // onSuccess.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_SENDMAIL_RESETPHONE_TEST_URL:EPAY_SENDMAIL_RESETPHONE_URL;
        }else{
            connURL = EPAY_SENDMAIL_RESETPHONE_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // Required on success: a 200 reply without "description" reaches
                            // onFailure through the catch.
                            callback.onSuccess(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 寄信/顯示 OTP 開-忘記密碼
     */
    public void sendMailForForgetPwd(String mberNo, final VolleyCallback callback){

        // Same request shape as sendMailForForgetResetPhone, posted to the forgot-password
        // endpoint instead. Reply handling is identical.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_SENDMAIL_FORGETPWD_TEST_URL:EPAY_SENDMAIL_FORGETPWD_URL;
        }else{
            connURL = EPAY_SENDMAIL_FORGETPWD_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // A 200 reply without "description" fails here and is reported through
                            // the catch as a JSON error.
                            callback.onSuccess(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 寄簡訊 OTP 開-忘記密碼
     */
    public void sendOTPForForgetPwd(String mberNo, String tel, final VolleyCallback callback){

        // Asks for an SMS OTP in the forgot-password flow. The phone number is one of the signed
        // fields, so genCheckSum sees mberno, random, tel, timestamp and uuid.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_SENDOTP_FORGETPWD_TEST_URL:EPAY_SENDOTP_FORGETPWD_URL;
        }else{
            connURL = EPAY_SENDOTP_FORGETPWD_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // tel is signed alongside the other fields, so changing it changes the checksum.
            map.put("tel", tel);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // Success needs "description", as in the mail-based requests.
                            callback.onSuccess(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 寄簡訊 OTP 開-重新設定手機
     */
    public void sendOTPForResetPhone(String mberNo, String tel, final VolleyCallback callback){

        // Same request as sendOTPForForgetPwd, including tel, posted to the reset-phone endpoint.
        // Reply handling is the same as in the other send methods.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_SENDOTP_RESETPHONE_TEST_URL:EPAY_SENDOTP_RESETPHONE_URL;
        }else{
            connURL = EPAY_SENDOTP_RESETPHONE_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // tel is signed here as well, so genCheckSum sees mberno, random, tel, timestamp and
            // uuid.
            map.put("tel", tel);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // A 200 reply without "description" falls into the catch and reaches
                            // onFailure.
                            callback.onSuccess(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 驗證OTP-忘記密碼
     */
    public void validotpForForgetPwd(String mberNo, String otp, final EpayVolleyCallback callback){

        // Checks an OTP in the forgot-password flow. A 401 reply has its own handler, kept apart
        // from other failures. The otp is signed along with mberno, random, timestamp and uuid.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_VERIFYOTP_FORGETPWD_TEST_URL:EPAY_VERIFYOTP_FORGETPWD_URL;
        }else{
            connURL = EPAY_VERIFYOTP_FORGETPWD_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // The otp text is part of the checksum input, so it must be exactly what the user
            // entered before signing.
            map.put("otp", otp);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            // Both 200 and 401 need "description". If it is missing, getString
                            // throws and the caller gets onFailure instead of the matching
                            // handler.
                            callback.onSuccess(jObj.getString("description"));
                        } else if (jObj.getString("error").equalsIgnoreCase("401")) {
                            // A 401 skips the error log and the "錯誤:" prefix: the server's
                            // description goes to on401Failure unchanged.
                            callback.on401Failure(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * 驗證OTP-重新設定手機
     */
    public void validotpForResetPhone(String mberNo, String otp, final EpayVolleyCallback callback){

        // Same OTP check as validotpForForgetPwd, posted to the reset-phone endpoint, with the
        // same 200 and 401 routing.
        String connURL;
        if(DEBUGMODE){
            connURL = DEBUGMODE?EPAY_VERIFYOTP_RESETPHONE_TEST_URL:EPAY_VERIFYOTP_RESETPHONE_URL;
        }else{
            connURL = EPAY_VERIFYOTP_RESETPHONE_URL;
        }

        String jsObject = "";
        final String[] errmsg = new String[1];
        try {
            Map<String, Object> map = new TreeMap<>(new Comparator<String>(){
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-","");
            map.put("uuid", uuid);
            map.put("mberno", mberNo);
            // The otp is signed with mberno, random, timestamp and uuid, in that key order.
            map.put("otp", otp);
            map.put("timestamp", Long.toString( (new Date()).getTime()));
            map.put("random", Utility.genRandomNum());
            String checksum = Utility.genCheckSum(map);
            map.put("checksum", checksum);
            JSONObject json = new JSONObject(map);
            jsObject = json.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
        }
        VolleyJSONService.postRequest(connURL, jsObject, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }else{
                    errmsg[0] = "錯誤:"+ message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                final String description_m = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                final String errmsg_m = "錯誤: 回傳資料缺少error code欄位";
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.has("error")) {
                        if (jObj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess(jObj.getString("description"));
                        } else if (jObj.getString("error").equalsIgnoreCase("401")) {
                            // The 401 handler gets the raw description. A reply without one ends
                            // in onFailure through the catch.
                            callback.on401Failure(jObj.getString("description"));
                        } else {
                            Log.e(TAG, " xxx ERROR: " + jObj.toString());
                            if(jObj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jObj.getString("description"));
                            } else {
                                if(!jObj.has("description")){
                                    errmsg[0] = description_m;
                                } else {
                                    String description = jObj.getString("description");
                                    errmsg[0] = "錯誤:" + description;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        //没有 error 字段
                        errmsg[0] = errmsg_m;
                        callback.onFailure(errmsg_m);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() != null?e.getMessage():"error");
                    callback.onFailure(e.getMessage());
                }
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }
}
