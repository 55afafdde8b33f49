// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): makes the
// CameraUpdate for a target and zoom, or for bounds (the target is then their centre).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final String TAG = CameraUpdateFactory.class.getSimpleName();

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target + " zoom " + zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter() + " fitting " + bounds);
    }
}
