/*
 * Queries sale items from two fixed JSON endpoints, one for a filtered list and one for a single
 * item's details, and parses such JSON into SalesItem and SalesItemInfo objects. Each request
 * method builds a JSON body, posts it and routes the outcome to a VolleyCallback. The list request
 * succeeds only on an error code of "200", while the detail request succeeds only when the
 * response has no error key. The JSONget methods are independent synchronous parsers that return
 * null when a required field is missing or unreadable.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.SalesItem;
import com.eltavo.tintinapp.model.SalesItemInfo;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesManager {

    // TAG
    private static final String TAG = SalesManager.class.getSimpleName();

    // ******** TAGs ****************
    private final String TAG_STRING_REQ = "string_req_json";

    // ************** Web URL *******************

    private static final String SALES_URL = "https://www.store.example/TinTinAppServlet/necitem/json/getitems";
    private static final String SALES_ITEM_INFO_URL = "https://www.store.example/TinTinAppServlet/necitem/json/items_info";

    private static final String SALES_TEST_URL = "https://www.store.example/TinTinAppServlet_Test/necitem/json/getitems";
    private static final String SALES_ITEM_INFO_TEST_URL = "https://www.store.example/TinTinAppServlet_Test/necitem/json/items_info";


    /**
     * Constant switch between the live and test URL pairs; false selects the live ones.
     */
    private static final boolean DEBUGMODE = false;


    public SalesManager()
    {

    }

    /**
     * Builds a body such as {"catalog_id":"3","flag":"N","name":"%tea%"} from catid, the flag and
     * the vendor text, then posts it. A null vendor throws at isEmpty; the outer catch only logs
     * it, so no request is sent and the callback is never called.
     */
    public void getTodaySalesUrlByWeb(final String catid,
                                      String vendor,
                                      final String prodflag,
                                      final VolleyCallback callback){

        final String[] errmsg = new String[1];

        String params = "";

        try {
            JSONObject jobj = new JSONObject();
            jobj.put("catalog_id", catid);

            // wildcard match on the name
            if(!vendor.isEmpty()) {
                // For example, vendor "tea" becomes "%tea%"; an empty vendor stays empty and is
                // still sent as the name field.
                vendor = "%" + vendor + "%";
            }

            // A null or empty prodflag leaves out the flag key entirely instead of sending an
            // empty value.
            if( !(prodflag == null || prodflag.isEmpty())) {
                jobj.put("flag", prodflag);
            }

            jobj.put("name", vendor);
            params = jobj.toString();

            String serviceUrl = DEBUGMODE?SALES_TEST_URL:SALES_URL;

            VolleyJSONService.postRequest( serviceUrl , params,
                    new VolleyResponseListener() {
                        @Override
                        public void onError(String errMessage) {
                            Log.e(TAG, "ERROR RESPONSE: " + errMessage);
                            BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                            // NoConnectionError in the error text selects a fixed connectivity
                            // message; other errors are prefixed and forwarded.
                            if (errMessage.contains("NoConnectionError")) {
                                errmsg[0] = "請啟用網路連線以取得特價品資訊";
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

                                // A missing description falls back to a fixed default before the
                                // code is checked.
                                String description = jobjx.has("description")?jobjx.getString("description"):"取得特價品資訊錯誤";

                                if (jobjx.has("error")){

                                    String errCode = jobjx.getString("error");
                                    // Only 200, compared ignoring case, succeeds and passes the
                                    // raw response on; {"error":"404","description":"none"} gives
                                    // onFailure("none"), and a body without an error key fails
                                    // with a fixed message.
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
                                Log.e(TAG, e1.getMessage() == null?  "error" : e1.getMessage());

                                // Parse failures are reported as a prefix plus the parser message,
                                // which reads null when getMessage returns null.
                                callback.onFailure("錯誤: " + e1.getMessage());
                            }

                            BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                        }
                    });

        } catch (Exception e) {
            // Reached when building the body fails, including for a null vendor; the failure is
            // only logged and the callback is not told.
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
        }
    }


    public SalesItemInfo JSONgetSalesItemInfo(String jsonStr){

        try {

            // Twenty-six fields are copied and each one is required: price1, price2, point and
            // expiremonth must read as ints and mediaequip as a boolean, the rest as strings, so
            // any absent or unreadable one makes the method return null.
            JSONObject jobjx = new JSONObject(jsonStr);

            SalesItemInfo obj = new SalesItemInfo();

            obj.setPrdtcode(jobjx.getString("prdtcode"));
            obj.setPrdtname(jobjx.getString("prdtname"));
            obj.setPrice1(jobjx.getInt("price1"));
            obj.setPrice2(jobjx.getInt("price2"));
            obj.setRecommend(jobjx.getString("recommend"));
            obj.setDescription(jobjx.getString("description"));
            // Server names differ from the setters here: picture1 feeds the small picture,
            // picture2 the big one, and point feeds the limit points.
            obj.setSmallpic(jobjx.getString("picture1"));
            obj.setBigpic(jobjx.getString("picture2"));
            obj.setStatus(jobjx.getString("status"));
            obj.setFreight(jobjx.getString("freight"));
            obj.setMemo(jobjx.getString("memo"));
            obj.setHeed(jobjx.getString("heed"));
            obj.setLimpoint( jobjx.getInt("point"));
            obj.setQuantity(jobjx.getString("quantity"));
            obj.setUps( jobjx.getString("ups"));
            obj.setBarcode(jobjx.getString("barcode"));
            obj.setFlag1(jobjx.getString("flag1"));
            obj.setFlag2(jobjx.getString("flag2"));
            obj.setVichy( jobjx.getString("vichy"));
            obj.setDatetime(jobjx.getString("datetime"));
            obj.setMediaequip( jobjx.getBoolean("mediaequip"));
            obj.setMepicture( jobjx.getString("mepicture"));
            obj.setMfg(jobjx.getString("mfg"));
            obj.setExpiremonth(jobjx.getInt("expiremonth"));
            obj.setAdverword( jobjx.getString("adverword"));
            obj.setAdverno(jobjx.getString("adverno"));

            return obj;

        } catch (JSONException | NullPointerException e) {
            // NullPointerException is caught with JSONException, so both end in a null result.
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
            return null;
        }
    }

    /**
     * Posts {"prdtcode":code,"request":"searchSalesCatalog"}; if building that body fails, the
     * failure is only logged, and neither the request nor the callback happens.
     */
    public void getSalesItemInfoByWeb(final String prdtcode, final VolleyCallback callback){

        final String[] errmsg = new String[1];

        String params = "";

        try {
            JSONObject jobj = new JSONObject();
            jobj.put("prdtcode", prdtcode);
            jobj.put("request", "searchSalesCatalog");
            params = jobj.toString();

            String serviceUrl = DEBUGMODE?SALES_ITEM_INFO_TEST_URL:SALES_ITEM_INFO_URL;

            VolleyJSONService.postRequest(serviceUrl, params,
                    new VolleyResponseListener() {
                        @Override
                        public void onError(String errMessage) {
                            Log.e(TAG, "ERROR RESPONSE: " + errMessage);
                            BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                            if (errMessage.contains("NoConnectionError")) {
                                errmsg[0] = "請啟用網路連線以取得特價品詳細資訊";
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

                                // The default message is used only when an error key arrives
                                // without a description.
                                String description = jobjx.has("description")?jobjx.getString("description"):"取得特價品詳細資訊錯誤";

                                // any "error" field in the response is treated as a failure
                                if (jobjx.has("error")){
                                    callback.onFailure(description);
                                }
                                else{
                                    callback.onSuccess(response);
                                }
                            }
                            catch (JSONException e1) {
                                Log.e(TAG, e1.getMessage() == null?  "error" : e1.getMessage());
                                callback.onFailure("錯誤: " + e1.getMessage());
                            }

                            BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
        }


    }


    public List<SalesItem> JSONgetTodayItems(String jsonStr){

        try {

            JSONObject jobjx = new JSONObject(jsonStr);
            JSONArray jArray = null;
            List<SalesItem> obj = new ArrayList<>();
            JSONObject jobj;
            SalesItem obj2;

            // An absent rows key leaves jArray null, and null is then returned just as for an
            // empty array, so callers get null and never an empty list.
            if( jobjx.has("rows")){
                jArray = jobjx.getJSONArray("rows");
            }

            if(jArray == null || jArray.length() == 0){
                Log.e(TAG, "XXX NULL XXX");
                return null;
            }
            else if( jArray.length() == 0) {
            }
            else if( jArray.length() !=0 ) {
                for(int i = 0; i < jArray.length(); i++)
                {

                    // Each element is re-parsed from its text; id, name, smallicon, bigicon and
                    // prdtcode are required, and order, price1 and price2 must read as ints, or
                    // the whole call returns null.
                    jobj = new JSONObject(jArray.getString(i));
                    // desc and memo become empty strings when absent or JSON null, so
                    // {"desc":null} gives "" rather than the text null.
                    obj2 = new SalesItem(jobj.getString("id"),
                            jobj.getInt("order"),
                            jobj.getString("name"),
                            jobj.getString("smallicon"),
                            jobj.getString("bigicon"),
                            jobj.isNull("desc")?"":jobj.getString("desc"),
                            jobj.isNull("memo")?"":jobj.getString("memo"),
                            jobj.getInt("price1"),
                            jobj.getInt("price2"),
                            jobj.getString("prdtcode"));

                    obj.add(obj2);
                }
            }

            // The list keeps the array order and holds one SalesItem per row.
            return obj;

        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
            return null;
        }
    }


}
