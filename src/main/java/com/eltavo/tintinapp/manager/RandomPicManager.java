/*
 * Fetches the current promotional picture data from a fixed JSON endpoint and parses it into
 * RandomPic and RandomPicUrl objects. getTodayPic posts an empty body and hands the raw response
 * to onSuccess only when it has no "error" key at all. Transport failures, error responses and
 * unparsable text all reach onFailure as a message. JSONgetTodayPic and JSONgetTodayPicUrls are
 * independent synchronous parsers that return null instead of throwing.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.RandomPic;
import com.eltavo.tintinapp.model.RandomPicUrl;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomPicManager {

    // TAG
    private static final String TAG = RandomPicManager.class.getSimpleName();

    // ******** TAGs ****************
    private final String TAG_STRING_REQ = "string_random_json";

    // ************** Web URL *******************
    private static final String RANDOMPIC_URL = "https://www.store.example/TinTinAppServlet/randompic/json/todayPic";
    private static final String RANDOMPIC_TEST_URL = "https://www.store.example/TinTinAppServlet_Test/randompic/json/todayPic";


    private RandomPic randomPic;

    private static final boolean DEBUGMODE = false;

    public RandomPicManager()
    {

    }


    public void getTodayPic(final VolleyCallback callback){

        String serviceUrl = DEBUGMODE?RANDOMPIC_TEST_URL:RANDOMPIC_URL;

        // One-element array so the anonymous listener can assign a message to a captured local.
        final String[] errmsg = new String[1];

        VolleyJSONService.postRequest(serviceUrl, "", TAG_STRING_REQ,
                new VolleyResponseListener() {
                    @Override
                    public void onError(String errMessage) {
                        Log.e(TAG, "ERROR RESPONSE: " + errMessage);
                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                        // Error text containing NoConnectionError maps to a fixed connectivity
                        // message; other errors are prefixed and forwarded.
                        if (errMessage.contains("NoConnectionError")) {
                            errmsg[0] = "請啟用網路連線來取得當期活動內容";
                        }
                        else{
                            errmsg[0] = "錯誤:" + errMessage;
                        }

                        callback.onFailure(errmsg[0]);
                    }

                    @Override
                    public void onResponse(Object response) {

                        try {
                            Log.d(TAG, "RESPONSE: " + response);
                            JSONObject jobjx = new JSONObject(response.toString());
                            String errcode = jobjx.has("error")?jobjx.getString("error"):"unknown";
                            // Used only when an error key arrives without a description, so
                            // onFailure still gets text.
                            String description = jobjx.has("description")?jobjx.getString("description"):"取得當期活動內容失敗, 請重試";
                            // any "error" field in the response is treated as a failure
                            if (jobjx.has("error"))        {
                                     // Because only the key's presence is tested,
                                     // {"error":"200","description":"x"} still fails with "x";
                                     // success needs a body with no error key.
                                     Log.d(TAG, "錯誤: " + errcode + ", 原因: " + description);
                                     callback.onFailure(description);
                            }
                            else{
                                callback.onSuccess(response);
                            }
                        }
                        catch (JSONException e1) {
                            Log.e(TAG, e1.getMessage() == null?  "error" : e1.getMessage());
                            errmsg[0] = "取得當期活動內容資料有誤, 請聯絡系統管理員";
                            // Unparsable response text is reported with a fixed message; the
                            // parser text goes only to the log.
                            callback.onFailure("取得當期活動內容資料有誤, 請聯絡系統管理員");
                        }

                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                    }
                });
    }



    public RandomPic JSONgetTodayPic(String jsonStr){

        try {

            JSONObject jobjx = new JSONObject(jsonStr);

            // All seven fields are required: pid, picfrom and picto must read as ints, the rest as
            // strings, and any absent or unreadable one makes the method return null instead of a
            // partial RandomPic.
            return new RandomPic( jobjx.getInt("pid"),
                                       jobjx.getString("rundate"),
                                       jobjx.getString("deadline"),
                                       jobjx.getString("picurl"),
                                       jobjx.getString("piclurl"),
                                       jobjx.getInt("picfrom"),
                                       jobjx.getInt("picto"));

        } catch (JSONException | NullPointerException e) {
            // NullPointerException is caught alongside JSONException, so both failures end in the
            // same null result.
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
            return null;
        }
    }

    public List<RandomPicUrl> JSONgetTodayPicUrls(String jsonStr){

        try {

            JSONObject jobjx = new JSONObject(jsonStr);
            JSONArray jArray = null;
            List<RandomPicUrl> picUrls = null;
            JSONObject jobj1;
            RandomPicUrl obj1 = null;

            Log.d(TAG, "StR: " + jsonStr );

            try {
                // A missing or non-array urls key returns null from this inner catch before any
                // list is built.
                jArray = jobjx.getJSONArray("urls");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
                return null;
            }

            // Unlike the catalog parser, an empty urls array gives an empty list here, not null.
            picUrls = new ArrayList<>();

            for( int j = 0; j < jArray.length(); j++){
                // Entries are re-parsed from their text in array order; index, picurl, linkurl and
                // picname are all required, so one bad entry makes the whole call return null.
                jobj1 = new JSONObject( jArray.getString(j));
                obj1 = new RandomPicUrl();
                obj1.setIndex(jobj1.getInt("index"));
                obj1.setPicurl(jobj1.getString("picurl"));

                obj1.setLinkurl(jobj1.getString("linkurl"));
                obj1.setPicname(jobj1.getString("picname"));

                picUrls.add(obj1);
            }

            return picUrls;

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() == null?  "error" : e.getMessage());
            return null;
        }
    }



}
