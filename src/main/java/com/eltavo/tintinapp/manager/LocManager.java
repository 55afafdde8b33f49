/*
 * Tracks the device position for one activity through Android's LocationManager and reports each
 * update to a registered Handler. initLocationService picks GPS or network from which providers
 * are enabled, requests updates spaced at least a second and a metre apart, and marks the manager
 * navigable. onLocationChanged stores the coordinates and sends a MSG_LOC_CHANGED message. A
 * lifecycle callback removes the updates and unregisters itself when the owning activity is
 * destroyed.
 */
package com.eltavo.tintinapp.manager;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LocManager implements LocationListener {

    private final Activity activity;
    /**
     * May be null or swapped through regHandler; a message sent while it is null is dropped.
     */
    private Handler handler;

    /**
     * The Message.what value sent with every fix; getMSG_LOC_CHANGED exposes it so receivers can
     * match it.
     */
    private final int MSG_LOC_CHANGED = 1;
    /**
     * With the next field, passed to every requestLocationUpdates call: at least 1000 ms and 1 m
     * between updates.
     */
    private final long MIN_TIME_BW_UPDATES = 1000L;
    private final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meter

    /**
     * Both stay 0.0 until the first onLocationChanged; the last known fix read in
     * initLocationService is not copied here.
     */
    private double cur_lat;
    private double cur_lng;
    private String loc_provider = "";
    /**
     * Set to true at the end of each provider branch and never reset in this class, so a later
     * call that finds no provider leaves an earlier true in place.
     */
    private boolean isNavigable = false;

    private static final String TAG = LocManager.class.getSimpleName();

    private Location location; // 现在的location
    private LocationManager locationManager; // location管理
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public LocManager(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void regHandler(Handler handler) {
        this.handler = handler;
    }

    private void setCurLatLng(double lat, double lng) {
        this.cur_lat = lat;
        this.cur_lng = lng;
    }

    public double getCurLat() {
        return this.cur_lat;
    }

    public double getCurLng() {
        return this.cur_lng;
    }

    public boolean getNavigable() {
        return this.isNavigable;
    }

    /**
     * GPS only or network only uses that provider, and both enabled starts with GPS. Neither
     * enabled registers nothing and leaves isNavigable as it was.
     */
    public void initLocationService() {

        location = null;
        locationManager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);

        // The null check stops repeated calls from registering a second lifecycle callback while
        // one is active.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    // Destroy events from any other activity are ignored.
                    if (a != activity)
                        return;
                    // removeUpdates drops every registration of this listener, including both
                    // providers when the fallback below added network.
                    if (locationManager != null)
                        locationManager.removeUpdates(LocManager.this);
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // Cleared so that a later initLocationService registers a fresh callback.
                    lifecycleCallbacks = null;
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        boolean network_enabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean gps_enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        Log.d(TAG, " GPS: " + gps_enabled + ", NETWORK: " + network_enabled);

        try {
            if (gps_enabled && !network_enabled) {
                loc_provider = LocationManager.GPS_PROVIDER;

                locationManager
                        .requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                location = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                isNavigable = true;
            } else if (!gps_enabled && network_enabled) {
                loc_provider = LocationManager.NETWORK_PROVIDER;

                locationManager
                        .requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                isNavigable = true;
            } else if (gps_enabled) {
                loc_provider = LocationManager.GPS_PROVIDER;

                locationManager
                        .requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                location = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // With both providers on but no cached GPS fix, network updates are added as well.
                // The GPS request stays registered, so fixes can come from either provider while
                // loc_provider reports network.
                if (location == null) {
                    // No last known GPS location, fall back to the NETWORK provider
                    loc_provider = LocationManager.NETWORK_PROVIDER;

                    Log.d(TAG, " SWITCH TO NETWORK");

                    locationManager.requestLocationUpdates(loc_provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                isNavigable = true;
            }

        } catch (SecurityException s) {
            // Without location permission, requestLocationUpdates or getLastKnownLocation throws
            // this. It is only logged, so loc_provider may already be set while isNavigable is
            // not.
            Log.e(TAG, (s != null && s.getMessage() != null ? s.getMessage() : "error"));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The coordinates are stored before the message is sent, so a handler that reads the
        // getters gets the new fix.
        setCurLatLng(location.getLatitude(), location.getLongitude());

        // The message carries only the what code; receivers read the position through getCurLat
        // and getCurLng.
        Message msg = new Message();
        msg.what = MSG_LOC_CHANGED;
        sendMsgToRegHandler(msg);
    }

    private void sendMsgToRegHandler(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    public int getMSG_LOC_CHANGED() {
        return MSG_LOC_CHANGED;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
