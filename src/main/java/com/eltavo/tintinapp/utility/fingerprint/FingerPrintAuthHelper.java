/*
 * Runs one fingerprint authentication through the platform FingerprintManager. startAuth reports
 * the first missing precondition it meets (API level, sensor, enrolled prints) and stops there.
 * Otherwise it cancels any earlier run and starts a new one, translating the system's callbacks
 * into the callback's methods and error codes. The CancellationSignal field is the only state kept
 * between calls, and stopAuth cancels it.
 */
package com.eltavo.tintinapp.utility.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

/**
 * Asks the system to check a fingerprint and reports the result to the callback. Error codes
 * given to onAuthFailed: 843 the scan can be retried (system help text), 566 the sensor cannot be
 * used now, 456 the finger was not recognised.
 */
public class FingerPrintAuthHelper {

    private static final String TAG = FingerPrintAuthHelper.class.getSimpleName();

    private static final int RECOVERABLE_ERROR = 843;
    private static final int NON_RECOVERABLE_ERROR = 566;
    private static final int CANNOT_RECOGNIZE_ERROR = 456;

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
            return;
        }

        // Cancelling a run still in progress keeps a second startAuth from leaving two scans open.
        // The old run's error callback is then dropped because its own signal reads as canceled.
        stopAuth();
        // The callback checks this local final signal, not the field, so a later run that replaces
        // the field does not change which signal each callback tests.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // No CryptoObject is passed, so the scan is not tied to a key, and flags are 0.
        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.d(TAG, "error " + errorCode + ": " + errString);
                // the cancel that stopAuth() asked for is no failure
                if (signal.isCanceled())
                    return;
                // Any error from a run that was not cancelled here is reported as not recoverable,
                // with the system's message.
                callback.onAuthFailed(NON_RECOVERABLE_ERROR, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Help events carry the system's hint text and are reported with the retryable
                // code.
                callback.onAuthFailed(RECOVERABLE_ERROR, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFailed(CANNOT_RECOGNIZE_ERROR, "無法辨識指紋");
            }
        }, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second stopAuth do nothing until the next startAuth.
            cancellationSignal = null;
        }
    }
}
