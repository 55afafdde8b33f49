/*
 * Declares callbacks for success with a JSONObject, and for general and 404 failures with a
 * message.
 */
package com.eltavo.tintinapp.callback;

import org.json.JSONObject;

public interface JSONVolleyCallback {
    void onSuccess(JSONObject result);
    void onFailure(String result);
    void on404Failure(String result);
}
