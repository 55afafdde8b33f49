/*
 * Opens the same TinTinDB.db at version 2 as the other helpers. Its onCreate builds all five
 * tables at once, reusing the fcmmsg, shop and catalog statements from their helpers. Its table
 * and column existence checks are what those helpers call during onUpgrade. Its own onUpgrade does
 * nothing, so the column migrations live only in the per-table helpers.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class UtilDBHelper extends SQLiteOpenHelper{

    private static final String TAG = UtilDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "TinTinDB.db";
    private Context context;
    private static UtilDBHelper instance;

    private static final int DATABASE_VERSION = 2;


    private UtilDBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Synchronized lazy singleton; the first caller's context is kept for the life of the
     * instance.
     */
    public static synchronized UtilDBHelper getHelper(Context context) {
        if(instance == null)
            instance = new UtilDBHelper(context);
        return instance;
    }

    //透過tbl name 判斷表格是否存在--------------------------------
    public boolean isTableExists(SQLiteDatabase db, String tableName, String PIN, boolean openDb) {
        // With openDb set, a missing or closed handle is replaced by one opened with PIN as the
        // passphrase; with openDb false, the caller's handle is used as given.
        if(openDb) {

            if(db == null || !db.isOpen()) {

                db = this.getReadableDatabase(PIN);
            }

            // A writable handle is closed and reopened through getReadableDatabase, which also
            // closes the handle the caller passed in.
            if(!db.isReadOnly()) {

                db.close();
                db = this.getReadableDatabase(PIN);
            }
        }

        // The table name is bound as a parameter, and DISTINCT with count > 0 turns any matching
        // sqlite_master row into true.
        String table_sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(table_sql, new String[]{tableName});
        if(cursor!=null) {

            if(cursor.getCount()>0) {

                cursor.close();
                return true;
            }
            cursor.close();
        }

        return false;
    }

    //透過欄位名稱 判斷欄位是否存在---------------------------
    public boolean isColumnFormatExistsInTable(SQLiteDatabase db, String tableName, String format, String field) {

        boolean isExists = false;

        Cursor cursor = null;
        try {

            // typeof(field) aliased as field makes the result column carry the field's name; LIMIT
            // 0 reads no rows but still fails to prepare if the table or column is absent.
            cursor = db.rawQuery("SELECT typeof(" + field + ") AS " + field + " FROM " + tableName + " LIMIT 0", null);
            if(cursor.getColumnIndex(field) != -1) {

                isExists = true;
            }
        }
        catch (SQLiteException ex) {
            // query failed: treated as not existing
        }
        finally {

            if(cursor != null) {

                cursor.close();
            }
        }

        return isExists;
    }
    /**
     * Returns whether the table has the named column by reading column names from an empty result;
     * a missing table also gives false. Example: an fcmmsg table built before msgid existed gives
     * getColumnIndex("msgid") = -1, so the result is false and FcmMsgDBHelper adds the column.
     */
    public boolean isColumnExistsInTable(SQLiteDatabase db, String tableName, String field) {

        boolean isExists = false;

        Cursor cursor = null;
        try {

            // Table and column names are concatenated because SQL parameters can bind only values,
            // not identifiers.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if(cursor.getColumnIndex(field) != -1) {

                isExists = true;
            }
        }
        catch (SQLiteException ex) {
            // query failed: treated as not existing
        }
        finally {

            // The cursor is closed on both paths; when rawQuery throws it stays null and is
            // skipped.
            if(cursor != null) {

                cursor.close();
            }
        }

        return isExists;
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Creates ecmember, fcmmsg, shop, epaycardinfo and ecmcatalogs in one pass, so a file first
     * created through this helper gets every table at once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立資料表
        db.execSQL("CREATE TABLE IF NOT EXISTS ecmember(mberno TEXT PRIMARY KEY, name TEXT, idno TEXT, sex TEXT, passwd TEXT, telno TEXT, mobile TEXT, year TEXT, month TEXT, day TEXT, career TEXT, education TEXT, income TEXT, children TEXT, email1 TEXT, email2 TEXT, zipcode TEXT, city TEXT, area TEXT, kind TEXT, address TEXT, babynum TEXT, baby1name TEXT, baby1year TEXT, baby1month TEXT, baby1day TEXT, baby2name TEXT, baby2year TEXT, baby2month TEXT, baby2day TEXT, baby3name TEXT, baby3year TEXT, baby3month TEXT, baby3day TEXT, datetime DATE, datetimeup DATE, vichy TEXT, bonus INTEGER, isedm TEXT,uid TEXT,enabled TEXT, expired DATE,remark TEXT, phonecode TEXT,promoshop TEXT,pos_mberno TEXT)");
        // Reusing the other helpers' statements keeps each table's schema defined in one place.
        db.execSQL(FcmMsgDBHelper.CREATE_FCMMSG_TABLE);
        db.execSQL(ShopDBHelper.CREATE_SHOP_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS epaycardinfo(mberno TEXT PRIMARY KEY, token TEXT, orderno TEXT, status TEXT, cardno TEXT, cardname TEXT, isdefault TEXT, updatedt DATE, createdt DATE, reserve TEXT, cardtype TEXT,bankno TEXT, cobranded TEXT)");
        db.execSQL(MagItemCatalogDBHelper.CREATE_CATALOG_TABLE);
        Log.d(TAG, " xxxxxxxx  INIT TABLE  DONE xxxxx ");
    }

    /**
     * Intentionally empty: this helper adds no columns when the stored version is older.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
