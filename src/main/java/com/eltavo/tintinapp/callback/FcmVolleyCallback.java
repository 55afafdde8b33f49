/*
 * Declares three callbacks: a list of FcmMsg items on success, or a message string for a general
 * failure or for the 404 case.
 */
package com.eltavo.tintinapp.callback;

import com.eltavo.tintinapp.model.FcmMsg;

import java.util.List;

public interface FcmVolleyCallback {
    void onSuccess(List<FcmMsg> result);
    void onFailure(String result);
    void on404Failure(String result);
}
