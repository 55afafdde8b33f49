/*
 * Declares callbacks for success with an object, and for general and 404 failures with a message
 * string.
 */
package com.eltavo.tintinapp.callback;

public interface VolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void on404Failure(String result);
}
