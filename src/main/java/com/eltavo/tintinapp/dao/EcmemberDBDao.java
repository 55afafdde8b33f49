/*
 * Opens an SQLCipher database through EcmemberDBHelper. The key is read from the default shared
 * preferences under "dbkey" and passed through DBKey before use. The constructor loads the native
 * libraries, gets the helper and opens at once, so subclasses find the database field set. close()
 * closes the helper and clears the field, and open() can reopen it later. An SQLException while
 * opening is only logged.
 */
package com.eltavo.tintinapp.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavo.tintinapp.database.EcmemberDBHelper;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

class EcmemberDBDao {
    private static final String TAG = EcmemberDBDao.class.getSimpleName();
    private final SharedPreferences _preferences;
    /**
     * Static, so all instances share one helper, and close() on any instance closes the helper
     * they all use.
     */
    private static EcmemberDBHelper dbHelper;
    protected SQLiteDatabase database;
    private final Context mContext;

    EcmemberDBDao(Context ctx) {
        SQLiteDatabase.loadLibs(ctx);
        mContext = ctx;
        dbHelper = EcmemberDBHelper.getHelper(mContext);
        _preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        open();
    }

    public void open() {
        try {
            if (dbHelper == null)
                dbHelper = EcmemberDBHelper.getHelper(mContext);
            // the stored database key is kept encrypted in the preferences
            String key = _preferences.getString("dbkey", "");
            key = DBKey.getInstance().doDecrypt(mContext, key);
            database = dbHelper.getWritableDatabase(key);
        } catch (SQLException sle) {
            Log.e(TAG, sle.getMessage() == null ? "error":sle.getMessage());
        }
    }

    public void close() {
        dbHelper.close();
        database = null;
    }
}
