package com.eltavo.tintinapp.utility;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the phone looks rooted: a test-keys build, or a su binary / Superuser app in the
 * usual places.
 */
public class RootChecker {

    private static final String TAG = RootChecker.class.getSimpleName();

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/su/bin/su"
    };

    public boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
