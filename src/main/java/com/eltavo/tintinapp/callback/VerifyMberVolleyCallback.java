/*
 * Declares callbacks for success with an object, failure with a message, and a 403 case with two
 * strings.
 */
package com.eltavo.tintinapp.callback;

public interface VerifyMberVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void on403Failure(String result1, String result2);
}
