/*
 * Declares two callbacks: success with an object, or failure with a message string.
 */
package com.eltavo.tintinapp.callback;

public interface RateVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
}
