/*
 * Posts JSON text to a set of remote endpoints and turns each reply into model lists or a user
 * message for a callback. Each public method builds a request body, hands it with an address to
 * VolleyJSONService.postRequest, and reacts in an anonymous VolleyResponseListener. onError turns
 * transport failures into a message. onResponse reads the reply's "error" key: "200" or no key
 * means success, and any other value builds a failure message from the "exception" and
 * "description" keys. Successful list replies go through one of three private parsers that read
 * the "rows" array. After a reply or error is handled, the listener cancels pending requests under
 * TAG_STRING_REQ through BaseApplication.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.EcmrpVolleyCallback;
import com.eltavo.tintinapp.callback.EcmrprecVolleyCallback;
import com.eltavo.tintinapp.callback.EcmrpshopVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.model.Ecmrprec;
import com.eltavo.tintinapp.model.Ecmrpshop;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state besides constants; each call makes its own error holder and listener, so
 * one instance can issue several requests. They all share the one cancellation tag, so handling
 * one reply cancels whatever is still pending under it.
 */
public class EcmrpManager {


    private static final boolean DEBUGMODE = false;
    /**
     * Log tag used by every log line in this class, including the parsers.
     */
    private static final String TAG = "EcmrpManager";

    private static final String ECMRP_TODAY_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/ecmrp/json/todayitems";
    /**
     * Address posted to by getTodayEcmrpList with an empty body.
     */
    private static final String ECMRP_TODAY_URL = "https://www.app-server.example/TinTinAppServlet/ecmrp/json/todayitems";

    private static final String ECMRPSHOP_QUERY_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/ecmrp/json/getallecmrpshops";
    /**
     * Address posted to by getTodayEcmrpshopList with an rpid body.
     */
    private static final String ECMRPSHOP_QUERY_URL = "https://www.app-server.example/TinTinAppServlet/ecmrp/json/getallecmrpshops";

    private static final String ECMRP_QUERY_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/ecmrp/json/allitems";
    /**
     * Address posted to by getAllEcmrpList with an empty body.
     */
    private static final String ECMRP_QUERY_URL = "https://www.app-server.example/TinTinAppServlet/ecmrp/json/allitems";

    private static final String ECMRPREC_INSERT_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/ecmrprec/json/insertEcmrprec";
    /**
     * Address posted to by sendEcmrpReq with the six-field record body.
     */
    private static final String ECMRPREC_INSERT_URL = "https://www.app-server.example/TinTinAppServlet/ecmrprec/json/insertEcmrprec";

    private static final String ECMRPREC_FIND_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/ecmrprec/json/findEcmrprec";
    /**
     * Address posted to by findEcmrprec with a type and value body.
     */
    private static final String ECMRPREC_FIND_URL = "https://www.app-server.example/TinTinAppServlet/ecmrprec/json/findEcmrprec";


    /**
     * Tag of the pending requests cancelled after each response.
     */
    private final String TAG_STRING_REQ = "string_req_json";


    /**
     * Fetches the current item list and reports a parsed List of Ecmrp or a message through the
     * callback. Exactly one of onSuccess or onFailure runs per reply, unless the callback itself
     * throws something other than JSONException.
     */
    public void getTodayEcmrpList(final EcmrpVolleyCallback callback) {
        String url = ECMRP_TODAY_URL;

        // No parameters are sent, so the body is an empty string rather than a JSON object.
        String input = "";
        // A one-element array lets the anonymous listener assign the message, since a captured
        // local must be effectively final.
        final String[] errmsg = new String[1];


        // The listener's onError receives the failure as text, while onResponse receives an object
        // whose toString must be JSON object text, or the constructor below throws.
        VolleyJSONService.postRequest(url, input, new VolleyResponseListener() {
            @Override
            public void onError(String response) {
                Log.e(TAG, "ERROR RESPONSE: " + response);
                // cancel the request
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

                // A substring match on the error text picks the message: text containing
                // NoConnectionError tells the user to check that the network can reach the
                // internet and retry; anything else becomes "錯誤:" (error) followed by the raw
                // text.
                if (response.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + response;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                String res = response.toString();

                try {
                    JSONObject jsonobj = new JSONObject(res);

                    // Three outcomes: {"error":"200","rows":[...]} parses rows;
                    // {"error":"500","exception":"Exception","description":"x"} reports
                    // "錯誤:請聯絡系統管理員" (contact the administrator) and only logs x;
                    // {"error":"500","exception":"Other","description":"bad"} reports "錯誤:bad".
                    // The compare ignores case, so only the text 200 counts as success.
                    if (jsonobj.has("error")) {
                        if (jsonobj.getString("error").equalsIgnoreCase("200")) {
                            List<Ecmrp> ecmrplist = parseJSONToEcmrp(jsonobj);
                            // A null list means a row failed to parse; throwing JSONException
                            // routes it into the catch, so onFailure receives this text as the
                            // message.
                            if (ecmrplist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                            callback.onSuccess(ecmrplist);
                        } else {
                            Log.e(TAG, "ERROR: " + jsonobj);
                            // A non-200 reply must carry an exception key, or getString throws and
                            // the catch passes the JSON exception text to onFailure.
                            if (jsonobj.getString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jsonobj.optString("description"));
                            } else {
                                // With a non-"Exception" exception value but no description, the
                                // user gets a fixed note that the reply carried no error message.
                                if (!jsonobj.has("description")) {
                                    errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                } else {
                                    String emsg = jsonobj.getString("description");
                                    errmsg[0] = "錯誤:" + emsg;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        // A reply with no error key at all is treated as success and parsed the
                        // same way as a 200 reply.
                        List<Ecmrp> ecmrplist = parseJSONToEcmrp(jsonobj);
                        if (ecmrplist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                        callback.onSuccess(ecmrplist);
                    }

                } catch (JSONException e) {
                    // getMessage may be null, so a placeholder keeps the log call from receiving
                    // null; onFailure below still gets the raw, possibly null, message.
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    callback.onFailure(e.getMessage());
                }

                // Runs after success or failure handling, unlike onError, which cancels before
                // building its message.
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

            }
        });
    }

    /**
     * Fetches the shop entries for one item id, reporting a List of Ecmrpshop or a message; reply
     * handling matches getTodayEcmrpList.
     */
    public void getTodayEcmrpshopList(int rpid, final EcmrpshopVolleyCallback callback) {
        String url = ECMRPSHOP_QUERY_URL;
        String input = "";
        JSONObject jsonpost = null;

        try {
            jsonpost = new JSONObject();
            // If building the body throws, the method returns before posting, and the callback is
            // never called on that path.
            jsonpost.put("rpid", rpid);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return;
        }

        // Body example: rpid 7 becomes {"rpid":7}.
        input = jsonpost.toString();
        final String[] errmsg = new String[1];

        VolleyJSONService.postRequest(url, input, new VolleyResponseListener() {
            @Override
            public void onError(String response) {
                Log.e(TAG, "ERROR RESPONSE: " + response);
                // cancel the request
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

                if (response.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + response;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                String res = response.toString();

                try {
                    JSONObject jsonobj = new JSONObject(res);

                    // Same three-way check on the error key as the item list methods, but rows go
                    // through the shop parser.
                    if (jsonobj.has("error")) {
                        if (jsonobj.getString("error").equalsIgnoreCase("200")) {
                            List<Ecmrpshop> itemlist = parseJSONToEcmrpshop(jsonobj);
                            if (itemlist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                            callback.onSuccess(itemlist);
                        } else {
                            Log.e(TAG, "ERROR: " + jsonobj);
                            // getString throws when a non-200 reply has no exception key, so the
                            // catch reports the JSON error text instead.
                            if (jsonobj.getString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jsonobj.optString("description"));
                            } else {
                                if (!jsonobj.has("description")) {
                                    errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                } else {
                                    String emsg = jsonobj.getString("description");
                                    errmsg[0] = "錯誤:" + emsg;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        List<Ecmrpshop> itemlist = parseJSONToEcmrpshop(jsonobj);
                        if (itemlist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                        callback.onSuccess(itemlist);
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
     * Posts one record built from the card number, phone number, shop, count, item id and closed
     * flag, and reports a fixed success text or a message. No rows are read on success.
     */
    public void sendEcmrpReq(String cardno, String telno, String shop, int num, int rpid, int closed, final VolleyCallback callback) {
        String url = ECMRPREC_INSERT_URL;
        String input = "";
        JSONObject jsonpost = null;

        try {
            jsonpost = new JSONObject();

            // Keys go out under these exact names, for example
            // {"cardno":"A1","telno":"0900","shop":"S1","num":2,"rpid":7,"closed":0}; a null
            // string value removes its key instead of sending JSON null.
            jsonpost.put("cardno", cardno);
            jsonpost.put("telno", telno);
            jsonpost.put("shop", shop);
            jsonpost.put("num", num);
            jsonpost.put("rpid", rpid);
            jsonpost.put("closed", closed);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            e.getStackTrace();
            return;
        }

        input = jsonpost.toString();
        final String[] errmsg = new String[1];

        VolleyJSONService.postRequest(url, input, new VolleyResponseListener() {
            @Override
            public void onError(String response) {
                Log.e(TAG, "ERROR RESPONSE: " + response);
                // cancel the request
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
                Log.e(TAG, " xxx ERROR: " + "");
                if (response.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + response;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                String res = response.toString();

                try {
                    JSONObject jsonobj = new JSONObject(res);

                    if (jsonobj.has("error")) {
                        // The success text is fixed in the client, "兌換成功" (redemption succeeded),
                        // and ignores any other content of the reply.
                        if (jsonobj.getString("error").equalsIgnoreCase("200")) {
                            callback.onSuccess("兌換成功");
                        } else {
                            Log.e(TAG, "ERROR: " + jsonobj);
                            // A failure reply without description leaves an empty text here; the
                            // messages set below replace it.
                            errmsg[0] = "錯誤:" + jsonobj.optString("description");
                            if (jsonobj.getString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                // Strips any "ERROR: " text from the description before logging so
                                // the log line does not repeat that prefix.
                                Log.e(TAG, "ERROR: " + jsonobj.optString("description").replace("ERROR: ", ""));
                            } else {
                                if (!jsonobj.has("description")) {
                                    errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                } else {
                                    String emsg = jsonobj.getString("description");
                                    errmsg[0] = "錯誤:" + emsg;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        // A reply without an error key also counts as success and reports the same
                        // fixed text.
                        callback.onSuccess("兌換成功");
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
     * Fetches the full item list, not just the current one; parsing and failure handling are
     * identical to getTodayEcmrpList.
     */
    public void getAllEcmrpList(final EcmrpVolleyCallback callback) {
        String url = ECMRP_QUERY_URL;
        String input = "";

        final String[] errmsg = new String[1];


        // The empty body is posted the same way, so only the address separates this call from the
        // current-list call.
        VolleyJSONService.postRequest(url, input, new VolleyResponseListener() {
            @Override
            public void onError(String response) {
                Log.e(TAG, "ERROR RESPONSE: " + response);
                // cancel the request
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

                if (response.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + response;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                String res = response.toString();

                try {
                    JSONObject jsonobj = new JSONObject(res);

                    // On a non-200 reply the user message is built from exception and description
                    // exactly as in getTodayEcmrpList.
                    if (jsonobj.has("error")) {
                        if (jsonobj.getString("error").equalsIgnoreCase("200")) {
                            List<Ecmrp> ecmrplist = parseJSONToEcmrp(jsonobj);
                            if (ecmrplist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                            callback.onSuccess(ecmrplist);
                        } else {
                            Log.e(TAG, "ERROR: " + jsonobj);
                            if (jsonobj.getString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jsonobj.optString("description"));
                            } else {
                                if (!jsonobj.has("description")) {
                                    errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                } else {
                                    String emsg = jsonobj.getString("description");
                                    errmsg[0] = "錯誤:" + emsg;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        List<Ecmrp> ecmrplist = parseJSONToEcmrp(jsonobj);
                        if (ecmrplist == null) throw new JSONException("錯誤:請聯絡系統管理員");
                        callback.onSuccess(ecmrplist);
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
     * Looks up records by a field chosen with type and a value to match, reporting a List of
     * Ecmrprec or a message. The allowed type values are set by the server.
     */
    public void findEcmrprec(String type, String value, final EcmrprecVolleyCallback callback) {
        String url = ECMRPREC_FIND_URL;
        String input = "";
        JSONObject jsonpost = null;
        // Declared before the body is built, unlike the other methods, but used only inside the
        // listener.
        final String[] errmsg = new String[1];

        try {
            jsonpost = new JSONObject();
            // Body example: type "telno" and value "0900" become {"type":"telno","value":"0900"}.
            jsonpost.put("type", type);
            jsonpost.put("value", value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            e.getStackTrace();
            return;
        }

        input = jsonpost.toString();

        VolleyJSONService.postRequest(url, input, new VolleyResponseListener() {
            // A listener field reassigned to each parse result before it is passed on; its initial
            // empty list is never handed to the callback.
            List<Ecmrprec> ecmrprecList = new ArrayList<Ecmrprec>();

            @Override
            public void onError(String response) {
                Log.e(TAG, "ERROR RESPONSE: " + response);
                // cancel the request
                BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

                if (response.contains("NoConnectionError")) {
                    errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                } else {
                    errmsg[0] = "錯誤:" + response;
                }
                callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
                String res = response.toString();

                try {
                    JSONObject jsonobj = new JSONObject(res);

                    if (jsonobj.has("error")) {
                        if (jsonobj.getString("error").equalsIgnoreCase("200")) {
                            // A null result from the parser is caught by the check below, so
                            // onSuccess only ever receives a list, possibly empty.
                            ecmrprecList = parseJSONToEcmrprec(jsonobj);
                            if (ecmrprecList == null) throw new JSONException("錯誤:請聯絡系統管理員");
                            callback.onSuccess(ecmrprecList);
                        } else {
                            Log.e(TAG, "ERROR: " + jsonobj);
                            if (jsonobj.getString("exception").equalsIgnoreCase("Exception")) {
                                errmsg[0] = "錯誤:請聯絡系統管理員";
                                Log.e(TAG, "ERROR: " + jsonobj.optString("description"));
                            } else {
                                if (!jsonobj.has("description")) {
                                    errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                } else {
                                    String emsg = jsonobj.getString("description");
                                    errmsg[0] = "錯誤:" + emsg;
                                }
                            }
                            callback.onFailure(errmsg[0]);
                        }
                    } else {
                        // Replies without an error key are parsed the same way, so an empty reply
                        // object yields an empty list through onSuccess.
                        ecmrprecList = parseJSONToEcmrprec(jsonobj);
                        if (ecmrprecList == null) throw new JSONException("錯誤:請聯絡系統管理員");
                        callback.onSuccess(ecmrprecList);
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
     * Builds items from the rows array of a reply. A reply without rows yields an empty list; a bad
     * row yields null.
     */
    private List<Ecmrp> parseJSONToEcmrp(JSONObject jsonobj) {
        // The list is returned as is when rows are absent, so callers get an empty list, not null,
        // for a reply with nothing to show.
        List<Ecmrp> list = new ArrayList<Ecmrp>();
        JSONArray ja;
        JSONObject jo;

        Ecmrp ecmrp = null;
        SimpleDateFormat sdf;

        try {

            // optJSONArray gives null both when rows is missing and when it is not an array, so
            // both cases end in the empty-list return.
            ja = jsonobj.optJSONArray("rows");

            // An empty or missing rows array returns here with an empty list.
            if (ja == null || ja.length()==0) {
                Log.e(TAG, "XXX NULL XXX");
                return list;
            }

            // A missing or mistyped field in any row throws, and the catch below returns null so
            // the caller reports a failure.
            for (int i = 0; i < ja.length(); i++) {
                // Each element is read as text and parsed again, so it works whether the element
                // is a nested object or a string holding JSON object text.
                jo = new JSONObject(ja.getString(i));

                ecmrp = new Ecmrp();
                // A new formatter is made for each row with a date-only pattern; parse reads from
                // the start of the text, so trailing time text after the date does not cause a
                // failure.
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);


                // rpid, num, regnum, pnt and maxlimit use getInt, so a missing key or a value that
                // is not numeric throws and the whole parse returns null.
                ecmrp.setRpid(jo.getInt("rpid"));
                ecmrp.setName(jo.getString("name"));

                // rundate and deadline must be present and start with a date in year-month-day
                // form, or the parse returns null.
                ecmrp.setRundate(jo.getString("rundate") == null ? null : sdf.parse(jo.getString("rundate")));
                ecmrp.setDeadline(jo.getString("deadline") == null ? null : sdf.parse(jo.getString("deadline")));
                ecmrp.setNum(jo.getInt("num"));
                ecmrp.setRegnum(jo.getInt("regnum"));
                ecmrp.setPnt(jo.getInt("pnt"));
                ecmrp.setMaxlimit(jo.getInt("maxlimit"));
                // simg, bimg and note must exist as keys, but a JSON null value becomes an empty
                // string instead of failing the row.
                ecmrp.setSimg(jo.get("simg") == JSONObject.NULL ? "" : jo.getString("simg"));
                ecmrp.setBimg(jo.get("bimg") == JSONObject.NULL ? "" : jo.getString("bimg"));
                ecmrp.setNote(jo.get("note") == JSONObject.NULL ? "" : jo.getString("note"));


                list.add(ecmrp);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        } catch (ParseException ep) {
            Log.e(TAG, ep.getMessage() != null ? ep.getMessage() : "error");
            return null;
        }

        return list;
    }

    /**
     * Builds shop entries from rows. Any row missing a field ends the loop and yields
     * null.
     */
    private List<Ecmrpshop> parseJSONToEcmrpshop(JSONObject jsonobj) {
        // No date fields here, so only JSONException can end the loop.
        List<Ecmrpshop> list = new ArrayList<Ecmrpshop>();
        JSONArray ja;
        JSONObject jo;

        Ecmrpshop ecmrpshop = null;

        try {

            // As in the item parser, a missing or non-array rows value gives an empty list.
            ja = jsonobj.optJSONArray("rows");

            if (ja == null || ja.length()==0) {
                Log.e(TAG, "XXX NULL XXX");
                return list;
            }

            for (int i = 0; i < ja.length(); i++) {
                // Each row element is re-parsed from its text form before fields are read.
                jo = new JSONObject(ja.getString(i));

                ecmrpshop = new Ecmrpshop();

                // rpid, num and regnum must be numeric, and name, sid and status must be present;
                // any missing key throws and the parse returns null.
                ecmrpshop.setRpid(jo.getInt("rpid"));
                ecmrpshop.setName(jo.getString("name"));
                ecmrpshop.setSid(jo.getString("sid"));
                ecmrpshop.setStatus(jo.getString("status"));
                ecmrpshop.setNum(jo.getInt("num"));
                ecmrpshop.setRegnum(jo.getInt("regnum"));

                // Rows are added in array order, so the list keeps the server's order.
                list.add(ecmrpshop);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        }

        return list;
    }

    /**
     * Builds records from rows. A JSON or date error stops the loop and returns
     * null.
     */
    private List<Ecmrprec> parseJSONToEcmrprec(JSONObject jsonobj) {
        // Same contract as the other parsers: empty list for no rows, null for any bad row, a full
        // list otherwise.
        List<Ecmrprec> list = new ArrayList<Ecmrprec>();
        JSONArray ja;
        JSONObject jo;

        Ecmrprec ecmrprec = null;
        SimpleDateFormat sdf;

        try {

            // A missing or non-array rows value returns the empty list below.
            ja = jsonobj.optJSONArray("rows");

            if (ja == null || ja.length()==0) {
                Log.e(TAG, "XXX NULL XXX");
                return list;
            }

            for (int i = 0; i < ja.length(); i++) {
                jo = new JSONObject(ja.getString(i));

                ecmrprec = new Ecmrprec();
                // This pattern needs the time part. A value holding only the date throws
                // ParseException, which makes the parse return null.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);


                // chgid, rpid, num and closed must be numeric; cardno, telno and sid must be
                // present. Any miss throws and the method returns null.
                ecmrprec.setChgid(jo.getInt("chgid"));
                ecmrprec.setRpid(jo.getInt("rpid"));
                ecmrprec.setCardno(jo.getString("cardno"));
                ecmrprec.setTelno(jo.getString("telno"));
                ecmrprec.setSid(jo.getString("sid"));
                ecmrprec.setNum(jo.getInt("num"));
                ecmrprec.setClosed(jo.getInt("closed"));
                // agent and remark accept JSON null as an empty string but still throw when the
                // key is absent.
                ecmrprec.setAgent(jo.get("agent") == JSONObject.NULL ? "" : jo.getString("agent"));
                ecmrprec.setRemark(jo.get("remark") == JSONObject.NULL ? "" : jo.getString("remark"));
                // regdt and updated must both match the date-time pattern, or the parse
                // returns null.
                ecmrprec.setRegdt(jo.getString("regdt") == null ? null : sdf.parse(jo.getString("regdt")));
                // updated is parsed with the same per-row formatter as regdt.
                ecmrprec.setUpdated(jo.getString("updated") == null ? null : sdf.parse(jo.getString("updated")));


                // A record is added only after all its fields have been read, so a failing row is
                // never partly added.
                list.add(ecmrprec);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        } catch (ParseException ep) {
            Log.e(TAG, ep.getMessage() != null ? ep.getMessage() : "error");
            return null;
        }

        return list;
    }

}
