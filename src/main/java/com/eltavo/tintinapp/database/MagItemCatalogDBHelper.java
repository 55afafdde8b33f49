/*
 * Describes the ecmcatalogs table and opens the shared TinTinDB.db at version 2 through one lazily
 * built instance. onCreate builds the table. On a version increase, onUpgrade uses UtilDBHelper to
 * add ccode only if it is missing, so it can run more than once safely. When oldVersion exceeds
 * newVersion, the table is dropped and rebuilt empty.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MagItemCatalogDBHelper extends SQLiteOpenHelper {

    public static final String CATALOG_TABLE = "ecmcatalogs";

    public static final String ID_COL = "cid";  //pk, 由backend產生的 id
    public static final String NAME_COL = "name";
    public static final String ORD_COL = "ord";
    public static final String CCODE_COL = "ccode";


    /**
     * The tag comes from FcmMsgDBHelper, so this class's log lines appear under that class's name.
     */
    private static final String TAG = FcmMsgDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "TinTinDB.db";
    private Context context;
    private static MagItemCatalogDBHelper instance;

    private static final int DATABASE_VERSION = 2;

    /**
     * Package-private and IF NOT EXISTS, so UtilDBHelper.onCreate can run it as well without
     * error.
     */
    static final String CREATE_CATALOG_TABLE =
            "CREATE TABLE IF NOT EXISTS " + CATALOG_TABLE + "(" +
                    ID_COL + " INTEGER PRIMARY KEY, " +
                    NAME_COL + " TEXT, " +
                    ORD_COL + " INTEGER, " +
                    CCODE_COL + " TEXT"+
                    " )";

    private MagItemCatalogDBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Synchronized lazy singleton; only the first caller's context is stored.
     */
    public static synchronized MagItemCatalogDBHelper getHelper(Context context) {
        if(instance == null)
            instance = new MagItemCatalogDBHelper(context);
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立資料表
        db.execSQL(CREATE_CATALOG_TABLE);
        Log.d(TAG, "ecmcatalogs Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade path: all catalog rows are discarded and the table is recreated.
        if(oldVersion > newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " +  CATALOG_TABLE);
            onCreate(db);
        }
        else {

            UtilDBHelper uHelper = UtilDBHelper.getHelper(context);
            boolean isexist = false;
            // update ecmcatalogs ver 2

            isexist = uHelper.isColumnExistsInTable(db, MagItemCatalogDBHelper.CATALOG_TABLE, MagItemCatalogDBHelper.CCODE_COL);
            // A table created from CREATE_CATALOG_TABLE already has ccode and skips this step.
            if(isexist == false)
            {   // add CCODE_COL
                Log.d(TAG, " xxxxxxxx ADD TABLE " + MagItemCatalogDBHelper.CATALOG_TABLE + ", COLUMN: " + MagItemCatalogDBHelper.CCODE_COL);
                // Added without a default, so catalogs stored before the upgrade read NULL for
                // ccode.
                String alter_catalog = "ALTER TABLE " + MagItemCatalogDBHelper.CATALOG_TABLE + " ADD COLUMN " + CCODE_COL + " TEXT ";
                db.execSQL(alter_catalog);
            }
        }
    }
}
