package com.eltavo.tintinapp.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.listener.VolleyResponseListener;

import java.nio.charset.StandardCharsets;

/**
 * POSTs a push-token JSON body and passes the raw response string, or the error text, to the listener.
 */
public abstract class FcmUpdateVolleyJSONService extends Request implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = FcmUpdateVolleyJSONService.class.getSimpleName();

    public static final String TAG_STRING_REQ = "string_req_fcmup_json";
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    public FcmUpdateVolleyJSONService(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }


    public static void postRequest(String url, String reqBody, VolleyResponseListener listener) {
        Log.d(TAG, "URL: " + url);
        Log.d(TAG, "REQBODY: " + reqBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        Log.e(TAG, " xxxxx ERROR: " + err.getMessage());
                        listener.onError(err.toString());
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return reqBody == null ? null : reqBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG_STRING_REQ);
    }
}
