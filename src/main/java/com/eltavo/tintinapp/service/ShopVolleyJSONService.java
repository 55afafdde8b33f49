package com.eltavo.tintinapp.service;

import com.eltavo.tintinapp.listener.VolleyResponseListener;

/**
 * POSTs a shop-info JSON body through VolleyJSONService and passes the raw response string, or the error text, to the listener.
 */
public class ShopVolleyJSONService {
    private static final String TAG = ShopVolleyJSONService.class.getSimpleName();

    public static void postRequest(String url, String reqBody, VolleyResponseListener listener) {
        VolleyJSONService.postRequest(url, reqBody, TAG, listener);
    }
}
