// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): what
// SupportMapFragment.getMapAsync calls back with the map once the fragment's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
