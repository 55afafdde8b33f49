package com.eltavo.tintinapp.model.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory companion of FileCache: image URLs mapped to soft references of their bitmaps.
 */
public class MemoryCache {

    private static final String TAG = MemoryCache.class.getSimpleName();
    private final Map<String, SoftReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    //delete all caches
    public void clear() {
        cache.clear();
        Log.i(TAG, " XXX CLEAR MEMORY CACHE XXX");
    }
}
