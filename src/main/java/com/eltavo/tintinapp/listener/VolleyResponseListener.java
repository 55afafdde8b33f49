/*
 * Receives a request's outcome: error text or the response object.
 */
package com.eltavo.tintinapp.listener;

public interface VolleyResponseListener {
    void onError(String message);

    void onResponse(Object response);
}
