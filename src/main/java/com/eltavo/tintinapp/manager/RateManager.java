/*
 * Submits a user rating as a form-encoded POST and reports the outcome through a
 * RateVolleyCallback. sumbitRateIt builds the parameter string, including a device identifier
 * obtained through the Context held since construction, and hands it to RateVolleyJSONService. The
 * response counts as success only when its "error" field is "200", and then the callback receives
 * a fixed confirmation text rather than the server body. Every other case ends in onFailure with a
 * message.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.RateVolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.service.RateVolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class RateManager {

    // TAG
    private static final String TAG = RateManager.class.getSimpleName();

    // ******** TAGs ****************
    private final String TAG_STRING_REQ = "string_req_json";

    // ************** Web URL *******************

    private static final String RATE_SUMBIT_URL = "https://www.store.example/Web110/EvaluationNewAction.do";

    private static final String RATE_SUMBIT_TEST_URL = "https://www.store.example/Web110/EvaluationNewAction.do";

    /**
     * Held only to build a DeviceUuidFactory for the unicode parameter.
     */
    private final Context context;

    private static final boolean DEBUGMODE = false;

    public RateManager(final Context context)
    {
        this.context = context;
    }


    public void sumbitRateIt(final String proposer, final String grpNo,
                                    final String stakeholder,
                                    final String occurDate,
                                    final int score,
                                    final String reason,
                                    final RateVolleyCallback callback){



        String serviceUrl = DEBUGMODE?RATE_SUMBIT_TEST_URL:RATE_SUMBIT_URL;

        final String[] errmsg = new String[1];

        // Stays empty unless the whole concatenation below completes.
        String params = "";

        // String.valueOf turns a null stakeholder or reason into the text null before encoding, so
        // null input is sent as that word rather than failing.
        try {
            // Values are concatenated as passed, except the typed stakeholder and reason, which are URL-encoded. The device UUID loses its dashes:
            // 550e8400-e29b-41d4-a716-446655440000 becomes the 32-character
            // 550e8400e29b41d4a716446655440000.
            params = "proposer=" + proposer +
                    "&grpno=" + grpNo +
                    "&occurdate=" + occurDate +
                    "&stakeholder=" + URLEncoder.encode(String.valueOf(stakeholder), "UTF-8") +
                    "&score=" + score + "&reason=" + URLEncoder.encode(String.valueOf(reason), "UTF-8") +
                    "&unicode=" + new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-", "");
        } catch (Exception e) {
            // Any exception while building, such as from the UUID lookup or the encoding, is only
            // logged; the request below is still sent, with params left as an empty string.
            Log.e(TAG, e.getMessage() == null? "error" : e.getMessage() );
        }


        RateVolleyJSONService.postRequest(false, serviceUrl, params,
                new VolleyResponseListener() {
                    @Override
                    public void onError(String errMessage) {
                        Log.e(TAG, "ERROR RESPONSE: " + errMessage);
                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                        // NoConnectionError in the error text selects a fixed retry message; other
                        // errors are forwarded with a prefix.
                        if (errMessage.contains("NoConnectionError")) {
                            errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
                        }
                        else{
                            errmsg[0] = "錯誤:" + errMessage;
                        }
                        callback.onFailure(errmsg[0]);
                    }

                    @Override
                    public void onResponse(Object response) {


                        try {

                            Log.d(TAG, " MY RESPONSE: " + response.toString() );

                            JSONObject jobjx = new JSONObject(response.toString());
                            String description =  "" ;

                            if (jobjx.has("error")){

                                // Code 200, compared ignoring case, calls onSuccess with a fixed
                                // confirmation string; the raw response is not passed on.
                                if(jobjx.getString("error").equalsIgnoreCase("200")){
                                    callback.onSuccess("評價成功");

                                }
                                else if(jobjx.getString("error").equalsIgnoreCase("403")){
                                    // 403 and any other code both build the prefix plus the
                                    // description when one is present, so
                                    // {"error":"403","description":"dup"} gives
                                    // onFailure("錯誤:dup"). They differ only in the fallback text
                                    // and in that other codes also log the whole response.
                                    if(!jobjx.has("description")){
                                         errmsg[0]  = "錯誤:請聯絡系統管理員";
                                    }
                                    else{
                                        description = jobjx.getString("description");
                                        errmsg[0]  = "錯誤:" + description;

                                    }
                                    callback.onFailure(errmsg[0]);
                                }
                                else{
                                    Log.e(TAG, " xxx ERROR: " + jobjx.toString());
                                    if(!jobjx.has("description")){
                                        errmsg[0]  = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
                                    }
                                    else{
                                        description = jobjx.getString("description");
                                        errmsg[0]  = "錯誤:" + description;
                                    }
                                    callback.onFailure(errmsg[0]);
                                }
                            }
                            else {
                                // A response with no error key at all is treated as a failure with
                                // a fixed message.
                                errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
                                callback.onFailure(errmsg[0]);
                            }

                        }
                        catch (JSONException e1) {
                            Log.e(TAG, e1.getMessage() == null?  "error" : e1.getMessage());
                            // Here the raw parser message is passed to onFailure, and getMessage
                            // may be null.
                            callback.onFailure( e1.getMessage() );
                        }

                        BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);  //不管成功失敗, flush pending request
                    }



                });

    }



}
