/*
 * Outcome of a fingerprint check: one early report when the check cannot start, otherwise
 * onAuthFailed for each failed or hinted scan and onAuthSuccess on a match.
 */
package com.eltavo.tintinapp.utility.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Results of FingerPrintAuthHelper.startAuth(). onAuthFailed codes: see FingerPrintAuthHelper.
 */
public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    void onAuthFailed(int errorCode, String errorMessage);
}
