/*
 * Wraps the member web API. Each public method builds a small JSON body, or a query string for the
 * e-invoice check, and posts it through VolleyJSONService.postRequest. It then turns the
 * asynchronous reply into a call on the callback it was given. The class keeps no per-call state:
 * the only shared values are the debug flags that pick test or formal endpoints and the request
 * tag passed to BaseApplication after each reply. A reply is read as a JSON object whose "error"
 * string holds a status code, "200" meaning success and some methods giving 203, 401, 404 or 405
 * their own callback, while "description" carries the server's message.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.EpayVolleyCallback;
import com.eltavo.tintinapp.callback.LoginVolleyCallback;
import com.eltavo.tintinapp.callback.MainLoginVolleyCallback;
import com.eltavo.tintinapp.callback.MberSyncVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.EcmemberSyncInfo;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants, so one instance can serve any number of calls. No method returns a result;
 * outcomes reach the caller only through the callback objects passed in.
 */
public class MemberManager {
    /**
     * Log tag used by every error and debug line in this class.
     */
    private static final String TAG = "MemberManager";

    /**
     * Compile-time switch read by every request method. True sends each call to the endpoints
     * under the _Test servlet, false to the formal ones. Because it is a constant, the branch
     * taken is fixed when the app is built.
     */
    private static final boolean DEBUGMODE = false; //true->testserver ; false->formalserver
    /**
     * Only sendotpForNewMber and validotpForNewMber read this flag. When it is true, those two go
     * to the test OTP endpoints even while DEBUGMODE is false; verifyMobile does not consult it.
     */
    private static final boolean MBER_OTP_DEBUGMODE = false; //true->OTP testserver

    /**
     * Tag handed to BaseApplication.cancelPendingRequests after each reply or error. Every method
     * passes this same value, so that call is not tied to the one request that just finished.
     */
    private final String TAG_STRING_REQ = "string_req_json";
    /**
     * Endpoints come in pairs, a _TEST_URL under the test servlet and a plain one under the formal
     * servlet, and each call picks one by DEBUGMODE. This login pair serves both memberlogin_main
     * and memberlogin.
     */
    private static final String MEMBER_LOGIN_NEW_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/login";
    private static final String MEMBER_LOGIN_NEW_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/login";
    private static final String MEMBER_LOGOUT_URL = "https://www.shop.example/TinTin/ECmemberLogoutAction.do";
    private static final String MEMBER_UPDATE_MBERPWD_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/updateuser_pwd";
    private static final String MEMBER_UPDATE_MBERPWD_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/updateuser_pwd";
    private static final String MEMBER_VERIFY_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/verify";
    private static final String MEMBER_VERIFY_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/verify";
    private static final String MEMBER_CHECKEPAY_MBERINFO_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/checkMberForEpay";
    private static final String MEMBER_CHECKEPAY_MBERINFO_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/checkMberForEpay";
    private static final String MEMBER_UPDATE_NAME_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/updateName";
    private static final String MEMBER_UPDATE_NAME_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/updateName";
    private static final String MEMBER_UPDATE_INV_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/updatePhoneCode";
    private static final String MEMBER_UPDATE_INV_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/updatePhoneCode";
    private static final String MEMBER_DELETE_INV_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/deletePhoneCode";
    private static final String MEMBER_DELETE_INV_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/deletePhoneCode";
    private static final String MEMBER_UPDATE_MBERBIRTH_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/updateMberBirth";
    private static final String MEMBER_UPDATE_MBERBIRTH_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/updateMberBirth";
    private static final String MEMBER_SYNC_VIPNO_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/bindPosMberByVipno";
    private static final String MEMBER_SYNC_VIPNO_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/bindPosMberByVipno";
    private static final String MEMBER_SYNC_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/bindPosMber";
    private static final String MEMBER_SYNC_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/bindPosMber";
    /**
     * This pair is shared by memberupdate, memberinsert and membercheck. The server can tell them
     * apart only by the "request" field each one adds to its body: update, insert or checkmberno.
     */
    private static final String MEMBER_UPDATE_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/updateuser_new";
    private static final String MEMBER_UPDATE_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/updateuser_new";
    /**
     * Used by memberforgetpwd, whose body also carries request=forgetpwd next to email and idno.
     */
    private static final String MEMBER_FORGET_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/forgetpwd";
    private static final String MEMBER_FORGET_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/forgetpwd";
    /**
     * The send and validate OTP pairs are chosen by MBER_OTP_DEBUGMODE or DEBUGMODE; the
     * mobile-verification pair below is chosen by DEBUGMODE alone.
     */
    private static final String MEMBER_SENDOTP_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/sendOTPForNewMber";
    private static final String MEMBER_SENDOTP_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/sendOTPForNewMber";
    private static final String MEMBER_VERIFYOTP_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/validateOTPForNewMber";
    private static final String MEMBER_VERIFYOTP_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/validateOTPForNewMber";
    private static final String MEMBER_VERIFYTEL_TEST_URL = "https://www.shop.example/TinTinAppServlet_Test/ecmember/json/verifyMobileForNewMber";
    private static final String MEMBER_VERIFYTEL_URL = "https://www.shop.example/TinTinAppServlet/ecmember/json/verifyMobileForNewMber";


    /**
     * 確認會員的帳號密碼
     */
    public void memberlogin_main(final String mberno, final String password, final MainLoginVolleyCallback callback) {
        // One-element array so the anonymous listener below can set a message. Captured locals
        // must be effectively final, but an array slot can still be assigned. It is only a scratch
        // slot: each path fills it just before passing it on.
        final String errmsg[] = new String[1];
        //connect api
        String url;
        // The endpoint is fixed before the body is built, so changing DEBUGMODE affects only where
        // the request goes, not its content.
        if(DEBUGMODE){
            url = MEMBER_LOGIN_NEW_TEST_URL;
        }else{
            url = MEMBER_LOGIN_NEW_URL;
        }

        String bodyjson = "";
        try{
            // Keys are kept in ascending String order, so the JSONObject receives mberno before
            // password. The comparator only restates String.compareTo.
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            map.put("password", password);

            // Going through JSONObject escapes quotes and backslashes in the values, so a password
            // containing a double quote still yields valid JSON text.
            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            // If building the body throws, the message is logged, or the text "error" when the
            // exception has none. bodyjson then stays the empty string, and the request below is
            // still posted.
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        // postRequest is asynchronous: this method returns at once, and the outcome arrives later
        // through onError or onResponse of this listener.
        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            // Error path: the shared tag goes to cancelPendingRequests first, then the message is
            // mapped and reported through onFailure, not through the callback's onError.
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                // Any message containing NoConnectionError becomes a prompt to enable the network
                // for login. Any other message gets an "錯誤:" prefix; for example "TimeoutError"
                // reaches the caller as "錯誤:TimeoutError".
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請啟用網路連線進行會員登入";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            // Response path: the reply is parsed and routed to one callback method, and only
            // afterwards is cancelPendingRequests called with the shared tag. This is the reverse
            // of the error path's order.
            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    // The reply is reparsed from its toString(), so the listener may hand over
                    // either a String or a JSONObject. Text that is not a JSON object throws
                    // JSONException and ends in the catch below.
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        // Both values fall back to defaults when absent. The description default
                        // is the generic login-failed text, shown whenever the server sends no
                        // message of its own.
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"會員登入失敗, 請重試";
                    }

                    // Routing for this variant: "200" with a data object goes to onSuccess(data),
                    // and "200" without data goes to onFailure. Any other code goes to onError
                    // with the server's description, as does a reply with no error field. For
                    // example {"error":"401","description":"x"} calls onError("x").
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure(errmsg[0]);
                            }else {
                                // getJSONObject throws JSONException when data is present but is
                                // not an object, such as an array or a string. The caller then
                                // gets the parse-failure message instead of success.
                                JSONObject dataObj = obj.getJSONObject("data");
                                callback.onSuccess(dataObj);
                            }
                        }else{
                            callback.onError( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onError( errmsg[0] );
                    }

                } catch (JSONException e) {
                    // Any JSON parse or type error in this listener reaches onError with a fixed
                    // contact-the-administrator message. The exception text goes only to the log.
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "會員登入有誤, 請聯絡系統管理員";
                    callback.onError(errmsg[0]);
                }

                // Runs after whichever callback was called above, including the one from the catch
                // block.
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 確認會員的帳號密碼
     */
    public void memberlogin(final String mberno, final String password, final LoginVolleyCallback callback) {
        // The same scratch slot as in memberlogin_main, filled only on the paths that build their
        // own message.
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_LOGIN_NEW_TEST_URL;
        }else{
            url = MEMBER_LOGIN_NEW_URL;
        }

        String bodyjson = "";
        try{
            // Builds the same {"mberno":…,"password":…} body as memberlogin_main, in the same key
            // order.
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            map.put("password", password);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        // Same endpoint and body as memberlogin_main; only the callback type and the mapping of
        // reply codes to callback methods differ.
        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                // Transport errors are mapped exactly as in memberlogin_main and always end in
                // onFailure.
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請啟用網路連線進行會員登入";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                Log.d(TAG, "LOGIN RESPONSE: " + response.toString());
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"會員登入失敗, 請重試";
                    }

                    // Unlike memberlogin_main, this variant sends every failure to onFailure
                    // except code "405", which goes to on405Failure with the server's description.
                    // For example {"error":"405","description":"d"} calls on405Failure("d"), while
                    // {"error":"500","description":"d"} calls onFailure("d").
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure(errmsg[0]);
                            }else {
                                JSONObject dataObj = obj.getJSONObject("data");
                                callback.onSuccess(dataObj);
                            }
                        }else if(error.equalsIgnoreCase("405")){
                            callback.on405Failure( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    // Parse errors here also end in onFailure, with the fixed administrator
                    // message, where memberlogin_main uses onError.
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "會員登入有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 變更會員密碼
     */
    public void changeMberPwd(final String mberno, final String password, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        // Picks the password-update endpoint; the body below has the same mberno/password shape as
        // the login calls, so only the endpoint distinguishes the two requests.
        if(DEBUGMODE){
            url = MEMBER_UPDATE_MBERPWD_TEST_URL;
        }else{
            url = MEMBER_UPDATE_MBERPWD_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            map.put("password", password);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        // As in the other methods, the result comes back only through callback.
        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // A connection failure produces a prompt specific to the password change;
                    // other transport messages get the usual "錯誤:" prefix.
                    errmsg[0] = "請啟用網路連線進行會員密碼變更";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    Log.d(TAG, "RESPONSE: " + response.toString());
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"會員密碼變更失敗, 請重試";
                    }

                    // No data object is read: a "200" reply passes the description string to
                    // onSuccess, and every other code passes it to onFailure. For example
                    // {"error":"200","description":"ok"} calls onSuccess("ok").
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // A reply that is not valid JSON gives the fixed password-change administrator
                    // message.
                    errmsg[0] = "會員變更密碼有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );
    }

    /**
     * verify member password
     */
    public void verifyMberno(final String mberno, final String password, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_VERIFY_TEST_URL;
        }else{
            // Posts the same mberno/password body as login, but to the verify endpoint.
            url = MEMBER_VERIFY_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            map.put("password", password);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to password verification.
                    errmsg[0] = "請啟用網路連線進行會員密碼驗證";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"會員密碼驗證失敗, 請重試";
                    }

                    // A "200" reply must carry a data object, which reaches onSuccess as a
                    // JSONObject. The same VolleyCallback type receives a String from most other
                    // methods, so implementations must check what they were given. Any other code
                    // sends the description to onFailure.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure(errmsg[0]);
                            }else {
                                JSONObject dataObj = obj.getJSONObject("data");
                                callback.onSuccess(dataObj);
                            }
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Parse and type errors, including a data field that is not an object, end
                    // here with the fixed verification message.
                    errmsg[0] = "會員驗證密碼有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 確認會員帳號是否開始電子發票
     */
    public void checkMberForEpay(final String mberno, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_CHECKEPAY_MBERINFO_TEST_URL;
        }else{
            // Formal endpoint for the e-invoice member check, which takes its parameter in the
            // URL.
            url = MEMBER_CHECKEPAY_MBERINFO_URL;
        }
        try{
            // mberno travels as a URL-encoded query parameter. For example "A 1&2" becomes
            // ?mberno=A+1%262. String.valueOf turns a null mberno into the text "null".
            url += "?mberno=" + URLEncoder.encode(String.valueOf(mberno), "UTF-8");
        }catch (UnsupportedEncodingException e){
            // UTF-8 is a charset every Java platform must support, so this branch, which appends
            // the value unencoded, is not expected to run.
            url += "?mberno=" + mberno;
        }

        // The POST body is empty; the only parameter is the one in the query string.
        String bodyjson = "";

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to the member information check.
                    errmsg[0] = "請啟用網路連線進行會員資訊檢查";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"會員資訊檢查失敗, 請重試";
                    }

                    // Three outcomes: "200" calls onSuccess with the description, "404" calls
                    // on404Failure with it, and any other code calls onFailure. Keeping 404 apart
                    // lets callers tell that case from general failures.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else if(error.equalsIgnoreCase("404")){
                            callback.on404Failure( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Invalid JSON in the reply gives the fixed member-check administrator
                    // message.
                    errmsg[0] = "會員資訊檢查有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 變更會員姓名與性別
     */
    public void updateName(final String mberno, final String name, final String sex, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_UPDATE_NAME_TEST_URL;
        }else{
            url = MEMBER_UPDATE_NAME_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            // The body holds mberno, name and sex, so name and sex are changed together in one
            // request, with the keys supplied in ascending order.
            map.put("mberno", mberno);
            map.put("name", name);
            map.put("sex", sex);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to setting the member name.
                    errmsg[0] = "請啟用網路連線進行會員姓名設定";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    Log.d(TAG, "RESPONSE: " + response.toString());
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"共通性載具條碼設定失敗, 請重試";
                    }

                    // String-only outcome as in changeMberPwd: the description goes to onSuccess
                    // on "200" and to onFailure otherwise; no data object is read.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "會員姓名設定有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 設定共通性載具條碼
     */
    public void updatePhonecode(final String mberno, final String phonecode, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_UPDATE_INV_TEST_URL;
        }else{
            url = MEMBER_UPDATE_INV_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            // phonecode is sent as given, with no check here. deletePhonecode posts the same field
            // as an empty string to a separate endpoint.
            map.put("phonecode", phonecode);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to setting the carrier barcode.
                    errmsg[0] = "請啟用網路連線進行共通性載具條碼設定";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    Log.d(TAG, "RESPONSE: " + response.toString());
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"共通性載具條碼設定失敗, 請重試";
                    }

                    // Same string-only routing as updateName: "200" to onSuccess, every other code
                    // to onFailure, and a missing error field to onFailure with the missing-field
                    // text.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "共通性載具條碼設定有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 解除設定共通性載具條碼
     */
    public void deletePhonecode(final String mberno, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            // Uses the deletePhoneCode endpoints rather than the update ones, even though the body
            // has the same shape.
            url = MEMBER_DELETE_INV_TEST_URL;
        }else{
            url = MEMBER_DELETE_INV_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            // An empty phonecode is sent rather than leaving the key out, so the body has the same
            // two fields as in updatePhonecode.
            map.put("phonecode", "");

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to unbinding the carrier barcode.
                    errmsg[0] = "請啟用網路連線進行載具條碼解除綁定";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    Log.d(TAG, "RESPONSE: " + response.toString());
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"載具條碼解除綁定失敗, 請重試";
                    }

                    if(obj.has("error")){
                        // A "200" reply counts as unbound, with the description passed to
                        // onSuccess; any other code leaves the caller with onFailure.
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "載具條碼解除綁定有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 變更會員生日
     */
    public void memberUpdateBirth(final String mberno, final String year, final String month, final String day, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_UPDATE_MBERBIRTH_TEST_URL;
        }else{
            url = MEMBER_UPDATE_MBERBIRTH_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            // Year, month and day go as three separate strings, with no validation here. For
            // example 1990, 05, 07 is supplied to the JSONObject in the order day, mberno, month,
            // year, because of the TreeMap's key order.
            map.put("mberno", mberno);
            map.put("year", year);
            map.put("month", month);
            map.put("day", day);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請啟用網路連線進行會員資訊檢查";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error = obj.has("error")?obj.getString("error"):"unknown";
                    String description = obj.has("description")?obj.getString("description"):"會員資訊檢查失敗, 請重試";

                    // Routed like checkMberForEpay: "200" to onSuccess, "404" to on404Failure, and
                    // anything else to onFailure, each with the description.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else if(error.equalsIgnoreCase("404")){
                            callback.on404Failure( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Invalid JSON in the reply ends here with a fixed administrator message.
                    errmsg[0] = "會員資訊檢查有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 以POS會員卡號整合會員
     */
    public void memberBindByPosCno(final String mberno, final String vipno, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_SYNC_VIPNO_TEST_URL;
        }else{
            url = MEMBER_SYNC_VIPNO_URL;
        }

        String bodyjson = "";
        try{
            // Built directly on a JSONObject, so the key names are set here: the POS card number
            // goes under vip_no, next to mberno.
            JSONObject objJson = new JSONObject();
            objJson.put("mberno", mberno);
            objJson.put("vip_no", vipno);
            bodyjson = objJson.toString();
        }catch (Exception e){
            // JSONObject.put throws only for a null name or a non-finite number. Neither can
            // happen with these literal keys and String values, so this catch and its early return
            // are not reached in practice.
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // A connection failure produces the member-integration prompt; other transport
                    // messages get the "錯誤:" prefix.
                    errmsg[0] = "請啟用網路連線來變更進行會員整合";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    Log.d(TAG, "xxxxxxxx RESPONSE: " + response.toString());

                    String error;
                    {
                        // A missing error defaults to an empty string here, but the routing below
                        // still checks has("error") itself.
                        error = obj.has("error")?obj.getString("error"):"";
                    }
                    String description = obj.has("description")?obj.getString("description"):"會員整合失敗, 請重試";

                    // Binding by card number returns no data: "200" calls onSuccess with the
                    // description, and any other code calls onFailure with it.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Invalid JSON in the reply gives a fixed message that refers to changing
                    // member data.
                    errmsg[0] = "變更會員資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }


    /**
     * 以紅卡卡號整合POS會員
     */
    public void memberSync(final String mberno, final String redCardNo, final MberSyncVolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_SYNC_TEST_URL;
        }else{
            url = MEMBER_SYNC_URL;
        }

        String bodyjson = "";
        try{
            JSONObject objJson = new JSONObject();
            // The red card number goes under redcardno next to mberno. The body is built with put,
            // which cannot throw for these literal keys and String values.
            objJson.put("mberno", mberno);
            objJson.put("redcardno", redCardNo);
            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請啟用網路連線來變更進行會員整合";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                // As in the other methods, transport errors end in onFailure with a mapped
                // message.
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    Log.d(TAG, "xxxxxxxx RESPONSE: " + response.toString());

                    String error;
                    {
                        error = obj.has("error")?obj.getString("error"):"";
                    }
                    String description = obj.has("description")?obj.getString("description"):"會員整合失敗, 請重試";

                    // Three success-side outcomes: "200" returns the POS member number, "203"
                    // returns a list of candidate POS members, and any other code calls onFailure
                    // with the description.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            String newPosMberNo = "";
                            newPosMberNo = obj.has("pos_mberno")?obj.getString("pos_mberno"):"";
                            // A "200" reply counts as success only if pos_mberno is present and
                            // non-empty. For example {"error":"200","pos_mberno":""} reports the
                            // missing-field error, while "P1" calls onSuccess("P1", description).
                            if(newPosMberNo.isEmpty()){
                                errmsg[0] = "錯誤: 回傳資料缺少pos_mberno欄位";
                                callback.onFailure( errmsg[0] );
                            }else{
                                callback.onSuccess(newPosMberNo, description);
                            }
                        }else if(error.equalsIgnoreCase("203")){
                            // 203: several POS members match, return them for selection
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure( errmsg[0] );
                            }else {
                                // getJSONArray throws JSONException if data is not an array, which
                                // sends the caller to the parse-failure message instead of
                                // on203Success.
                                JSONArray dataArray = !obj.has("data")?null:obj.getJSONArray("data");
                                List<EcmemberSyncInfo> list = new ArrayList<>();
                                // An empty array is logged and still reported through on203Success
                                // with an empty list, so callers must handle zero candidates.
                                if (dataArray != null && dataArray.length() != 0) {
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        // Each element is read as text and parsed again. An
                                        // element that is a JSON object comes back as an equal
                                        // object, while a string element that is not JSON object
                                        // text throws JSONException.
                                        JSONObject store = new JSONObject(dataArray.getString(i));
                                        EcmemberSyncInfo storeAry = new EcmemberSyncInfo();
                                        {
                                            // Missing fields become empty strings. The server's
                                            // birthday fills birth, tel_1 fills telno, tel_3 fills
                                            // mobile, vip_no fills posmberno and last_d fills
                                            // lastd.
                                            storeAry.setName(store.has("name") ? store.getString("name") : "");
                                            storeAry.setBirth(store.has("birthday") ? store.getString("birthday") : "");
                                            storeAry.setTelno(store.has("tel_1") ? store.getString("tel_1") : "");
                                            storeAry.setMobile(store.has("tel_3") ? store.getString("tel_3") : "");
                                            storeAry.setAddr(store.has("addr") ? store.getString("addr") : "");
                                            storeAry.setEmail(store.has("email") ? store.getString("email") : "");
                                            storeAry.setPosmberno(store.has("vip_no")?store.getString("vip_no"):"");
                                            storeAry.setLastd(store.has("last_d")?store.getString("last_d"):"");
                                            storeAry.setPosmberno(store.has("vip_no")?store.getString("vip_no"):"");
                                        }
                                        list.add(storeAry);

                                    }
                                } else {
                                    Log.e(TAG, "parseJSONToEcmemberSyncInfo NO DATA ");
                                }

                                // The list keeps array order; for example data holding two objects
                                // yields a two-item list with the first candidate at index 0.
                                callback.on203Success(list);
                            }
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Any parse or type error during candidate building lands here, so a partly
                    // built list is never delivered.
                    errmsg[0] = "變更會員資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 變更會員資料
     */
    public void memberupdate(Ecmember ecmember, final VolleyCallback callback){
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_UPDATE_TEST_URL;
        }else{
            url = MEMBER_UPDATE_URL;
        }

        String bodyjson = "";
        try{
            // toJson supplies the member fields. The request key set afterwards tells the shared
            // endpoint that this is an update, and it replaces any request value toJson may
            // already have set.
            JSONObject objJson = ecmember.toJson();
            objJson.put("request", "update");
            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // A connection failure produces a prompt about changing member data.
                    errmsg[0] = "請啟用網路連線來變更會員資料";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error;
                    {
                        error = obj.has("error")?obj.getString("error"):"";
                    }
                    String description = obj.has("description")?obj.getString("description"):"變更會員資料失敗, 請重試";

                    // A "200" reply must carry a data object, passed to onSuccess as a JSONObject.
                    // A "200" without data, or any other code, ends in onFailure.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure(errmsg[0]);
                            }else {
                                JSONObject dataObj = obj.getJSONObject("data");
                                callback.onSuccess(dataObj);
                            }
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Invalid JSON, or a data field that is not an object, ends here with the
                    // fixed update message.
                    errmsg[0] = "變更會員資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 新增會員資料
     */
    public void memberinsert(Ecmember ecmember, final VolleyCallback callback){
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            // Same endpoint as memberupdate; only request=insert and the user-facing messages
            // differ.
            url = MEMBER_UPDATE_TEST_URL;
        }else{
            url = MEMBER_UPDATE_URL;
        }

        String bodyjson = "";
        try{
            JSONObject objJson = ecmember.toJson();
            // Marks the shared endpoint's operation as an insert, overwriting any request value
            // from toJson.
            objJson.put("request", "insert");
            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // A connection failure produces a prompt to finish registration.
                    errmsg[0] = "請啟用網路連線以完成會員註冊";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"註冊會員失敗, 請重試";
                    }

                    if(obj.has("error")){
                        // A successful registration must return a data object, which reaches
                        // onSuccess; otherwise the caller gets onFailure with the
                        // registration-failed default or the server's description.
                        if(error.equalsIgnoreCase("200")) {
                            if(!obj.has("data")){
                                errmsg[0] = "錯誤: 回傳資料缺少data欄位";
                                callback.onFailure(errmsg[0]);
                            }else {
                                JSONObject dataObj = obj.getJSONObject("data");
                                callback.onSuccess(dataObj);
                            }
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "註冊會員資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * 檢查會員帳號是否可用 (404 表示帳號尚未被使用)
     */
    public void membercheck(final String mberno, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_UPDATE_TEST_URL;
        }else{
            url = MEMBER_UPDATE_URL;
        }

        // The body is only {"request":"checkmberno","mberno":…}, posted to the same endpoint as
        // update and insert.
        JSONObject objJson = new JSONObject();

        String bodyjson = "";
        try{
            objJson.put("request",  "checkmberno");
            objJson.put("mberno", mberno);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to checking whether the account name is
                    // available.
                    errmsg[0] = "請啟用網路連線來檢查會員帳號是否可用";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error, description;
                    {
                        error = obj.has("error")?obj.getString("error"):"unknown";
                        description = obj.has("description")?obj.getString("description"):"檢查會員帳號是否可用, 請重試";
                    }

                    // Codes are inverted relative to the other methods: "200" goes to onFailure
                    // and "404" to onSuccess, so an existing account blocks the caller and a
                    // missing one lets it proceed. For example {"error":"404","description":"d"}
                    // calls onSuccess("d"), while "500" calls onFailure.
                    if(obj.has("error")){
                        if(error.equalsIgnoreCase("200")) {
                            callback.onFailure( description );
                        }else if(error.equalsIgnoreCase("404")){
                            callback.onSuccess( description );
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    errmsg[0] = "檢查會員帳號是否可用資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }

    /**
     * forget member password
     */
    public void memberforgetpwd(final String email, final String idNo, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        if(DEBUGMODE){
            url = MEMBER_FORGET_TEST_URL;
        }else{
            url = MEMBER_FORGET_URL;
        }

        String bodyjson = "";
        try{
            JSONObject objJson = new JSONObject();

            // The account is identified by email plus idno, not by mberno. request=forgetpwd is
            // added for the server, as with the other actions carried in a request field.
            objJson.put("email", email);
            objJson.put("idno", idNo);
            objJson.put("request", "forgetpwd");

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
            return;
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here refers to resetting the account password.
                    errmsg[0] = "請啟用網路連線來進行會員帳密重設作業";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String error;
                    {
                        error = obj.has("error")?obj.getString("error"):"";
                    }
                    String description = obj.has("description")?obj.getString("description"):"重設會員密碼失敗, 請重試";

                    // This method tests for a non-empty error string instead of has("error"), so
                    // {"error":""} is treated the same as a missing field and reports the
                    // missing-field text.
                    if(!error.isEmpty()) {
                        if(error.equalsIgnoreCase("200")){
                            // The whole response object, as the listener received it, is passed on
                            // rather than the parsed obj or the description. The caller must parse
                            // it to read any fields.
                            callback.onSuccess(response);
                        }else{
                            callback.onFailure( description );
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure( errmsg[0] );
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Invalid JSON in the reply gives the fixed reset-password administrator
                    // message.
                    errmsg[0] = "重設會員密碼資料有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );


    }


    /**
     *   send an OTP to the phone of a new member
     */
    public void sendotpForNewMber(final String mberno, final String tel, final EpayVolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        // Either flag switches this call to the test OTP endpoint.
        if(MBER_OTP_DEBUGMODE || DEBUGMODE){
            url = MEMBER_SENDOTP_TEST_URL;
        }else{
            url = MEMBER_SENDOTP_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            // The body holds mberno and tel, supplied in ascending key order; the number is sent
            // as given.
            map.put("mberno", mberno);
            map.put("tel", tel);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    // The connection prompt here asks the user to check internet access and retry,
                    // shared by the three new-member methods.
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    Log.d(TAG, " NEW MBERNO RESPONSE: " + response.toString());
                    JSONObject obj = new JSONObject(response.toString());

                    if(obj.has("error")){
                        // On "200" the description is required: getString throws when it is
                        // absent, and the catch then reports the exception text.
                        if(obj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess(obj.getString("description"));
                        }else{
                            Log.e(TAG, " xxx ERROR: " + obj.toString());
                            // A non-200 reply may omit the "exception" field. optString then
                            // yields "", so the server's description is shown to the caller.
                            if(obj.optString("exception").equalsIgnoreCase("Exception")){
                                // When the server marks the failure with exception "Exception" in
                                // any letter case, the user sees only a generic message and the
                                // description goes to the log. getString throws here if
                                // description is missing.
                                errmsg[0] = "錯誤: 請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + obj.getString("description"));
                            }else{
                                // Otherwise the description gets the "錯誤:" prefix; for example
                                // {"error":"500","description":"busy"} yields "錯誤:busy". A reply
                                // without description gets the fixed missing-message text.
                                errmsg[0] = obj.has("description")?("錯誤:" + obj.getString("description")) :"錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure(errmsg[0]);
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Unlike the earlier methods, this passes on the exception's own message
                    // instead of a fixed user-facing text.
                    callback.onFailure(e.getMessage());
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );
    }

    /**
     *   validateOTPForNewMber
     */
    public void validotpForNewMber(final String mberno, final String otp, final EpayVolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;        if(MBER_OTP_DEBUGMODE || DEBUGMODE){
            // Chosen by the same flag pair as sendotpForNewMber, so both OTP steps always hit the
            // same server.
            url = MEMBER_VERIFYOTP_TEST_URL;
        }else{
            url = MEMBER_VERIFYOTP_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            map.put("mberno", mberno);
            // The body holds mberno and otp; the code is sent exactly as entered, with no trimming
            // or format check.
            map.put("otp", otp);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    if(obj.has("error")){
                        if(obj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess(obj.getString("description"));
                        }else if(obj.getString("error").equalsIgnoreCase("401")) {
                            // A "401" reply goes to on401Failure with the bare description,
                            // without the "錯誤:" prefix. It is the only place in this class that
                            // calls that callback method.
                            callback.on401Failure(obj.getString("description"));
                        }else{
                            Log.e(TAG, " xxx ERROR: " + obj.toString());
                            // Other codes follow the same exception and description rules as in
                            // sendotpForNewMber, including the prefix and the logged description.
                            if(obj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + obj.getString("description"));
                            }else{
                                errmsg[0] = obj.has("description")?("錯誤:" + obj.getString("description")) :"錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure(errmsg[0]);
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // Parse errors and a missing description on success or 401 all end here with
                    // the raw exception message.
                    callback.onFailure(e.getMessage());
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );
    }

    /**
     * verify mobile for new member
     */
    public void verifyMobile(final String mobile, final VolleyCallback callback) {
        final String errmsg[] = new String[1];
        //connect api
        String url;
        // Only DEBUGMODE applies here; MBER_OTP_DEBUGMODE is not consulted, unlike the two OTP
        // calls.
        if(DEBUGMODE){
            url = MEMBER_VERIFYTEL_TEST_URL;
        }else{
            url = MEMBER_VERIFYTEL_URL;
        }

        String bodyjson = "";
        try{
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>(){

                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

            });;
            // Sends the mobile number alone, with no mberno, so it can run before any account
            // number is known.
            map.put("mobile", mobile);

            JSONObject objJson = new JSONObject(map);

            bodyjson = objJson.toString();
        }catch (Exception e){
            String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
        }

        VolleyJSONService.postRequest(url, bodyjson, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // handle error
                Log.e(TAG, "ERROR RESPONSE: " + message );
                //請參閱 BaseApplication
                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                }
                else{ errmsg[0] = "錯誤:" + message; }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                // handle success
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    if(obj.has("error")){
                        if(obj.getString("error").equalsIgnoreCase("200")) {
                            // On "200" the description is passed to onSuccess and must be present;
                            // otherwise getString throws and the catch reports the exception text.
                            callback.onSuccess(obj.getString("description"));
                        }else{
                            Log.e(TAG, " xxx ERROR: " + obj.toString());
                            if(obj.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤: 請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + obj.getString("description"));
                            }else{
                                // Unlike the two OTP methods, the description goes to onFailure
                                // without the "錯誤:" prefix; for example "taken" reaches onFailure
                                // as "taken".
                                errmsg[0] = obj.has("description")?obj.getString("description") :"錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else{
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure(errmsg[0]);
                    }

                } catch (JSONException e) {
                    String err = e.getMessage()==null?"error":e.getMessage();   Log.e(TAG, err );
                    // As in the OTP methods, the raw exception message is handed on, and the
                    // shared tag is passed to cancelPendingRequests afterwards.
                    callback.onFailure(e.getMessage());
                }

                BaseApplication.getInstance().cancelPendingRequests( TAG_STRING_REQ );
            }
        } );
    }

}
