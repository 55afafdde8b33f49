/*
 * Clears the signed-in member's local data when the app's task is removed from recents, unless the
 * auto-login preference is on. Starting the service only logs; the work happens in onTaskRemoved,
 * after which the service stops itself.
 */
package com.eltavo.tintinapp.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.SessionManager;

public class ClearFromRecentService extends Service {
    private static final String TAG = ClearFromRecentService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service Started");
        // START_NOT_STICKY: if the system kills the service, it is not recreated until started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.d(TAG, "END");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Auto-login defaults to false, so data is cleared unless the preference was explicitly
        // set to true.
        boolean isAutoLoingIn = prefs.getBoolean("PREF_AUTO_LOGIN", false);
        if (!isAutoLoingIn) {
            Log.d(TAG, "CLEAR ALL ECMEMBER INFOS");
            EcmemberDao ecmemberDao = new EcmemberDao(this);
            ecmemberDao.deleteall();
            SessionManager session = new SessionManager(this);
            session.setLogin(false);
            session.deleteLoginUid();
            // clear epay card infos
            EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(this);
            epaycardinfoDao.deleteAll();

            // Removing this key along with the card data leaves no record of an earlier
            // payment-info sync.
            prefs.edit().remove("LAST_SYNC_EPAY_INFO").apply();
            Log.d(TAG, "DONE CLEAR ALL ECMEMBER INFOS");
        }

        //stop service
        stopSelf();
    }
}
