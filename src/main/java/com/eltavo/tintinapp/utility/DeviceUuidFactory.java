/*
 * The first constructor call in the process fixes the UUID in a static field, either read back
 * from the preferences or derived and saved there. Later instances reuse it, so getDeviceUuid
 * returns the same value from every instance. The value survives restarts until the app's data is
 * cleared.
 */
package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of this device: made once (from ANDROID_ID, else at random) and kept in the
 * preferences file "device_id".
 */
public class DeviceUuidFactory {

    private static final String TAG = DeviceUuidFactory.class.getSimpleName();
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * volatile lets the double-checked lock publish a fully built UUID to threads that skip the
     * synchronized block.
     */
    private static volatile UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        // fromString throws IllegalArgumentException if the saved text is not a
                        // valid UUID.
                        uuid = UUID.fromString(id);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // nameUUIDFromBytes gives the same version-3 UUID for the same ANDROID_ID;
                        // a missing or empty id falls back to a random UUID, which the saved copy
                        // then keeps stable.
                        uuid = (androidId != null && !androidId.isEmpty())
                                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                                : UUID.randomUUID();
                        // apply() writes in the background; the static field already holds the
                        // value for this process.
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
