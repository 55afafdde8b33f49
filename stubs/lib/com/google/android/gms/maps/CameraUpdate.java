// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): where
// GoogleMap.moveCamera points the camera, as its target and zoom or the bounds it fits.
package com.google.android.gms.maps;

public final class CameraUpdate {
    private static final String TAG = CameraUpdate.class.getSimpleName();

    private final String text;

    CameraUpdate(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
