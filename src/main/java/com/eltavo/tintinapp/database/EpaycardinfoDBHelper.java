/*
 * Singleton SQLCipher open helper for the epaycardinfo table in TinTinDB.db, version 2, holding at
 * most one row per member number since mberno is the primary key. onCreate builds the table, and
 * onUpgrade either drops and recreates it when the stored version is higher than the code's, or
 * adds the cobranded column if the existing table lacks it. The context kept from the constructor
 * is used only to reach UtilDBHelper during upgrades.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EpaycardinfoDBHelper extends SQLiteOpenHelper {

    private static final String TAG = EpaycardinfoDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "TinTinDB.db";
    private static final int DATABASE_VERSION = 2;

    private static EpaycardinfoDBHelper instance;
    private Context context;

    public static final String TABLE_EPAY = "epaycardinfo";
    public static final String COL_MBERNO = "mberno";
    public static final String COL_TOKEN = "token";
    public static final String COL_ORDERNO = "orderno";
    public static final String COL_STATUS = "status";
    public static final String COL_CARDNO = "cardno";
    public static final String COL_CARDNAME = "cardname";
    public static final String COL_ISDEFAULT = "isdefault";
    public static final String COL_UPDATEDT = "updatedt";
    public static final String COL_CREATEDT = "createdt";
    public static final String COL_RESERVE = "reserve";
    public static final String COL_CARDTYPE = "cardtype";
    public static final String COL_BANKNO = "bankno";
    public static final String COL_COBRANDED = "cobranded";

    /**
     * With mberno as primary key a member has one card row; inserting a second row for the same
     * member fails instead of adding a card.
     */
    static final String CREATE_EPAY_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_EPAY + "(" + COL_MBERNO + " TEXT PRIMARY KEY, "
            + COL_TOKEN + " TEXT, "
            + COL_ORDERNO + " TEXT, "
            + COL_STATUS + " TEXT, "
            + COL_CARDNO + " TEXT, "
            + COL_CARDNAME + " TEXT, "
            + COL_ISDEFAULT + " TEXT, "
            + COL_UPDATEDT + " DATE, "
            + COL_CREATEDT + " DATE, "
            + COL_RESERVE + " TEXT, "
            + COL_CARDTYPE + " TEXT,"
            + COL_BANKNO + " TEXT, "
            + COL_COBRANDED + " TEXT"
            + ")";

    private EpaycardinfoDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * synchronized keeps concurrent first calls from building two helpers; the first caller's
     * context is the one kept.
     */
    public static synchronized EpaycardinfoDBHelper getHelper(Context context)
    {
        if (instance == null)
            instance = new EpaycardinfoDBHelper(context);

        return instance;
    }

    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_EPAY_TABLE);
        Log.d(TAG, EcmemberDBHelper.TABLE_MEMBER + " Database tables created");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored version higher than the code's: the table is dropped with all its rows and
        // rebuilt empty.
        if(oldVersion > newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPAY);
            onCreate(db);
        }else {
            UtilDBHelper dbHepler = UtilDBHelper.getHelper(context);
            // The existence check keeps the ALTER from running twice, which would fail with a
            // duplicate column error.
            if(!dbHepler.isColumnExistsInTable(db,TABLE_EPAY,COL_COBRANDED))
            {
                Log.d(TAG," ADD TABLE "+TABLE_EPAY+", COLUMN: "+COL_COBRANDED);
                // DEFAULT '' gives rows that existed before the ALTER an empty string in cobranded
                // rather than NULL.
                db.execSQL("ALTER TABLE " + TABLE_EPAY + " ADD COLUMN "+ COL_COBRANDED+" TEXT DEFAULT ''");
            }
        }
    }
}
