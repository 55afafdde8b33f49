/*
 * Declares callbacks for success with an object, and for general, 404 and 405 failures with a
 * message.
 */
package com.eltavo.tintinapp.callback;

public interface LoginVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void on404Failure(String result);
    void on405Failure(String result);
}
