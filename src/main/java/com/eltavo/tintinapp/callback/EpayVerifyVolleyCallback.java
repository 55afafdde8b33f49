/*
 * Declares callbacks where success and each numbered or other failure case receive a string map of
 * values. Only onFailure gets a plain message string.
 */
package com.eltavo.tintinapp.callback;

import java.util.Map;

public interface EpayVerifyVolleyCallback {
    void onSuccess(Map<String, String> result);
    void onFailure(String result);
    void on401Failure(Map<String, String> result);
    void on403Failure(Map<String, String> result);
    void on404Failure(Map<String, String> result);
    void on405Failure(Map<String, String> result);
    void on406Failure(Map<String, String> result);
    void onOtherFailure(Map<String, String> result);
}
