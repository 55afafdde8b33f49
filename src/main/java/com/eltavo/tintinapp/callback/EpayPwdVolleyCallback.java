/*
 * Declares callbacks for success with an object, success with an int idle time, and two failure
 * cases.
 */
package com.eltavo.tintinapp.callback;

public interface EpayPwdVolleyCallback {
    void onSuccess(Object result);
    void onSuccessWithRetry(int idleTime);
    void onFailure(String result);
    void on404Failure(String result);
}
