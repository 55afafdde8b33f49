/*
 * Declares three callbacks: a list of Ecmrp items on success, or a message string for a general
 * failure or for the 404 case.
 */
package com.eltavo.tintinapp.callback;

import com.eltavo.tintinapp.model.Ecmrp;

import java.util.List;

public interface EcmrpVolleyCallback {
    void onSuccess(List<Ecmrp> result);
    void onFailure(String result);
    void on404Failure(String result);
}
