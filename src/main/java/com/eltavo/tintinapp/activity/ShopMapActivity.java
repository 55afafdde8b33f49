/*
 * Puts one shop on a map. onCreate reads the shop from the intent, titles the toolbar with its
 * name and asks the layout's map fragment for the map. onMapReady then drops a marker with the
 * name and address, opens its info window and centres the camera on it. Any failure during
 * onCreate shows a toast and closes the screen.
 */
package com.eltavo.tintinapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One shop (extra "ShopLocform") on a map, with a marker carrying its name and address.
 */
public class ShopMapActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = ShopMapActivity.class.getSimpleName();
    /**
     * On the Maps zoom scale, 16 sits between street level (15) and building level (20).
     */
    private static final float SHOP_ZOOM = 16f;

    private ShopLocForm shopLocForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_shop_map);
        try {
            // If the extra is missing, shopLocForm is null, and the resulting NullPointerException
            // is caught either in this block or in onMapReady.
            shopLocForm = getIntent().getParcelableExtra("ShopLocform");

            Toolbar toolbar = findViewById(R.id.default_toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(shopLocForm.getShop_name());
            }

            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.shop_map);
            // The map arrives later, in onMapReady; a layout without shop_map makes this cast or
            // call fail, ending in the toast.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(this, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Coordinates are stored as strings; a null or unparsable one is logged, and the map
            // stays at its default view with no marker.
            LatLng position = new LatLng(Double.parseDouble(shopLocForm.getShop_lat()),
                    Double.parseDouble(shopLocForm.getShop_lng()));
            googleMap.addMarker(new MarkerOptions().position(position)
                    .title(shopLocForm.getShop_name()).snippet(shopLocForm.getShop_addr())).showInfoWindow();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, SHOP_ZOOM));
        } catch (NumberFormatException | NullPointerException e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        }
    }
}
