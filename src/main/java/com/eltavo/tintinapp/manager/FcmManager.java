/*
 * Wraps Firebase Cloud Messaging topic subscription and three JSON POST calls to a push server,
 * all reached through the single instance from getInstance. The topic methods check the name,
 * forward it to FirebaseMessaging and mirror it in a static list. Each server call builds a
 * key-sorted map and turns it into a JSON string. It posts that string through a Volley-style
 * service, and its listener reads the reply's "error" field as a status code. It then reports the
 * outcome once through the caller's callback. getTodayFcmMsg also turns the reply's "data" array
 * into FcmMsg objects through parseJSONToFcmMsg.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.FcmVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.service.FcmUpdateVolleyJSONService;
import com.eltavo.tintinapp.service.FcmVolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmManager {

    /**
     * Tag passed to cancelPendingRequests once the today-message request has answered or failed.
     */
    private final String TAG_STRING_REQ = "string_req_fcm_json";
    /**
     * Tag passed to cancelPendingRequests once the token update or delete request has answered or
     * failed.
     */
    private final String TAG_STRING_FCMUP_REQ = "string_req_fcmup_json";
    /**
     * Chooses the URL set for every request; with false, each call uses the non-test endpoints.
     */
    private static final boolean DEBUGMODE = false;

    /**
     * Sent as the "platform" value in every token update.
     */
    private static final String DEFAULT_PLATFORM = "android";
    private static final String FCM_UPDATE_TOKEN_URL = "https://www.push-server.example/TinTinAppServlet/fcm/json/updateDevToken";
    private static final String FCM_UPDATE_TOKEN_DEBUG_URL = "https://www.push-server.example/TinTinAppServlet_Test/fcm/json/updateDevToken";
    private static final String FCM_DELETE_TOKEN_URL = "https://www.push-server.example/TinTinAppServlet/fcm/json/deleteDevToken";
    private static final String FCM_DELETE_TOKEN_DEBUG_URL = "https://www.push-server.example/TinTinAppServlet_Test/fcm/json/deleteDevToken";
    private static final String FCM_TODAY_MSG_URL = "https://www.push-server.example/TinTinAppServlet/fcm/json/getTodayEventMsg";
    private static final String FCM_TODAY_MSG_DEBUG_URL = "https://www.push-server.example/TinTinAppServlet_Test/fcm/json/getTodayEventMsg";

    private static final String TAG = FcmManager.class.getSimpleName();

    // Singleton
    private static final FcmManager fcmManager = new FcmManager();

    /**
     * Records topics accepted by subscribeFcmTopic. An ArrayList keeps duplicates, so subscribing
     * the same topic twice stores it twice, and one unsubscribe then removes only one of the
     * entries.
     */
    private static final List<String> reg_topic_lists = new ArrayList<>();

    /**
     * Private, so the eagerly created static instance is the only one.
     */
    private FcmManager() {
    }

    public static FcmManager getInstance() {
        return fcmManager;
    }

    /**
     * Null names and names that fail the pattern are logged as warnings, and the method returns
     * without touching Firebase or the list. matches() needs the whole string to fit, so an empty
     * name and names longer than 900 characters are both refused.
     */
    public void subscribeFcmTopic(String the_topic) {

        final String topic;

        if (the_topic == null) {
            Log.w(TAG, "TOPIC IS NULL, CANNOT SUBSCRIBE");
            return;
        }

        // Topic names must match [a-zA-Z0-9-_.~%]{1,900}
        if (!the_topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            Log.w(TAG, "TOPIC FORMAT ILLEGAL, CANNOT SUBSCRIBE");
            return;
        }

        topic = the_topic;

        Log.d(TAG, "SUBSCRIBE TOPIC: " + topic);
        // subscribeToTopic returns a task that is not awaited here, so the topic is added to the
        // list even if the subscription later fails.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        reg_topic_lists.add(topic);
    }

    /**
     * Does the same null and pattern checks as subscribeFcmTopic, then asks Firebase to drop the
     * topic and removes one matching entry from the list. A topic that is not in the list leaves
     * the list unchanged.
     */
    public void unSubscribeFcmTopic(String the_topic) {

        final String topic;

        if (the_topic == null) {
            Log.w(TAG, "TOPIC IS NULL, CANNOT UNSUBSCRIBE");
            return;
        }

        // Topic names must match [a-zA-Z0-9-_.~%]{1,900}
        if (!the_topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            Log.w(TAG, "TOPIC FORMAT ILLEGAL, CANNOT UNSUBSCRIBE");
            return;
        }

        topic = the_topic;

        Log.d(TAG, "UNSUBSCRIBE TOPIC: " + topic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        reg_topic_lists.remove(topic);
    }

    /**
     * Posts the device id, member number, old and new token, topic and platform to the update
     * endpoint. The result reaches the caller only through callback, as exactly one onSuccess or
     * onFailure.
     */
    public void updateFcmDevToken(final Context context, final String mberno, final String oldToken, final String token, String topic, final VolleyCallback callback) {

        final String url = DEBUGMODE ? FCM_UPDATE_TOKEN_DEBUG_URL : FCM_UPDATE_TOKEN_URL;

        String jsonString = "";
        // A one-slot array, so the anonymous listener, which can only capture effectively final
        // locals, can still assign the message text.
        final String[] errmsg = {""};
        JSONObject jsonObject = new JSONObject();

        try {
            // Compares keys in natural String order, so the map iterates them as mberno,
            // old_token, platform, token, topic, uuid.
            Map<String, String> sortedMapAsc = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
            // Dashes are removed from the UUID text, so the usual 36-character form becomes 32 hex
            // characters.
            String uuid = uuidFactory.getDeviceUuid().toString().replace("-", "");

            sortedMapAsc.put("uuid", uuid);
            sortedMapAsc.put("mberno", mberno);
            sortedMapAsc.put("old_token", oldToken);
            sortedMapAsc.put("token", token);
            sortedMapAsc.put("topic", topic);
            sortedMapAsc.put("platform", DEFAULT_PLATFORM);

            jsonObject = new JSONObject(sortedMapAsc);
            Log.d(TAG, "jsonobject.toString(): " + jsonObject);
            Log.d(TAG, " MY TOKEN: " + token);
            Log.d(TAG, " MY uuid: " + uuid);

            // If anything above throws, the catch only logs it and jsonString stays "". The
            // request below is still posted with that empty body.
            jsonString = jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
        }

        FcmUpdateVolleyJSONService.postRequest(url, jsonString, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);

                // Clears anything still queued under the update tag before the failure is
                // reported.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_FCMUP_REQ);

                // An error text containing NoConnectionError becomes a prompt to enable the
                // network. Any other text is passed on behind an error prefix.
                if (message.contains("NoConnectionError")) {
                    errmsg[0] = "請啟用網路連線取得推播資訊";
                } else {
                    errmsg[0] = "錯誤:" + message;
                }

                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                JSONObject jobj;

                try {
                    Log.d(TAG, " xxxxx UPDATE TOKEN RESPONSE: " + response.toString());
                    jobj = new JSONObject(response.toString());

                    // The server puts its status in "error" and its explanation in "description";
                    // each falls back to "unknown" when absent.
                    String error_code = (jobj.has("error")) ? jobj.getString("error") : "unknown";

                    String error_reason = (jobj.has("description")) ? jobj.getString("description") : "unknown";

                    if (jobj.has("error")) {
                        // Only the string "200" counts as success. For example,
                        // {"error":"200","description":"ok"} yields onSuccess with the success
                        // text plus "ok", while {"error":"500","description":"busy"} yields
                        // onFailure naming "500" and "busy".
                        if (error_code.equalsIgnoreCase("200")) {

                            errmsg[0] = "更新token成功: " + error_reason;
                            callback.onSuccess(errmsg[0]);

                        } else {
                            errmsg[0] = "錯誤: " + error_code + ", 原因: " + error_reason;
                            callback.onFailure(errmsg[0]);
                        }

                    } else {
                        // A reply without an "error" key is reported as a failure, whatever other
                        // fields it carries.
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure(errmsg[0]);
                    }

                } catch (JSONException e) {
                    // A reply that cannot be read as a JSON object ends up here and is reported
                    // with a fixed contact-the-administrator message.
                    Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
                    errmsg[0] = "推播資訊取得有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                // Cancel the request now that we have the response
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_FCMUP_REQ);
            }
        });
    }

    /**
     * Sends only the stripped device UUID to the delete endpoint. The reply handling matches
     * updateFcmDevToken, including its success text and the update tag used for cancelling.
     */
    public void deleteFcmDevToken(final Context context, final VolleyCallback callback) {
        final String url = DEBUGMODE ? FCM_DELETE_TOKEN_DEBUG_URL : FCM_DELETE_TOKEN_URL;
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
        final String[] errmsg = {""};

        String uuid = uuidFactory.getDeviceUuid().toString();
        // Uses the same dash removal as the update call, so the same device UUID gives the same
        // value in both requests.
        uuid = uuid.replace("-", "");

        String jsonString = "";
        JSONObject jsonObject = new JSONObject();

        try {
            Map<String, String> sortedMapAsc = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            sortedMapAsc.put("uuid", uuid);

            jsonObject = new JSONObject(sortedMapAsc);

            jsonString = jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
        }


        // Posted through the same service class as the token update.
        FcmUpdateVolleyJSONService.postRequest(url, jsonString, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);

                // Cancel pending request.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_FCMUP_REQ);

                if (message.contains("NoConnectionError")) {
                    errmsg[0] = "請啟用網路連線取得推播資訊";
                } else {
                    errmsg[0] = "錯誤:" + message;
                }

                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                JSONObject jobj;

                try {
                    jobj = new JSONObject(response.toString());

                    String error_code = (jobj.has("error")) ? jobj.getString("error") : "unknown";

                    String error_reason = (jobj.has("description")) ? jobj.getString("description") : "unknown";

                    if (jobj.has("error")) {
                        if (error_code.equalsIgnoreCase("200")) {

                            errmsg[0] = "更新token成功: " + error_reason;
                            callback.onSuccess(errmsg[0]);

                        } else {
                            errmsg[0] = "錯誤: " + error_code + ", 原因: " + error_reason;
                            callback.onFailure(errmsg[0]);
                        }

                    } else {
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure(errmsg[0]);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
                    errmsg[0] = "推播資訊取得有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                // Cancel the request now that we have the response
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_FCMUP_REQ);
            }
        });
    }


    /**
     * Asks for the "event" topic's messages for one member. On a "200" reply the callback receives
     * the parsed list, which may be empty. Any other outcome gives a failure text built as in the
     * token calls.
     */
    public void getTodayFcmMsg(String mberno, final FcmVolleyCallback callback) {

        final String url = DEBUGMODE ? FCM_TODAY_MSG_DEBUG_URL : FCM_TODAY_MSG_URL;
        final String[] errmsg = {""};

        String jsonString = "";
        JSONObject jsonObject = new JSONObject();

        try {
            Map<String, String> sortedMapAsc = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // The topic is always "event", whatever the caller wants; the map orders the keys as
            // mberno, topic.
            sortedMapAsc.put("topic", "event");
            sortedMapAsc.put("mberno", mberno);

            jsonObject = new JSONObject(sortedMapAsc);

            jsonString = jsonObject.toString();

        } catch (Exception e) {
            Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
        }

        // Uses FcmVolleyJSONService, and its cleanup cancels under TAG_STRING_REQ rather than the
        // update tag.
        FcmVolleyJSONService.postRequest(url, jsonString, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);

                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

                if (message.contains("NoConnectionError")) {
                    errmsg[0] = "請啟用網路連線取得推播資訊";
                } else {
                    errmsg[0] = "錯誤:" + message;
                }

                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                JSONObject jobj;

                try {
                    jobj = new JSONObject(response.toString());

                    String error_code = (jobj.has("error")) ? jobj.getString("error") : "unknown";
                    String error_reason = (jobj.has("description")) ? jobj.getString("description") : "unknown";

                    if (jobj.has("error")) {
                        if (error_code.equalsIgnoreCase("200")) {

                            // Problems inside the data array never reach the catch below.
                            // parseJSONToFcmMsg catches them itself and returns the messages it
                            // built before the problem.
                            List<FcmMsg> fcmMsgList = parseJSONToFcmMsg(jobj);
                            callback.onSuccess(fcmMsgList);

                        } else {
                            errmsg[0] = "錯誤: " + error_code + ", 原因: " + error_reason;

                            callback.onFailure(errmsg[0]);
                        }

                    } else {
                        errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                        callback.onFailure("錯誤: 回傳資料缺少error code欄位");
                    }

                } catch (JSONException e) {
                    Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
                    errmsg[0] = "推播資訊取得有誤, 請聯絡系統管理員";
                    callback.onFailure(errmsg[0]);
                }

                // Cancel the request now that we have the response
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * Builds FcmMsg objects in array order and never throws or returns null. A missing "data" key,
     * a missing required field or an unparseable date ends the whole loop at the catch, so only
     * the messages before the bad entry are kept. For example, with three entries where the second
     * lacks "title", one message is returned.
     */
    private List<FcmMsg> parseJSONToFcmMsg(JSONObject jobj) {
        List<FcmMsg> fl = new ArrayList<FcmMsg>();

        JSONArray jsonArray;
        String dateString_from_db = "";

        Log.d(TAG, " oooo xxxx JSON: " + jobj.toString());

        try {
            jsonArray = jobj.getJSONArray("data");

            // An empty array is only logged, and the empty list is returned.
            if (jsonArray == null || jsonArray.length() == 0) {
                Log.e(TAG, "XXX NULL XXX");
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is read as text and parsed again, giving a separate JSONObject
                    // for each message.
                    JSONObject dataJobj = new JSONObject(jsonArray.getString(i));
                    FcmMsg fcmMsg = new FcmMsg();

                    // Date fields must follow yyyy-MM-dd HH:mm:ss. Text that cannot be parsed
                    // throws ParseException, which ends the loop.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

                    // id, topic, title, body and msgid are required; getInt and getString throw
                    // JSONException when a key is absent.
                    fcmMsg.setId(dataJobj.getInt("id"));
                    fcmMsg.setTopic(dataJobj.getString("topic"));
                    fcmMsg.setTitle(dataJobj.getString("title"));
                    fcmMsg.setBody(dataJobj.getString("body"));
                    fcmMsg.setMsgid(dataJobj.getString("msgid"));

                    // recvDateTime is optional: when the key is absent the date is null instead of
                    // an error.
                    dateString_from_db = (dataJobj.has("recvDateTime")) ? dataJobj.getString("recvDateTime") : null;
                    fcmMsg.setRecvDateTime((dateString_from_db == null) ? null : sdf.parse(dataJobj.getString("recvDateTime")));

                    // imgurl and linkurl are required, like the fields above.
                    fcmMsg.setImgurl(dataJobj.getString("imgurl"));
                    fcmMsg.setLinkurl(dataJobj.getString("linkurl"));

                    // A missing isReaded flag counts as unread.
                    if (!dataJobj.has("isReaded")) {
                        fcmMsg.setReaded(false);
                    } else {
                        fcmMsg.setReaded(dataJobj.getBoolean("isReaded"));
                    }

                    // notifyDateTime is optional in the same way as recvDateTime, while htmlbody
                    // is required.
                    dateString_from_db = (dataJobj.has("notifyDateTime")) ? dataJobj.getString("notifyDateTime") : null;
                    fcmMsg.setNotifyDateTime((dateString_from_db == null) ? null : sdf.parse(dataJobj.getString("notifyDateTime")));
                    fcmMsg.setHtmlbody(dataJobj.getString("htmlbody"));

                    fl.add(fcmMsg);
                }
            }
        } catch (JSONException | ParseException e) {
            // Logs the error and falls through, returning whatever was added before it.
            Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
        }

        return fl;
    }
}
