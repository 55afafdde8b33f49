/*
 * Base class that gives subclasses an encrypted, writable database through the protected database
 * field, using a helper from FcmMsgDBHelper. The constructor loads the SQLCipher libraries and
 * opens the connection at once. The password is derived by passing the stored dbkey preference
 * through DBKey's doDecrypt. close clears the field, so open must be called again before any
 * further query.
 */
package com.eltavo.tintinapp.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavo.tintinapp.database.FcmMsgDBHelper;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

class FcmMsgDBDao {

    private static final String TAG = FcmMsgDBDao.class.getSimpleName();

    protected SQLiteDatabase database;
    /**
     * Held per instance; open fetches it again when it is null.
     */
    private FcmMsgDBHelper dbHelper;
    private final Context mContext;
    private final SharedPreferences _preferences;

    /**
     * Initializes shared information of the DAO child object.
     * @param context of the calling Activity.
     */
    FcmMsgDBDao(Context context) {
        SQLiteDatabase.loadLibs(context);
        mContext = context;
        dbHelper = FcmMsgDBHelper.getHelper(mContext);
        _preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        open();
    }

    /**
     * Obtain the database for read and write access
     */
    public void open() {
        try {
            if (dbHelper == null)
                dbHelper = FcmMsgDBHelper.getHelper(mContext);
            String _dbpwd = _preferences.getString("dbkey", "");
            database = dbHelper.getWritableDatabase(DBKey.getInstance().doDecrypt(mContext,_dbpwd));
        } catch (SQLException e) {
            // A failed open is only logged, leaving database null on first use or at its earlier
            // value otherwise.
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
