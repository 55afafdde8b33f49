/*
 * Declares callbacks for success with an object, and for general, 401 and 404 failures with a
 * message.
 */
package com.eltavo.tintinapp.callback;

public interface EpayVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void on401Failure(String result);
    void on404Failure(String result);
}
