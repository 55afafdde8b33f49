/*
 * Wraps five JSON POST endpoints (shop item list, a member's tickets, single item detail, ticket
 * barcode and order) and turns their replies into model objects. Each request method builds a
 * key-sorted JSON body, uses DEBUGMODE to pick the test or live endpoint, and posts the body
 * through VolleyJSONService. The anonymous listener reduces the transport error or server reply to
 * an onSuccess or onFailure call on the caller's JSONVolleyCallback. A reply counts as success
 * only when its "error" field reads "200", and the whole root object then goes to onSuccess. The
 * three parse methods take a root object of that shape and read its "data" field into shop or
 * member item models, filling absent fields with defaults instead of failing.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.JSONVolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.EcdTicketMyItem;
import com.eltavo.tintinapp.model.EcdTicketShopItem;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcdTicketManager {
    /**
     * Shared by all five request methods and handed to BaseApplication.cancelPendingRequests after
     * an error or a handled reply, so that call covers the same tag whichever method ran.
     */
    private final String TAG_STRING_REQ = "string_req_ecdt_json";
    private final static String TAG = "EcdTicketManager";

    /**
     * Read once per call when each request method picks its url, so flipping it moves all five
     * endpoints between test and live together.
     */
    private final static boolean DEBUGMODE = false;
    /**
     * Endpoints come in test and live pairs and DEBUGMODE picks one of each pair, so a new
     * endpoint needs both constants.
     */
    private final static String ECDT_SHOPITEM_TEST_URL = "https://www.shop-service.example/TinTinAppServlet_Test/ecdticket/json/getEcdtShopItem";
    private final static String ECDT_SHOPITEM_URL = "https://www.shop-service.example/TinTinAppServlet/ecdticket/json/getEcdtShopItem";
    private final static String ECDT_MYITEMINFO_TEST_URL = "https://www.shop-service.example/TinTinAppServlet_Test/ecdticket/json/getMberTicket";
    private final static String ECDT_MYITEMINFO_URL = "https://www.shop-service.example/TinTinAppServlet/ecdticket/json/getMberTicket";

    private final static String ECDT_SHOPITEMINFO_TEST_URL = "https://www.shop-service.example/TinTinAppServlet_Test/ecdticket/json/getEcdtShopItemInfo";
    private final static String ECDT_SHOPITEMINFO_URL = "https://www.shop-service.example/TinTinAppServlet/ecdticket/json/getEcdtShopItemInfo";

    private final static String ECDT_GETTICKET_BARCODE_TEST_URL = "https://www.shop-service.example/TinTinAppServlet_Test/ecdticket/json/getEcdTicketBarcode";
    private final static String ECDT_GETTICKET_BARCODE_URL = "https://www.shop-service.example/TinTinAppServlet/ecdticket/json/getEcdTicketBarcode";

    private final static String ECDT_ADDORDER_TEST_URL = "https://www.shop-service.example/TinTinAppServlet_Test/ecdticket/json/addEcdtOrder";
    private final static String ECDT_ADDORDER_URL = "https://www.shop-service.example/TinTinAppServlet/ecdticket/json/addEcdtOrder";


    /**
     * Nothing to initialise; every setting lives in static constants and each call keeps its own
     * locals and listener.
     */
    public EcdTicketManager() {
    }

    /**
     * Requests the whole shop list with no parameters, so the empty map serialises to "{}". The
     * "data" array of the root given to onSuccess is what parseJSONToShopItem reads.
     */
    public void getShopItemList(final JSONVolleyCallback callback) {
        // A one-element array lets the anonymous listener assign the message; a plain local String
        // would have to be effectively final inside the inner class.
        final String[] errmsg = {null};
        String request;
        try {
            //order jsonobject by key name
            Map<String, String> map = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    // Plain lexicographic String order, the same as TreeMap's natural ordering, so
                    // keys come out ascending by character code.
                    return s.compareTo(t1);
                }
            });
            // The map is empty here, so the sorting has no visible effect on this body.
            request = new JSONObject(map).toString();
        }catch(Exception e) {
            // A failure while building the body leaves request as an empty string, and the post
            // still goes out with that body instead of stopping.
            Log.e(TAG, e.getMessage() != null? e.getMessage(): "error");
            request = "";
        }
        String url = DEBUGMODE? ECDT_SHOPITEM_TEST_URL: ECDT_SHOPITEM_URL;
        // postRequest takes the body as text; the listener below is the only route by which a
        // result reaches callback.
        VolleyJSONService.postRequest(url, request, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                // Here the tag is cancelled before onFailure runs, whereas onResponse cancels only
                // after the callback returns.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                // A plain substring test. A message containing NoConnectionError gets a fixed
                // connectivity text, while any other message, such as a timeout, is shown behind
                // the fixed error prefix.
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "\u8acb\u555f\u7528\u7db2\u8def\u9023\u7dda\u53d6\u5f97\u5bc4\u5eab\u5546\u54c1\u8cc7\u6599";
                }else {
                    errmsg[0] = "\u932f\u8aa4: " + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    Date now = new Date();
                    // The reply arrives as Object and goes through toString and a reparse, so a
                    // String body and a JSONObject reply both become a fresh JSONObject here.
                    JSONObject root = new JSONObject(response.toString());

                    // Without an "error" key the reply is treated as malformed and reported with a
                    // fixed message, whatever else it holds.
                    if(root.has("error")) {
                        // error 欄位為 200 表示成功, 否則再取出 "exception" & "description"
                        String errCode = root.getString("error");
                        // getString coerces numbers to text, so both "error": 200 and "error":
                        // "200" succeed. "201" or "500" take the error branch.
                        if(errCode.equalsIgnoreCase("200")) {   //表示成功
                            // The whole root goes to the caller, not just its data. Interpreting
                            // the payload is left to the parse methods or the callback.
                            callback.onSuccess(root);
                        }else { // ERROR
                            Log.e(TAG, " xxx ERROR: " + root.toString());
                            // "exception" is optional. If "description" is absent in this branch,
                            // getString throws and the catch below reports the JSONException
                            // message; errmsg is then already set but never delivered.
                            if(root.optString("exception").equalsIgnoreCase("Exception")) {
                                // When "exception" equals Exception ignoring case, the user sees a
                                // fixed message and the server's description goes only to the log.
                                errmsg[0] = "\u932f\u8aa4: \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1";
                                Log.e(TAG, "ERROR: " + root.getString("description"));
                            }else {
                                // Any other failure shows the raw reply text. For example,
                                // {"error":"500","exception":"Timeout"} reaches onFailure
                                // verbatim.
                                String errorMsg = response.toString();
                                errmsg[0] = errorMsg;
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else {
                        errmsg[0] = "\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d";
                        // Passes the same fixed text that errmsg holds.
                        callback.onFailure("\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d");
                    }
                } catch (JSONException jsonException) {
                    // A reply that is not a JSON object ends here. If getMessage is null the log
                    // shows "error", but onFailure receives the null as is.
                    Log.e(TAG, jsonException.getMessage() != null? jsonException.getMessage(): "error");
                    callback.onFailure(jsonException.getMessage());
                }
                // cancel all pending requests using the tag
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });

    }




    /**
     * Posts the member number and asks for that member's tickets. The "data" array of a successful
     * root is what parseJSONToMyItemInfo reads.
     */
    public void getMyItemList(String mberNo, final JSONVolleyCallback callback) {
        final String[] errmsg = {null};
        String request;
        try {
            //order jsonobject by key name
            Map<String, String> map = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            // With a single key the body is simply {"mberno":"M001"} for mberNo "M001".
            map.put("mberno", mberNo);
            request = new JSONObject(map).toString();
        }catch(Exception e) {
            // Unlike the other request methods, this one also prints the stack trace before
            // logging.
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null? e.getMessage(): "error");
            request = "";
        }
        String url = DEBUGMODE? ECDT_MYITEMINFO_TEST_URL: ECDT_MYITEMINFO_URL;
        VolleyJSONService.postRequest(url, request, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                // The connectivity text here differs from the shop list's text. Other errors use
                // the same prefix form.
                if(message.contains("NoConnectionError")){
                    errmsg[0] = "\u8acb\u555f\u7528\u7db2\u8def\u9023\u7dda\u53d6\u5f97\u6211\u7684\u5bc4\u5eab\u5546\u54c1\u8cc7\u6599";
                }else {
                    errmsg[0] = "\u932f\u8aa4: " + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    Date now = new Date();
                    JSONObject root = new JSONObject(response.toString());

                    if(root.has("error")) {
                        // error 欄位為 200 表示成功, 否則再取出 "exception" & "description"
                        String errCode = root.getString("error");
                        // Same success test as the shop list: the text form of "error" must equal
                        // 200.
                        if(errCode.equalsIgnoreCase("200")) {   //表示成功
                            callback.onSuccess(root);
                        }else { // ERROR
                            Log.e(TAG, " xxx ERROR: " + root.toString());
                            if(root.optString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "\u932f\u8aa4: \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1";
                                Log.e(TAG, "ERROR: " + root.getString("description"));
                            }else {
                                String errorMsg = response.toString();
                                errmsg[0] = errorMsg;
                            }
                            // One failure call per reply. If the description lookup above throws,
                            // control jumps to the catch and this line is skipped.
                            callback.onFailure(errmsg[0]);
                        }
                    }else {
                        errmsg[0] = "\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d";
                        callback.onFailure("\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d");
                    }
                } catch (JSONException jsonException) {
                    // Like the body-building catch, this prints the stack trace in addition to the
                    // log line.
                    jsonException.printStackTrace();
                    Log.e(TAG, jsonException.getMessage() != null? jsonException.getMessage(): "error");
                    callback.onFailure(jsonException.getMessage());
                }
                // cancel all pending requests using the tag
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }




    /**
     * Asks for the detail of one item by id. The "data" object of a successful root is what
     * parseJSONToShopItemInfo reads.
     */
    public void getShopItemInfo(String itemId, final JSONVolleyCallback callback) {
        final String[] errmsg = {null};
        String request;
        try {
            //order jsonobject by key name
            Map<String, String> map = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            // One key, so the body is {"itemid":"A1"} for itemId "A1".
            map.put("itemid", itemId);
            request = new JSONObject(map).toString();
        }catch(Exception e) {
            Log.e(TAG, e.getMessage() != null? e.getMessage(): "error");
            request = "";
        }

        String url = DEBUGMODE? ECDT_SHOPITEMINFO_TEST_URL: ECDT_SHOPITEMINFO_URL;
        VolleyJSONService.postRequest(url, request, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    // Reuses the shop list's connectivity text.
                    errmsg[0] = "\u8acb\u555f\u7528\u7db2\u8def\u9023\u7dda\u53d6\u5f97\u5bc4\u5eab\u5546\u54c1\u8cc7\u6599";
                }else {
                    errmsg[0] = "\u932f\u8aa4: " + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    // Same toString-and-reparse step as the other listeners, so either reply form
                    // works.
                    JSONObject root = new JSONObject(response.toString());
                    if(root.has("error")) {
                        // error 欄位為 200 表示成功, 否則再取出 "exception" & "description"
                        String errCode = root.getString("error");
                        if(errCode.equalsIgnoreCase("200")) {   //表示成功
                            callback.onSuccess(root);
                        }else { // ERROR
                            Log.e(TAG, " xxx ERROR: " + root.toString());
                            if(root.optString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "\u932f\u8aa4: \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1";
                                Log.e(TAG, "ERROR: " + root.getString("description"));
                            }else {
                                String errorMsg = response.toString();
                                errmsg[0] = errorMsg;
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else {
                        errmsg[0] = "\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d";
                        callback.onFailure("\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d");
                    }
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage() != null? jsonException.getMessage(): "error");
                    callback.onFailure(jsonException.getMessage());
                }
                // cancel all pending requests using the tag
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * Posts both member number and item id to the barcode endpoint. Reply handling matches the
     * other methods and does no parsing here.
     */
    public void getTicketBarcode(String mberNo, String itemId, final JSONVolleyCallback callback) {
        final String[] errmsg = {null};
        String request;
        try {
            //order jsonobject by key name
            Map<String, String> map = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            // The TreeMap orders keys whatever the put order: "itemid" sorts before "mberno", so
            // itemId "A1" and mberNo "M9" iterate as itemid then mberno.
            map.put("itemid", itemId);
            map.put("mberno", mberNo);
            request = new JSONObject(map).toString();
        }catch(Exception e) {
            Log.e(TAG, e.getMessage() != null? e.getMessage(): "error");
            request = "";
        }
        String url = DEBUGMODE? ECDT_GETTICKET_BARCODE_TEST_URL: ECDT_GETTICKET_BARCODE_URL;
        VolleyJSONService.postRequest(url, request, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    // This connectivity text is specific to the barcode request.
                    errmsg[0] = "\u8acb\u555f\u7528\u7db2\u8def\u9023\u7dda\u4ee5\u7522\u751f\u53d6\u8ca8\u689d\u78bc";
                }else {
                    errmsg[0] = "\u932f\u8aa4: " + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject root = new JSONObject(response.toString());
                    if(root.has("error")) {
                        // error 欄位為 200 表示成功, 否則再取出 "exception" & "description"
                        String errCode = root.getString("error");
                        // A successful barcode reply goes out as the raw root. None of the parse
                        // methods here reads it.
                        if(errCode.equalsIgnoreCase("200")) {   //表示成功
                            callback.onSuccess(root);
                        }else { // ERROR
                            Log.e(TAG, " xxx ERROR: " + root.toString());
                            if(root.optString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "\u932f\u8aa4: \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1";
                                Log.e(TAG, "ERROR: " + root.getString("description"));
                            }else {
                                String errorMsg = response.toString();
                                errmsg[0] = errorMsg;
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else {
                        errmsg[0] = "\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d";
                        callback.onFailure("\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d");
                    }
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage() != null? jsonException.getMessage(): "error");
                    callback.onFailure(jsonException.getMessage());
                }
                // cancel all pending requests using the tag
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * Posts member number and item id to the order endpoint, with the same reply handling as the
     * other four methods.
     */
    public void addOrder(String mberNo, String itemId, final JSONVolleyCallback callback) {
        final String[] errmsg = {null};
        String request;
        try {
            //order jsonobject by key name
            Map<String, String> map = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            // Put in the opposite order from getTicketBarcode, yet the sorted map holds the keys
            // in the same sequence, itemid then mberno.
            map.put("mberno", mberNo);
            map.put("itemid", itemId);
            request = new JSONObject(map).toString();
        }catch(Exception e) {
            Log.e(TAG, e.getMessage() != null? e.getMessage(): "error");
            request = "";
        }
        String url = DEBUGMODE? ECDT_ADDORDER_TEST_URL: ECDT_ADDORDER_URL;
        VolleyJSONService.postRequest(url, request, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: " + message);
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                if(message.contains("NoConnectionError")){
                    // This connectivity text is specific to the order request.
                    errmsg[0] = "\u8acb\u555f\u7528\u7db2\u8def\u9023\u7dda\u4ee5\u9032\u884c\u5bc4\u5eab\u689d\u78bc\u53d6\u5f97";
                }else {
                    errmsg[0] = "\u932f\u8aa4: " + message;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject root = new JSONObject(response.toString());
                    if(root.has("error")) {
                        // error 欄位為 200 表示成功, 否則再取出 "exception" & "description"
                        String errCode = root.getString("error");
                        // The caller gets the root only. Reading any order result from it is up to
                        // the callback.
                        if(errCode.equalsIgnoreCase("200")) {   //表示成功
                            callback.onSuccess(root);
                        }else { // ERROR
                            Log.e(TAG, " xxx ERROR: " + root.toString());
                            if(root.optString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "\u932f\u8aa4: \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1";
                                Log.e(TAG, "ERROR: " + root.getString("description"));
                            }else {
                                String errorMsg = response.toString();
                                errmsg[0] = errorMsg;
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    }else {
                        errmsg[0] = "\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d";
                        callback.onFailure("\u932f\u8aa4: \u56de\u50b3\u8cc7\u6599\u7f3a\u5c11error code\u6b04\u4f4d");
                    }
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage() != null? jsonException.getMessage(): "error");
                    callback.onFailure(jsonException.getMessage());
                }
                // cancel all pending requests using the tag
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });
    }

    /**
     * Builds one shop item per "data" element, in array order. It never returns null: a missing or
     * non-array "data" makes getJSONArray throw, and the catch leaves the list empty.
     */
    public List<EcdTicketShopItem> parseJSONToShopItem(JSONObject response) {
        List<EcdTicketShopItem> itemList = new ArrayList<EcdTicketShopItem>();
        try {
            JSONArray items = response.getJSONArray("data");
            // An empty array only logs, and the empty list is returned.
            if(items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    // getString on an object element returns its JSON text, which is parsed again.
                    // An element that is itself a JSON-encoded string is accepted the same way.
                    JSONObject itemJson = new JSONObject(items.getString(i));
                    EcdTicketShopItem shopItem = new EcdTicketShopItem();
                    // A new formatter per element, so no instance is shared. It parses in the
                    // default time zone and needs both date and time parts, so a value with only a
                    // date throws ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                    // Absent string fields become "" and absent numbers become 0, so callers
                    // cannot tell a missing field from a real empty or zero value.
                    shopItem.setItemid(itemJson.has("itemid") ? itemJson.getString("itemid"): "");
                    shopItem.setItemname(itemJson.has("itemname") ? itemJson.getString("itemname"): "");
                    shopItem.setGrpseq( itemJson.has("grpseq") ? itemJson.getInt("grpseq"): 0);
                    shopItem.setSmallicon(itemJson.has("smallicon") ? itemJson.getString("smallicon"): "");
                    shopItem.setBigicon(itemJson.has("bigicon") ? itemJson.getString("bigicon"): "");
                    // getInt accepts numeric text, so "oldprice":"120" yields 120. A non-numeric
                    // value throws JSONException, which ends the whole loop and keeps only the
                    // items already added.
                    shopItem.setOldprice(itemJson.has("oldprice") ? itemJson.getInt("oldprice"): 0);
                    shopItem.setNewprice(itemJson.has("newprice") ? itemJson.getInt("newprice"): 0);
                    shopItem.setBonus(itemJson.has("bonus") ? itemJson.getInt("bonus"): 0);
                    shopItem.setDescription(itemJson.has("description") ? itemJson.getString("description"): "");
                    shopItem.setMemo(itemJson.has("memo") ? itemJson.getString("memo"): "");
                    shopItem.setRecommend(itemJson.has("recommend") ? itemJson.getString("recommend"): "");
                    shopItem.setItemorder(itemJson.has("itemorder") ? itemJson.getInt("itemorder"): 0);

                    shopItem.setCid( itemJson.has("cid") ? itemJson.getInt("cid"): 0);
                    shopItem.setStatus(itemJson.has("status") ? itemJson.getString("status"): "");
                    try {
                        // Each date sits in its own try, so one unparseable date nulls just that
                        // field, and an absent date is null too.
                        shopItem.setCreatedt(itemJson.has("createdt") ? sdf.parse(itemJson.getString("createdt")): null);
                    }catch(ParseException pe) {
                        shopItem.setCreatedt(null);
                    }
                    shopItem.setAmount( itemJson.has("amount")? itemJson.getInt("amount"): 0);
                    shopItem.setStkamt( itemJson.has("stkamt") ? itemJson.getInt("stkamt"): 0);
                    shopItem.setRemainamt(itemJson.has("remainamt") ? itemJson.getInt("remainamt"): 0);
                    try {
                        shopItem.setStartdt(itemJson.has("startdt") ? sdf.parse(itemJson.getString("startdt")): null);
                    }catch(ParseException pe) {
                        shopItem.setStartdt(null);
                    }
                    try {
                        shopItem.setEnddt(itemJson.has("enddt") ? sdf.parse(itemJson.getString("enddt")): null);
                    }catch(ParseException pe) {
                        shopItem.setEnddt(null);
                    }

                    shopItem.setExpday(itemJson.has("expday") ? itemJson.getInt("expday"): 0);
                    try {
                        shopItem.setExpiredt(itemJson.has("expiredt") ? sdf.parse(itemJson.getString("expiredt")): null);
                    }catch(ParseException pe) {
                        shopItem.setExpiredt(null);
                    }
                    // Added only after every field is set, so an element that throws partway is
                    // dropped entirely.
                    itemList.add(shopItem);
                }
            }else {
                Log.e(TAG, "parseJSONToShopItem NO DATA ");
            }
        }catch(JSONException je) {
            // The exception is swallowed. The caller gets whatever was collected, possibly
            // nothing, with only the log to show the failure.
            Log.e(TAG, je.getMessage() != null? je.getMessage(): "error");
        }
        return itemList;
    }


    /**
     * Reads one item from a "data" object using the same field defaults as parseJSONToShopItem. It
     * returns null when "data" is missing or is not an object, because getJSONObject throws before
     * any item is created.
     */
    public EcdTicketShopItem parseJSONToShopItemInfo(JSONObject response) {
        EcdTicketShopItem shopItem = null;
        try {
            JSONObject obj = response.getJSONObject("data");
            if(obj == null) {
                Log.e(TAG, "XXX NULL XXX");
            }
            else {
                // Created before any field is read, so a JSONException partway, say a non-numeric
                // "bonus", returns a partly filled item rather than null. Fields after the failing
                // one are never set here.
                shopItem = new EcdTicketShopItem();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                shopItem.setItemid(obj.has("itemid") ? obj.getString("itemid"): "");
                shopItem.setItemname(obj.has("itemname") ? obj.getString("itemname"): "");
                shopItem.setGrpseq( obj.has("grpseq") ? obj.getInt("grpseq"): 0);
                shopItem.setSmallicon(obj.has("smallicon") ? obj.getString("smallicon"): "");
                shopItem.setBigicon(obj.has("bigicon") ? obj.getString("bigicon"): "");
                shopItem.setOldprice(obj.has("oldprice") ? obj.getInt("oldprice"): 0);
                shopItem.setNewprice(obj.has("newprice") ? obj.getInt("newprice"): 0);
                shopItem.setBonus(obj.has("bonus") ? obj.getInt("bonus"): 0);
                shopItem.setDescription(obj.has("description") ? obj.getString("description"): "");
                shopItem.setMemo(obj.has("memo") ? obj.getString("memo"): "");
                shopItem.setRecommend(obj.has("recommend") ? obj.getString("recommend"): "");
                shopItem.setItemorder(obj.has("itemorder") ? obj.getInt("itemorder"): 0);
                shopItem.setCid( obj.has("cid") ? obj.getInt("cid"): 0);
                shopItem.setStatus(obj.has("status") ? obj.getString("status"): "");
                try {
                    // Same per-date handling as the list parser: absent or unparseable gives null
                    // without disturbing the other fields.
                    shopItem.setCreatedt(obj.has("createdt") ? sdf.parse(obj.getString("createdt")): null);
                }catch(ParseException pe) {
                    shopItem.setCreatedt(null);
                }
                shopItem.setAmount( obj.has("amount")? obj.getInt("amount"): 0);
                shopItem.setStkamt( obj.has("stkamt") ? obj.getInt("stkamt"): 0);
                shopItem.setRemainamt(obj.has("remainamt") ? obj.getInt("remainamt"): 0);
                try {
                    shopItem.setStartdt(obj.has("startdt") ? sdf.parse(obj.getString("startdt")): null);
                }catch(ParseException pe) {
                    shopItem.setStartdt(null);
                }
                try {
                    shopItem.setEnddt(obj.has("enddt") ? sdf.parse(obj.getString("enddt")): null);
                }catch(ParseException pe) {
                    shopItem.setEnddt(null);
                }
                // expday is read as an int, alongside the separately parsed expiredt date.
                shopItem.setExpday(obj.has("expday") ? obj.getInt("expday"): 0);
                try {
                    shopItem.setExpiredt(obj.has("expiredt") ? sdf.parse(obj.getString("expiredt")): null);
                }catch(ParseException pe) {
                    shopItem.setExpiredt(null);
                }
            }
        }catch(JSONException je) {
            // Logged and swallowed. The return value is null or the partly filled item, depending
            // on where the failure struck.
            Log.e(TAG, je.getMessage() != null? je.getMessage(): "error");
        }
        return shopItem;
    }




    /**
     * Turns a member's "data" array into ticket items. This field set differs from the shop
     * item's: it adds prdtcode and availableamt, and takes the expiry date from "expdt".
     */
    public List<EcdTicketMyItem> parseJSONToMyItemInfo(JSONObject response) {
        List<EcdTicketMyItem> itemList = new ArrayList<EcdTicketMyItem>();
        try {
            JSONArray items = response.getJSONArray("data");
            // Equivalent to the shop parser's length test, since a length is never negative. An
            // empty array just logs and yields an empty list.
            if(items != null && items.length() != 0) {
                for (int i = 0; i < items.length(); i++) {
                    // The element is reparsed from its text, as in parseJSONToShopItem, so object
                    // and JSON-string elements both work.
                    JSONObject item = new JSONObject(items.getString(i));
                    EcdTicketMyItem myItem = new EcdTicketMyItem();
                    // Same per-item formatter and pattern as the shop parsers, so date strings
                    // must match that full date-time shape.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

                    myItem.setMberno(item.has("mberno")? item.getString("mberno"): "");
                    myItem.setItemid(item.has("itemid") ? item.getString("itemid"): "");
                    myItem.setItemname(item.has("itemname") ? item.getString("itemname"): "");
                    myItem.setPrdtcode(item.has("prdtcode") ? item.getString("prdtcode"): "");
                    // amount and availableamt both default to 0 when absent. A non-numeric value
                    // throws and stops the loop at this element.
                    myItem.setAmount( item.has("amount") ? item.getInt("amount"): 0);
                    myItem.setAvailableamt( item.has("availableamt") ? item.getInt("availableamt"): 0);
                    myItem.setCid( item.has("cid") ? item.getInt("cid"): 0);
                    myItem.setGrpseq( item.has("grpseq") ? item.getInt("grpseq"): 0);
                    myItem.setSmallicon(item.has("smallicon") ? item.getString("smallicon"): "");
                    myItem.setBigicon(item.has("bigicon") ? item.getString("bigicon"): "");
                    try {
                        myItem.setStartdt(item.has("startdt") ? sdf.parse(item.getString("startdt")) : null);
                    }catch(ParseException pe) {
                        myItem.setStartdt(null);
                    }
                    try {
                        myItem.setEnddt(item.has("enddt") ? sdf.parse(item.getString("enddt")) : null);
                    }catch(ParseException pe) {
                        myItem.setEnddt(null);
                    }
                    myItem.setExpday(item.has("expday") ? item.getInt("expday"): 0);
                    try {
                        // Reads "expdt", not the shop items' "expiredt". Renaming the key on
                        // either side silently yields null here.
                        myItem.setExpdt(item.has("expdt") ? sdf.parse(item.getString("expdt")): null);
                    }catch(ParseException pe) {
                        myItem.setExpdt(null);
                    }
                    // Appended only once fully built, so list order follows the array and failed
                    // elements are absent.
                    itemList.add(myItem);
                }
            }else {
                Log.e(TAG, "parseJSONToMyItemInfo NO DATA");
            }
        }catch(JSONException je) {
            // Prints the stack trace as well as logging. The items parsed before the failure are
            // still returned.
            je.printStackTrace();
            Log.e(TAG,  je.getMessage() != null? je.getMessage(): "error");
        }
        return itemList;
    }

}
