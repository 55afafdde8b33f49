/*
 * Fetches the current sale-item catalog list from a fixed JSON endpoint and turns such JSON into
 * MagItemCatalog objects. getCurrentCatalog posts an empty body under a request tag and reports
 * back through a VolleyCallback. onSuccess gets the raw response only when its "error" field
 * equals "200", and every other outcome goes to onFailure as a user-facing message.
 * JSONgetCatalogs is a separate synchronous parser over a "rows" array that keeps no state between
 * calls.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.MagItemCatalog;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagItemCatalogManager {

    // TAG
    private static final String TAG = MagItemCatalogManager.class.getSimpleName();

    // ******** TAGs ****************
    private final String TAG_STRING_REQ = "string_req_magitem_catalog_json";

    // ************** Web URL *******************

    //Product ************* 特價商品 **************

    private static final String CATALOG_URL = "https://www.store.example/TinTinAppServlet/necitem/json/catalogs";
    private static final String CATALOG_TEST_URL = "https://www.store.example/TinTinAppServlet_Test/necitem/json/catalogs";

    /**
     * Constant switch between the two endpoints above; while false, only CATALOG_URL is used.
     */
    private static final boolean DEBUGMODE = false;


    public MagItemCatalogManager()
    {

    }


    public void getCurrentCatalog(final VolleyCallback callback){

        String serviceUrl = DEBUGMODE?CATALOG_TEST_URL:CATALOG_URL;

        // One-element array so the anonymous listener, which can only capture effectively final
        // locals, can still assign the message.
        final String[] errmsg = new String[1];


        VolleyJSONService.postRequest( serviceUrl, "" , TAG_STRING_REQ,
                new VolleyResponseListener() {
                    @Override
                    public void onError(String errMessage) {
                        Log.e(TAG, "ERROR RESPONSE: " + errMessage);
                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                        // Error text containing NoConnectionError gets a fixed connectivity
                        // message; any other text is passed on behind a prefix.
                        if (errMessage.contains("NoConnectionError")) {
                            errmsg[0] = "請啟用網路連線來取得特價品類別";
                        }
                        else{
                            errmsg[0] = "錯誤:" + errMessage;
                        }

                        callback.onFailure(errmsg[0]);
                    }

                    @Override
                    public void onResponse(Object response) {

                        try {
                            JSONObject jobjx = new JSONObject(response.toString());
                            String errcode = jobjx.has("error")?jobjx.getString("error"):"-1"; //"-1" Unknown error code
                            // A missing description falls back to a fixed default, so onFailure
                            // still gets a message when the server sends none.
                            String description = jobjx.has("description")?jobjx.getString("description"):"取得當期特價品類別內容失敗, 請重試";
                            if (jobjx.has("error")){

                                String errCode = jobjx.getString("error");
                                // Only the code 200, compared ignoring case, counts as success:
                                // {"error":"200"} calls onSuccess with the untouched response,
                                // while {"error":"500","description":"busy"} calls
                                // onFailure("busy").
                                if(errCode.equalsIgnoreCase("200")){

                                    callback.onSuccess(response);
                                }
                                else{
                                    callback.onFailure(description);
                                }
                            }
                            else{
                                callback.onFailure("錯誤: 缺少error code ");
                            }
                        }
                        catch (JSONException e1) {
                            // Response text that is not a JSON object lands here and is reported
                            // with a fixed message; the parser text goes only to the log.
                            Log.e(TAG, e1.getMessage() == null?  "error" : e1.getMessage());
                            errmsg[0] = "取得取得特價品類別內容資料有誤, 請聯絡系統管理員";
                            callback.onFailure(errmsg[0]);
                        }

                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                    }
                });

    }


    public List<MagItemCatalog> JSONgetCatalogs(String jsonStr){
        try {
            JSONObject jobjx = new JSONObject(jsonStr);
            List<MagItemCatalog> catalogs = null;
            JSONArray jArray = null;
            JSONObject jobj;
            MagItemCatalog obj2;

            catalogs = new ArrayList<>();
            // getJSONArray throws when rows is absent or not an array, and the outer catch turns
            // that into a null return.
            jArray = jobjx.getJSONArray("rows");

            // An empty rows array also yields null rather than an empty list, so callers must
            // null-check before iterating.
            if(jArray == null || jArray.length() == 0){
                Log.e(TAG, "XXX NULL ECMCATALOG XXX");
                return null;
            }
            else if( jArray.length() !=0 ) {
                for(int i = 0; i < jArray.length(); i++)
                {
                    // Each element is read as text and re-parsed, so an element that is not a JSON
                    // object throws and the whole call returns null instead of a partial list.
                    jobj = new JSONObject(jArray.getString(i));
                    obj2 = new MagItemCatalog();
                    // Absent fields get defaults: -1 for cid and ord, an empty string for name and
                    // ccode; a cid or ord that is present but not numeric still throws.
                    obj2.setCid( jobj.has("cid")? jobj.getInt("cid"):-1 );
                    obj2.setName(jobj.has("name")? jobj.getString("name"):"");
                    obj2.setOrd(jobj.has("ord")? jobj.getInt("ord"):-1);
                    obj2.setCcode(jobj.has("ccode")? jobj.getString("ccode") : "");

                    catalogs.add(obj2);
                }
            }
            return catalogs;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
            return null;
        }
    }


}
