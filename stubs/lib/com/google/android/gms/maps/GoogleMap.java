// Stand-in for Google Maps (play-services-maps needs Google Play services on the device): the map
// of a SupportMapFragment, drawn as plain lines: each marker a line "title snippet (lat,lng)", and
// a line "camera: ..." with the camera's target.
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private static final String TAG = GoogleMap.class.getSimpleName();

    private final LinearLayout lines;
    private TextView camera;

    GoogleMap(LinearLayout lines) {
        this.lines = lines;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView line = new TextView(lines.getContext());
        line.setText(options.toString());
        lines.addView(line);
        return new Marker();
    }

    public void moveCamera(CameraUpdate update) {
        if (camera == null) {
            camera = new TextView(lines.getContext());
            lines.addView(camera);
        }
        camera.setText("camera: " + update);
    }

    /** Nothing here loads, so the map is loaded at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        callback.onMapLoaded();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
