/*
 * Base for the card-info DAO. The constructor loads the SQLCipher native libraries, fetches the
 * helper and the default preferences, then opens an encrypted writable connection that subclasses
 * use through the protected database field. open derives the password by passing the stored dbkey
 * preference through DBKey's doDecrypt. close releases the helper and clears the field, so open
 * must run again before any further query.
 */
package com.eltavo.tintinapp.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavo.tintinapp.database.EpaycardinfoDBHelper;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * DAO for Data Base.
 */
class EpaycardinfoDBDao {

    private static final String TAG = EpaycardinfoDBDao.class.getSimpleName();

    protected SQLiteDatabase database;
    /**
     * Static, so every instance shares one helper, and close on any instance closes it for all of
     * them.
     */
    private static EpaycardinfoDBHelper dbHelper;
    private final Context mContext;
    private final SharedPreferences _preferences;

    /**
     * Initializes shared information of the DAO child object.
     * @param context of the calling Activity.
     */
    EpaycardinfoDBDao(Context context) {
        SQLiteDatabase.loadLibs(context);
        mContext = context;
        dbHelper = EpaycardinfoDBHelper.getHelper(mContext);
        _preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        open();
    }

    /**
     * Obtain the database for read and write access
     */
    public void open() {
        try {
            if (dbHelper == null)
                dbHelper = EpaycardinfoDBHelper.getHelper(mContext);
            String _dbpwd = _preferences.getString("dbkey", "");
            database = dbHelper.getWritableDatabase(DBKey.getInstance().doDecrypt(mContext,_dbpwd));
        } catch (SQLException e) {
            // On failure the error is only logged, and database keeps its previous value, which is
            // null on the first open.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Close the database connection.
     */
    public void close() {
        dbHelper.close();
        database = null;
    }

}
