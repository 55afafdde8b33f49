/*
 * Base class for DAOs that opens an encrypted SQLCipher database through the shared ShopDBHelper.
 * The constructor loads the native libraries and then opens the database at once, so subclasses
 * can use the protected database field right after super(context). The key is read from default
 * shared preferences under "dbkey" and passed through DBKey before use. close() releases the
 * helper and clears the field, after which open() must be called again before any query.
 */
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
 * Database Dao class
 */
public class ShopDBDao {
    private static final String TAG = ShopDBDao.class.getSimpleName();

    protected SQLiteDatabase database;
    private ShopDBHelper dbHelper;
    private final Context mContext;
    private final SharedPreferences _preferences;

    ShopDBDao(Context context) {
        // The native SQLCipher libraries must be loaded before any database can be opened.
        SQLiteDatabase.loadLibs(context);
        this.mContext = context;
        dbHelper = ShopDBHelper.getHelper(context);
        this._preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        open();
    }

    public void open(){
        try {
            if (dbHelper == null) {
                dbHelper = ShopDBHelper.getHelper(mContext);
            }
            String _dbkey = _preferences.getString("dbkey", "");
            // If opening throws SQLException it is only logged, and database keeps its previous
            // value, which is null on the first open.
            database = dbHelper.getWritableDatabase(DBKey.getInstance().doDecrypt(mContext, _dbkey));
        }catch (SQLException e){
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        }
    }

    public void close(){
        dbHelper.close();
        database = null;
    }
}
