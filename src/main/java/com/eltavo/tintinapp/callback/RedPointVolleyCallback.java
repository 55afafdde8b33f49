/*
 * Declares callbacks where success delivers an int, and general and 404 failures deliver a
 * message.
 */
package com.eltavo.tintinapp.callback;

public interface RedPointVolleyCallback {
    void onSuccess(int number);
    void onFailure(String result);
    void on404Failure(String result);
}
