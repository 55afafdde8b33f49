// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): the
// smallest box holding the points its Builder was given, shown as "(south-west)-(north-east)".
package com.google.android.gms.maps.model;

/**
 * Bounds are the min and max of the included points, without the wrap across the 180th meridian
 * that Google Maps applies.
 */
public final class LatLngBounds {
    private static final String TAG = LatLngBounds.class.getSimpleName();

    private final LatLng southwest;
    private final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }

    @Override
    public String toString() {
        return southwest + "-" + northeast;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public void include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }

        /**
         * With no points included this gives infinite corners, whereas Google Maps throws
         * IllegalStateException.
         */
        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
