/*
 * A map fragment that, once its map is ready, reads every shop row through ShopDao. It places a
 * titled marker for each shop whose coordinates parse, and gathers those points into bounds. After
 * the map has loaded, the camera is fitted to the bounds with padding. Shops with bad coordinates
 * are logged by shop number and skipped.
 */
package com.eltavo.tintinapp.fragment;

import android.os.Bundle;
import android.util.Log;

import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * All stored shops (the shop table ShopFragment fills) as markers on one map.
 */
public class AllShopsMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private static final String TAG = AllShopsMapFragment.class.getSimpleName();
    /**
     * Pixels kept clear between the outermost markers and the edges of the map.
     */
    private static final int BOUNDS_PADDING = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is requested as soon as the fragment is created, and all drawing happens in the
        // callback.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Counts the markers placed; LatLngBounds.Builder.build throws when no point was included,
        // so the camera move is set up only when this is above zero.
        int count = 0;
        for (ShopLocForm shop : new ShopDao(requireContext()).getAllShops()) {
            try {
                LatLng position = new LatLng(Double.parseDouble(shop.getShop_lat()),
                        Double.parseDouble(shop.getShop_lng()));
                googleMap.addMarker(new MarkerOptions().position(position)
                        .title(shop.getShop_name()).snippet(shop.getShop_addr()));
                bounds.include(position);
                count++;
            } catch (NumberFormatException | NullPointerException e) {
                Log.e(TAG, shop.getShop_no() + ": " + e.getMessage());
            }
        }
        if (count > 0) {
            // newLatLngBounds needs the map's size, which is known only after the map has laid
            // out, hence the loaded callback.
            googleMap.setOnMapLoadedCallback(() ->
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING)));
        }
    }
}
