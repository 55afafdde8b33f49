/*
 * Declares callbacks for success with an object, and for general, 404 and timeout failures, each
 * with a message.
 */
package com.eltavo.tintinapp.callback;

public interface EpaySyncDataVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void on404Failure(String result);
    void onTimeoutFailure(String result);
}
