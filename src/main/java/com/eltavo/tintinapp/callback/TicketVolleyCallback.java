/*
 * Declares callbacks for success with an object, and for a failure or an error, each with a
 * message.
 */
package com.eltavo.tintinapp.callback;

public interface TicketVolleyCallback {
    void onSuccess(Object result);
    void onFailure(String result);
    void onError(String result);
}
