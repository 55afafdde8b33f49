// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): a marker
// to add, by position, title and snippet, shown as the map's line "title snippet (lat,lng)".
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private static final String TAG = MarkerOptions.class.getSimpleName();

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    @Override
    public String toString() {
        return title + " " + snippet + " " + position;
    }
}
