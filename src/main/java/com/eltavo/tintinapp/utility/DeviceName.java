/*
 * Builds the name from the build's manufacturer and model, and drops the manufacturer when the
 * model already starts with it.
 */
package com.eltavo.tintinapp.utility;

import android.os.Build;

/**
 * Readable device name for support mails, e.g. "Samsung SM-G960F".
 */
public class DeviceName {

    private static final String TAG = DeviceName.class.getSimpleName();

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // The check ignores case, and an empty manufacturer matches every model, so only the
        // capitalised model is returned in that case.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty())
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
