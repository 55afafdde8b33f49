/*
 * Declares three callbacks: a list of Ecmrpshop items on success, or a message string for a
 * general failure or for the 404 case.
 */
package com.eltavo.tintinapp.callback;

import com.eltavo.tintinapp.model.Ecmrpshop;

import java.util.List;

public interface EcmrpshopVolleyCallback {
    void onSuccess(List<Ecmrpshop> result);
    void onFailure(String result);
    void on404Failure(String result);
}
