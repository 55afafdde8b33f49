/*
 * Declares three callbacks: a list of Ecmrprec items on success, or a message string for a general
 * failure or for the 404 case.
 */
package com.eltavo.tintinapp.callback;

import com.eltavo.tintinapp.model.Ecmrprec;

import java.util.List;

public interface EcmrprecVolleyCallback {
    void onSuccess(List<Ecmrprec> result);
    void onFailure(String result);
    void on404Failure(String result);
}
