/*
 * Declares three callbacks: onSuccess receives two strings, onFailure a message, and on203Success
 * a list of EcmemberSyncInfo items.
 */
package com.eltavo.tintinapp.callback;

import com.eltavo.tintinapp.model.EcmemberSyncInfo;

import java.util.List;

public interface MberSyncVolleyCallback {
    void onSuccess(String result1, String result2);
    void onFailure(String result);
    void on203Success(List<EcmemberSyncInfo> result);
}
