/*
 * Each per-feature service shown passes its own class-name tag into the four-argument postRequest.
 * That method builds a Volley StringRequest that carries the JSON body as UTF-8, turns off retries
 * and adds the request to the application's queue under the tag. The answer arrives later: the
 * success string or the VolleyError text reaches the VolleyResponseListener, one call per request.
 */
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
 * POSTs a JSON body and passes the raw response string, or the error text, to the listener.
 */
public abstract class VolleyJSONService extends Request implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = VolleyJSONService.class.getSimpleName();

    /**
     * The tag the three-argument overload uses when the caller gives none.
     */
    public static final String TAG_STRING_REQ = "string_req_json";
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    public VolleyJSONService(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }


    public static void postRequest(String url, String reqBody, VolleyResponseListener listener) {
        postRequest(url, reqBody, TAG_STRING_REQ, listener);
    }


    public static void postRequest(String url, String reqBody, String tag, VolleyResponseListener listener) {
        Log.d(TAG, "URL: " + url);
        // Only the length is logged, so the body's content does not reach the log; a null body
        // logs 0.
        Log.d(TAG, "REQBODY length: " + (reqBody == null ? 0 : reqBody.length()));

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
                        // err.toString() keeps the error class name, e.g. NoConnectionError,
                        // which the callers look for.
                        listener.onError(err.toString());
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                // A null body sends no payload. Explicit UTF-8 keeps non-ASCII text in line with
                // the charset declared in getBodyContentType.
                return reqBody == null ? null : reqBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // The timeout is 10 s per attempt, and 0 retries means a slow or failed request reaches
        // onErrorResponse after a single attempt instead of being posted again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queuing is asynchronous, so this method returns before either listener is called.
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }
}
