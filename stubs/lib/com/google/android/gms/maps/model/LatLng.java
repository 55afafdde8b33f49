// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): a point
// by latitude and longitude in degrees, shown as "(lat,lng)".
package com.google.android.gms.maps.model;

public final class LatLng {
    private static final String TAG = LatLng.class.getSimpleName();

    final double latitude;
    final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + ")";
    }
}
