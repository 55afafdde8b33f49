// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): a marker
// GoogleMap.addMarker put on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private static final String TAG = Marker.class.getSimpleName();

    /** The marker's line always shows its title and snippet, so there is no window to open. */
    public void showInfoWindow() {
    }
}
