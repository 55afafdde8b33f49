/*
 * Sends form-encoded POST requests through Volley and passes the response string or the error text
 * to a VolleyResponseListener. postRequest is the only entry point: it builds a StringRequest with
 * fixed headers, an optional debug header and a UTF-8 body. It then sets a 10-second timeout and
 * queues the request on the application's shared queue. The class itself is abstract and only
 * forwards its constructor to Request.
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
import java.util.HashMap;
import java.util.Map;

public abstract class RateVolleyJSONService extends Request implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = RateVolleyJSONService.class.getSimpleName();

    /**
     * Tag under which every request from postRequest is queued, so those requests can be found by
     * tag on the shared queue.
     */
    public static final String TAG_STRING_REQ = "string_req_json";
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final String REF_URL = "https://www.store.example/evaluation";
    private static final String DEBUG_MAIL = "debug@store.example";

    /**
     * Passes the method, URL and error listener straight to Volley's Request.
     */
    public RateVolleyJSONService(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }


    /**
     * Returns at once. Volley calls exactly one of the listener's callbacks later: onResponse with
     * the body on success, or onError with the VolleyError's string form.
     */
    public static void postRequest(boolean debug, String url, String reqBody, VolleyResponseListener listener) {
        Log.d(TAG, "1 URL: " + url);
        Log.d(TAG, "1 REQBODY: " + reqBody);

        // Request a string response from the provided URL.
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
                        err.printStackTrace();
                        Log.e(TAG, " xxxxx ERROR: " + err.getMessage());
                        listener.onError(err.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Requested-With", "XMLHttpRequest");
                // Uses getBodyContentType, so the header always matches the form-encoded type
                // declared below.
                params.put("Content-Type", getBodyContentType());
                params.put("Referer", REF_URL);

                if (debug) {
                    params.put("debug", DEBUG_MAIL);
                }

                params.put("Accept", "application/json; charset=UTF-8");

                return params;
            }


            @Override
            public byte[] getBody() {
                // A null reqBody sends no body.
                return reqBody == null ? null : reqBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG_STRING_REQ);
    }


}
