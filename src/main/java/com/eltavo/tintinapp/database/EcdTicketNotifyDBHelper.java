/*
 * Singleton SQLCipher open helper for the ecdticketnotify table in the TinTinDB.db file at schema
 * version 2. The table's key is the pair of member number and item id, so a member holds at most
 * one row per item. onCreate uses CREATE TABLE IF NOT EXISTS, so it does nothing when the table
 * already exists. onUpgrade drops and recreates the table only when the stored version is higher
 * than the code's version.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EcdTicketNotifyDBHelper extends SQLiteOpenHelper {

    /**
     * The tag text is "EpaycardinfoDBHelper", so this helper's log lines appear under that name.
     */
    private static final String TAG = "EpaycardinfoDBHelper";
    private static final String DATABASE_NAME = "TinTinDB.db";
    private static final int DATABASE_VERSION = 2;

    private static EcdTicketNotifyDBHelper instance;
    private Context context;

    public static final String TABLE_ECDT = "ecdticketnotify";
    public static final String COL_MBERNO = "mberno";
    public static final String COL_ITEMID = "itemid";
    public static final String COL_ITEMNAME = "itemname";
    public static final String COL_AMOUNT = "amount";
    public static final String COL_AVAILABLEAMT = "availableamt";
    public static final String COL_STARTDT = "startdt";
    public static final String COL_ENDDT = "enddt";
    public static final String COL_EXPDAY = "expday";
    public static final String COL_EXPDT = "expdt";

    /**
     * DATE is only a declared type; SQLite gives it numeric affinity and does not check that
     * values are dates.
     */
    static final String CREATE_ECDT_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_ECDT + "(" + COL_MBERNO + " TEXT, " + COL_ITEMID + " TEXT, "
            + COL_ITEMNAME + " TEXT, "
            + COL_AMOUNT + " INTEGER, "
            + COL_AVAILABLEAMT + " INTEGER, "
            + COL_STARTDT + " DATE, "
            + COL_ENDDT + " DATE, "
            + COL_EXPDAY + " INTEGER, "
            + COL_EXPDT + " DATE, "
            + " PRIMARY KEY (" + COL_MBERNO + ", " + COL_ITEMID + ") "
            + ") ";

    private EcdTicketNotifyDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * synchronized keeps concurrent first calls from building two helpers; the context passed on
     * the first call is the one kept.
     */
    public static synchronized EcdTicketNotifyDBHelper getHelper(Context context)
    {
        if (instance == null)
            instance = new EcdTicketNotifyDBHelper(context);

        return instance;
    }

    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ECDT_TABLE);
        Log.d(TAG, TABLE_ECDT + " Database tables created");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade table: "+TABLE_ECDT+", " + oldVersion + " -> " + newVersion);
        // When the old version is lower, nothing is changed, so existing rows and columns stay as
        // they are.
        if(oldVersion > newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ECDT);
            onCreate(db);
        }
    }
}
