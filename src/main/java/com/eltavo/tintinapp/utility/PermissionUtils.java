/*
 * Finds which of the given permissions the activity lacks and asks the system only for those. The
 * boolean tells the caller whether to go on now or wait for the answer.
 */
package com.eltavo.tintinapp.utility;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests.
 */
public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Requests those of the permissions not granted yet; true when all were granted already.
     */
    public static boolean checkPermissionArray(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty())
            return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        // The answer arrives later through the activity's onRequestPermissionsResult under
        // requestCode. An empty permissions array returns true and makes no request.
        return false;
    }
}
