/*
 * Sends small JSON requests about a member's bonus card to a remote server and turns each JSON
 * reply into a call on the caller's callback. Every public method follows the same path. It picks
 * one URL from a pair using DEBUGMODE, builds a JSON body from its arguments, and posts it through
 * VolleyJSONService.postRequest with an anonymous listener. The listener reads the reply's "error"
 * code and routes it to onSuccess, onFailure or on404Failure, then cancels pending requests under
 * a tag. The methods share no mutable state, only constant URLs and tag strings, so they can be
 * called in any order and any number of times.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.RedPointVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.Ecappredcard;
import com.eltavo.tintinapp.service.VolleyJSONService;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCardManager {
    private static final String TAG = "RedCardManager";
    /**
     * Chooses which constant of each URL pair a method posts to. As false, every method uses the
     * constant without _TEST in its name. Because it is static final, changing it takes a rebuild.
     */
    private static final boolean DEBUGMODE = false;
    //findPoint
    private static final String MEMEBER_GETPOINT_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/findMberPoint";
    /**
     * Each endpoint comes as a pair that differs only in the servlet path segment. Every method
     * pairs its own two constants, so adding an endpoint means adding both.
     */
    private static final String MEMEBER_GETPOINT_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/findMberPoint";
    //isRedCardBinded
    private static final String REDCARD_ISREDCARDBIND_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/isRedCardBinded"; //紅利卡是否已被綁定
    private static final String REDCARD_ISREDCARDBIND_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/isRedCardBinded";
    //doUpdateRedCardMber
    private static final String REDCARD_DOUPDATE_MBER_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/doUpdateRedCardMber";//會員更改卡號
    private static final String REDCARD_DOUPDATE_MBER_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/doUpdateRedCardMber";
    //findRedCardPoint
    private static final String REDCARD_POINT_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/findRedCardPoint";  //紅利卡目前點數查詢
    private static final String REDCARD_POINT_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/findRedCardPoint";
    //unbindRedCard
    private static final String REDCARD_UNBIND_CARDNO_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/unbindRedCard"; //解除紅利卡綁定
    private static final String REDCARD_UNBIND_CARDNO_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/unbindRedCard";
    //bindRedCard
    private static final String REDCARD_BIND_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/bindRedCard";
    private static final String REDCARD_BIND_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/bindRedCard";
    //checkBindRedCard
    private static final String REDCARD_CHECK_REDCARD_TEST_URL = "https://api.shop.example/TinTinAppServlet_Test/redcard/json/checkBindRedCard"; //檢查會員的UUID是否已被綁定
    private static final String REDCARD_CHECK_REDCARD_URL = "https://api.shop.example/TinTinAppServlet/redcard/json/checkBindRedCard";

    // Tag used to cancel the request
    private final String TAG_STRING_REQ = "string_req_json";
    /**
     * These are the request tags. TAG_STRING_RED_REQ is passed to postRequest only by
     * findPoint_Main, and TAG_STRING_RED_EXIST_REQ only by checkRedCardBind and getBindRedCard.
     * TAG_STRING_REQ is never passed to postRequest here and is used only as a
     * cancelPendingRequests argument. A method's posting tag and cancelling tag must stay the same
     * string for the cancel to reach its request.
     */
    private final String TAG_STRING_RED_REQ = "string_req_red_json";
    private final String TAG_STRING_RED_EXIST_REQ = "string_req_red_exist_json";

    /**
     * Posts {"mberno": mberno, "cardno": redCardMberno} to the member-update endpoint. Codes 200
     * and 201 both reach onSuccess with the server's "description" string. Any other code reaches
     * onFailure with that description unprefixed. A reply with no "error" key fails with a fixed
     * message.
     */
    public void doUpdateRedCardMberno(VolleyCallback callback, String mberno, String redCardMberno) {
        String urlStr = REDCARD_DOUPDATE_MBER_URL;
        // The URL was already set to the non-test constant above. This branch only matters if
        // DEBUGMODE is turned on, and the same pattern repeats in every method.
        if (!DEBUGMODE) {
            urlStr = REDCARD_DOUPDATE_MBER_URL;
        } else {
            urlStr = REDCARD_DOUPDATE_MBER_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("mberno", mberno);
            jsonQueryObj.put("cardno", redCardMberno);

            String cardjstr = jsonQueryObj.toString();

            // A one-slot array lets the anonymous listener write a message into a captured
            // variable. Java forbids assigning a captured local directly, so a plain String could
            // not be set inside onError.
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    // Cancels under the tag before reporting. The callback therefore runs with no
                    // request left queued under TAG_STRING_REQ.
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                    // This is a substring test on the error text. Only texts containing
                    // NoConnectionError get the fixed connectivity message, and every other text
                    // is shown with the error prefix followed by the raw text.
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        // The reply is re-parsed from its string form. A body that is not a JSON
                        // object throws JSONException, which the catch below turns into onFailure.
                        JSONObject result = new JSONObject(response.toString());
                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {//成功
                                String responseMessage = result.getString("description");
                                callback.onSuccess(responseMessage);
                            }else if (code.equalsIgnoreCase("201")) {
                                String responseMessage = result.getString("description");
                                callback.onSuccess(responseMessage);
                            }else {
                                String message = result.getString("description");
                                callback.onFailure(message);
                            }
                        }else{
                            callback.onFailure("錯誤: " + "缺少error code ");
                        }
                    }catch (JSONException e){
                        // exMessage is used only for the log. The callback receives the prefix
                        // plus e.getMessage(), which reads "null" after the prefix when the
                        // exception has no message.
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure("錯誤:" + e.getMessage());
                    }
                    // Runs after every reply path, including the failure ones, because neither
                    // branch nor the catch returns early. The callback has therefore already been
                    // called when the cancel happens.
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                }
            });
        }catch (Exception e){
            // Failures while building the body or calling postRequest are only logged. The
            // callback is never invoked, so a caller waiting on it hears nothing.
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Posts the JSON form of appredcard to the bind endpoint. On success, the callback gets a new
     * JSONObject holding card_no and vip_name copied from the reply's "info" object, plus a fixed
     * success message. A missing "info" fails with a fixed message.
     */
    public void updateRedCardBind(final VolleyCallback callback, Ecappredcard appredcard) {
        String urlStr = REDCARD_BIND_URL;
        if (!DEBUGMODE) {
            urlStr = REDCARD_BIND_URL;
        } else {
            urlStr = REDCARD_BIND_TEST_URL;
        }
        try {
            // If toJson or toString throws, control goes to the outer catch, and nothing reaches
            // the callback.
            String cardjstr = appredcard.toJson().toString();
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());
                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {
                                if (result.has("info")) {
                                    JSONObject jsonObject = result.getJSONObject("info");
                                    JSONObject result2 = new JSONObject();
                                    // Only these two fields are copied out of "info", so other
                                    // keys the server adds are dropped. If either key is missing,
                                    // getString throws, and the catch reports onFailure even
                                    // though the code was 200.
                                    result2.put("card_no", jsonObject.getString("card_no"));
                                    result2.put("vip_name", jsonObject.getString("vip_name"));
                                    result2.put("message", "會員綁定紅利卡成功");
                                    callback.onSuccess(result2);
                                }else{
                                    callback.onFailure("錯誤:缺少回傳值");
                                }
                            }else {
                                Log.e(TAG, "ERROR: " + result);
                                // "exception" is optional; a missing "description" makes getString
                                // throw and the user sees the JSONException text instead. An
                                // "exception" equal to "Exception",
                                // in any case, keeps the server description in the log and shows
                                // only the generic message.
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤:" + result.getString("description");
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            // A reply without an "error" key is treated the same as code 200. It
                            // still needs "info" with both card fields to succeed.
                            if (result.has("info")) {
                                JSONObject jsonObject = result.getJSONObject("info");
                                JSONObject result2 = new JSONObject();
                                result2.put("card_no", jsonObject.getString("card_no"));
                                result2.put("vip_name", jsonObject.getString("vip_name"));
                                result2.put("message", "會員綁定紅利卡成功");
                                callback.onSuccess(result2);
                            }else{
                                callback.onFailure("錯誤:缺少回傳值");
                            }
                        }
                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure("錯誤:" + e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Posts {"cardno": redCardNo} and reports the reply's "force_bind" flag to onSuccess as a
     * Boolean. It uses the RED_EXIST tag for both posting and cancelling.
     */
    public void checkRedCardBind(final VolleyCallback callback, String redCardNo) {
        String urlStr = REDCARD_ISREDCARDBIND_URL;
        if (!DEBUGMODE) {
            urlStr = REDCARD_ISREDCARDBIND_URL;
        } else {
            urlStr = REDCARD_ISREDCARDBIND_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("cardno", redCardNo);
            String cardjstr = jsonQueryObj.toString();
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, TAG_STRING_RED_EXIST_REQ, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_EXIST_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());

                        // Unlike the other methods, there is no has("error") check here. A reply
                        // without the key throws JSONException and ends in onFailure.
                        String code = result.getString("error");
                        // 404 takes the same path as 200. For example,
                        // {"error":"404","force_bind":true} reaches onSuccess(true), so a 404 here
                        // is not a failure by itself.
                        if (code.equalsIgnoreCase("200") || code.equalsIgnoreCase("404")) {
                            if (result.has("force_bind")) {
                                // org.json's getBoolean accepts a JSON boolean or the strings
                                // "true"/"false" in any case. Any other value throws and is
                                // reported through the catch.
                                Boolean forceBind = result.getBoolean("force_bind");
                                callback.onSuccess(forceBind);
                            }else{
                                // Code 200 or 404 without "force_bind" fails with the server's
                                // description. If the description is also missing, the failure
                                // carries the JSONException text instead.
                                callback.onFailure("錯誤:" + result.getString("description"));
                            }
                        }else {
                            errmsg[0] = "錯誤:" + result.getString("description");
                            callback.onFailure(errmsg[0]);
                        }
                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure("錯誤:" + e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_EXIST_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Posts card number and member number to the point-lookup endpoint. On code 200 it passes the
     * integer "vip_bonus" to onSuccess. Code 404 goes to on404Failure, and everything else goes to
     * onFailure. It posts and cancels under TAG_STRING_RED_REQ, so cancelling it does not touch
     * requests sent by findPoint.
     */
    public void findPoint_Main(String memberno, String redCardNo, RedPointVolleyCallback callback) {
        String urlStr = MEMEBER_GETPOINT_URL;
        if (!DEBUGMODE) {
            urlStr = MEMEBER_GETPOINT_URL;
        } else {
            urlStr = MEMEBER_GETPOINT_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("cardno", redCardNo);
            jsonQueryObj.put("mberno", memberno);

            String cardjstr = jsonQueryObj.toString();


            final String[] errmsg = new String[1];
            // Passing the tag here is what links this request to the cancelPendingRequests calls
            // below. Without it, the later cancel with the same tag would not match this request.
            VolleyJSONService.postRequest(urlStr, cardjstr, TAG_STRING_RED_REQ, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());

                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {
                                Log.d(TAG, "result: " + response);
                                // Android's getInt takes a JSON number, or a string that parses as
                                // one, truncated to int. A missing or non-numeric value throws and
                                // lands in the catch.
                                int myPoint = result.getInt("vip_bonus");
                                callback.onSuccess(myPoint);
                            }else if (code.equalsIgnoreCase("404")){
                                Log.e(TAG, "ERROR: " + result);
                                // When the reply's "exception" field equals "Exception" in any
                                // case, the user sees only a generic message and the description
                                // goes to the log. optString returns "" for a missing field, so an
                                // absent "exception" shows the description instead.
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤: 請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤: " + result.getString("description");
                                }
                                // 404 gets its own callback method, so the caller can tell it
                                // apart from other failures. The message is built the same way as
                                // in the general branch below.
                                callback.on404Failure(errmsg[0]);
                            }else{
                                Log.e(TAG, "ERROR: " + result);
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤: 請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤: " + result.getString("description");
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            // A reply without an "error" key always fails here. The message comes
                            // from "exception" and "description" exactly as in the coded branches.
                            if (result.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤: 請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + result.getString("description"));
                            }else{
                                errmsg[0] = "錯誤: " + result.getString("description");
                            }
                            callback.onFailure(errmsg[0]);
                        }

                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        // The raw exception message is passed on without the error prefix. It can
                        // be null when the JSONException carries no message.
                        callback.onFailure(e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Same request body, codes and callbacks as findPoint_Main. The difference is that postRequest
     * gets no tag and the cancels name TAG_STRING_REQ.
     */
    public void findPoint(String memberno, String redCardNo, RedPointVolleyCallback callback) {
        String urlStr = MEMEBER_GETPOINT_URL;
        if (!DEBUGMODE) {
            urlStr = MEMEBER_GETPOINT_URL;
        } else {
            urlStr = MEMEBER_GETPOINT_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("cardno", redCardNo);
            jsonQueryObj.put("mberno", memberno);

            String cardjstr = jsonQueryObj.toString();


            final String[] errmsg = new String[1];
            // This is the three-argument postRequest, without a tag. Which tag, if any, the
            // request is queued under is decided inside VolleyJSONService.
            VolleyJSONService.postRequest(urlStr, cardjstr, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());

                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {
                                Log.d(TAG, "result: " + response);
                                int myPoint = result.getInt("vip_bonus");
                                callback.onSuccess(myPoint);
                            }else if (code.equalsIgnoreCase("404")){
                                Log.e(TAG, "ERROR: " + result);
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤: 請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤: " + result.getString("description");
                                }
                                callback.on404Failure(errmsg[0]);
                            }else{
                                Log.e(TAG, "ERROR: " + result);
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤: 請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤: " + result.getString("description");
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            if (result.optString("exception").equalsIgnoreCase("Exception")){
                                errmsg[0] = "錯誤: 請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + result.getString("description"));
                            }else{
                                errmsg[0] = "錯誤: " + result.getString("description");
                            }
                            callback.onFailure(errmsg[0]);
                        }

                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure(e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Posts {"cardno": redCardNo} to the card-point endpoint and passes an int[3] to onSuccess.
     * This method's listener never calls cancelPendingRequests, on either the error path or the
     * response path.
     */
    public void findRedCardPoint(VolleyCallback callback, String redCardNo) {
        String urlStr = REDCARD_POINT_URL;
        if (!DEBUGMODE) {
            urlStr = REDCARD_POINT_URL;
        } else {
            urlStr = REDCARD_POINT_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("cardno", redCardNo);

            String cardjstr = jsonQueryObj.toString();
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());
                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {
                                Log.d(TAG, "result: " + response);
                                int cur_point = result.getInt("point");
                                // The array order is [old_point, cur_point, point]. For example,
                                // {"error":"200","point":120,"old_point":100,"cur_point":20} gives
                                // [100, 20, 120]. Note that the local named cur_point actually
                                // holds "point" and goes last. Any of the three keys missing
                                // throws and ends in onFailure.
                                int[] points = new int[3];
                                points[0] = result.getInt("old_point");
                                points[1] = result.getInt("cur_point");
                                points[2] = cur_point;
                                callback.onSuccess(points);
                            }else{
                                Log.e(TAG, "ERROR: " + result);
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤: 請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤: " + result.getString("description");
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            // A reply without an "error" key is read as a success with the same
                            // three fields. This differs from findPoint, where a missing key
                            // always fails.
                            int cur_point = result.getInt("point");
                            int[] points = new int[3];
                            points[0] = result.getInt("old_point");
                            points[1] = result.getInt("cur_point");
                            points[2] = cur_point;
                            callback.onSuccess(points);
                        }
                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        // The raw exception message is passed on without the prefix, and it may be
                        // null.
                        callback.onFailure(e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }


    /**
     * Sends the given value under the key "uuid", not "cardno", to the unbind endpoint. On success
     * the callback gets a fixed confirmation string, not server data.
     */
    public void unBindRedCard(VolleyCallback callback, String redCardNo) {
        String urlStr = REDCARD_UNBIND_CARDNO_URL;
        if (!DEBUGMODE) {
            urlStr = REDCARD_UNBIND_CARDNO_URL;
        } else {
            urlStr = REDCARD_UNBIND_CARDNO_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            // The parameter is named redCardNo, but the server receives it as "uuid". Callers must
            // pass whatever value the unbind endpoint expects under that key.
            jsonQueryObj.put("uuid", redCardNo);

            String cardjstr = jsonQueryObj.toString();
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());
                        if (result.has("error")){
                            String code = result.getString("error");
                            if (code.equalsIgnoreCase("200")) {
                                callback.onSuccess("解除綁定紅利卡成功");
                            }else{
                                Log.e(TAG, "ERROR: " + result);
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤:" + result.getString("description");
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            // A reply with no "error" key counts as a successful unbind. Only an
                            // explicit code other than 200 fails.
                            callback.onSuccess("解除綁定紅利卡成功");
                        }
                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure(e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }

    /**
     * Posts {"uuid": uuid, "mberno": memberno} and reports the card bound to that uuid. It uses
     * the RED_EXIST tag for both posting and cancelling, the same tag checkRedCardBind uses. A
     * cancel from either method therefore also removes any queued request of the other.
     */
    public void getBindRedCard(final VolleyCallback callback, String uuid, String memberno) {
        String urlStr = REDCARD_CHECK_REDCARD_URL;
        if (!DEBUGMODE) {
            urlStr = REDCARD_CHECK_REDCARD_URL;
        } else {
            urlStr = REDCARD_CHECK_REDCARD_TEST_URL;
        }
        try {
            JSONObject jsonQueryObj = new JSONObject();
            jsonQueryObj.put("uuid", uuid);
            jsonQueryObj.put("mberno", memberno);

            String cardjstr = jsonQueryObj.toString();
            final String[] errmsg = new String[1];
            VolleyJSONService.postRequest(urlStr, cardjstr, TAG_STRING_RED_EXIST_REQ, new VolleyResponseListener() {
                @Override
                public void onError(String ex) {
                    Log.e(TAG, "ERROR RESPONSE: " + ex);
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_EXIST_REQ);
                    if (ex.contains("NoConnectionError")){
                        errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                    }else{
                        errmsg[0] = "錯誤:" + ex;
                    }
                    callback.onFailure(errmsg[0]);
                }

                @Override
                public void onResponse(Object response) {
                    String exMsg = "error";
                    try {
                        JSONObject result = new JSONObject(response.toString());

                        if (result.has("error")){
                            String code = result.getString("error");
                            // Logs every code at debug level, including the success code 202, even
                            // though the label says ERROR.
                            Log.d(TAG, "ERROR CODE: " + code);
                            // Success here is code 202, not 200. The card fields are read from the
                            // top level of the reply, not from an "info" object, and only card_no
                            // and vip_name are passed on.
                            if (code.equalsIgnoreCase("202")) {
                                JSONObject infoObj = new JSONObject();
                                infoObj.put("card_no", result.getString("card_no"));
                                infoObj.put("vip_name", result.getString("vip_name"));
                                callback.onSuccess(infoObj);
                            } else if (code.equalsIgnoreCase("404")){
                                // Unlike the other branches, the server's description goes to
                                // on404Failure as it is, with no prefix. A missing description
                                // throws and turns into onFailure.
                                callback.on404Failure(result.getString("description"));
                            }else{
                                if (result.optString("exception").equalsIgnoreCase("Exception")){
                                    errmsg[0] = "錯誤:請聯絡系統管理員";
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }else{
                                    errmsg[0] = "錯誤:" + result.getString("description");
                                    Log.e(TAG, "ERROR: " + result.getString("description"));
                                }
                                callback.onFailure(errmsg[0]);
                            }
                        }else{
                            // With no "error" key, the reply itself is the card record. The
                            // callback gets four fields rather than the two the 202 branch
                            // provides.
                            JSONObject infoObj = new JSONObject();
                            infoObj.put("card_no", result.getString("card_no"));
                            infoObj.put("vip_name", result.getString("vip_name"));
                            // The two event fields are optional and default to the empty string.
                            // Consumers can always read all four keys without checking for them.
                            infoObj.put("redcard_event_title", result.has("redcard_event_title")?result.getString("redcard_event_title"):"");
                            infoObj.put("redcard_event_body", result.has("redcard_event_body")?result.getString("redcard_event_body"):"");
                            callback.onSuccess(infoObj);
                        }

                    }catch (JSONException e){
                        String exMessage= e.getMessage()!=null?e.getMessage():exMsg;
                        Log.e(TAG, exMessage);
                        callback.onFailure(e.getMessage());
                    }
                    BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_RED_EXIST_REQ);
                }
            });
        }catch (Exception e){
            String exMessage= e.getMessage()!=null?e.getMessage():"error";
            Log.e(TAG, exMessage);
        }
    }
}
