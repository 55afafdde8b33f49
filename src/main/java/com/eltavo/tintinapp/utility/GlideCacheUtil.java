package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;

/**
 * Clears Glide's image caches.
 */
public class GlideCacheUtil {

    private static final String TAG = GlideCacheUtil.class.getSimpleName();

    /**
     * Memory cache now (must be on the main thread), disk cache on a background thread.
     */
    public void clearImageAllCache(final Context context) {
        try {
            Glide.get(context).clearMemory();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(context).clearDiskCache();
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }
}
