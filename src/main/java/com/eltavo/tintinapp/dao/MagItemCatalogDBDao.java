package com.eltavo.tintinapp.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavo.tintinapp.database.ShopDBHelper;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * DAO Base on magitemcatalog Database scheme
 */
public class MagItemCatalogDBDao {
    private static final String TAG = MagItemCatalogDBDao.class.getSimpleName();
    private final Context mContext;
    protected SQLiteDatabase database;
    private ShopDBHelper dbHelper;
    private final SharedPreferences _preferences;

    /**
     * The constructor opens the database at once, so a new instance is ready for queries without a
     * separate open call.
     */
    MagItemCatalogDBDao(Context context) {
        // The SQLCipher native libraries must be loaded before any encrypted database is opened.
        SQLiteDatabase.loadLibs(context);
        this.mContext = context;
        dbHelper = ShopDBHelper.getHelper(mContext);
        _preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        open();
    }

    /**
     * On SQLException the error is logged and rethrown, and database keeps its previous value.
     */
    public void open() {
        try {
            if (dbHelper == null) {
                dbHelper = ShopDBHelper.getHelper(mContext);
            }

            // The stored database key is encrypted and must be decrypted before use
            String encrypt_dbkey = _preferences.getString("dbkey","");
            String dbkey = DBKey.getInstance().doDecrypt(mContext, encrypt_dbkey);
            database = dbHelper.getWritableDatabase(dbkey);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            throw e;
        }
    }

    public void close() {
        dbHelper.close();
        // After close, open() must be called again before this object is used.
        database = null;
    }
}
