/*
 * Describes the shop table and opens the shared TinTinDB.db at version 2 through one lazily built
 * instance. onCreate builds the table. On a version increase, onUpgrade checks ltc and picurl
 * through UtilDBHelper and adds whichever is missing, so tables at either schema end up with both
 * columns. When oldVersion exceeds newVersion, the table is dropped and rebuilt, losing every
 * stored shop.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ShopDBHelper extends SQLiteOpenHelper {

    public static final String SHOP_TABLE = "shop";

    public static final String ID_COL = "id";  //pk, 由backend產生的 shop id
    public static final String NAME_COL = "name";
    public static final String PHONE_COL = "phone";
    public static final String ADDRESS_COL = "address";
    public static final String TIMERUN_COL = "timerun";
    public static final String TIMEUP_COL = "timeup";
    public static final String HI_COL = "hi";
    public static final String METRO_COL = "metro";
    public static final String PARK_COL = "park";
    public static final String LAT_COL = "lat";
    public static final String LNG_COL = "lng";
    public static final String ORDER_COL = "ord";
    public static final String LTC_COL = "ltc";          //ltc 分屬六店的子店時，以此欄串子店
    public static final String PICURL_COL = "picurl";         //picurl展示店照


    private static final String TAG = ShopDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "TinTinDB.db";
    private Context context;
    private static ShopDBHelper instance;

    private static final int DATABASE_VERSION = 2;

    /**
     * SQLite gives VARCHAR(n) text affinity and does not enforce the length, so the sizes here do
     * not truncate or reject longer values.
     */
    static final String CREATE_SHOP_TABLE =
            "CREATE TABLE IF NOT EXISTS " + SHOP_TABLE +
                    " (" + ID_COL + " VARCHAR(3) PRIMARY KEY, " +
                    NAME_COL + " VARCHAR(32), " +
                    PHONE_COL + " VARCHAR(15), " +
                    ADDRESS_COL + " VARCHAR(80), " +
                    TIMERUN_COL + " VARCHAR(6), " +
                    TIMEUP_COL + " VARCHAR(6), " +
                    HI_COL + " VARCHAR(1), " +
                    METRO_COL + " VARCHAR(1), " +
                    PARK_COL + " INTEGER, " +
                    LAT_COL + " TEXT, " +   //經緯度用text 兩個連起來0,0容易有問題
                    LNG_COL + " TEXT, " +
                    ORDER_COL + " INTEGER, " +
                    LTC_COL + " TEXT," +
                    PICURL_COL + " VARCHAR(300)" +
                    ")";

    /**
     * The constructor is private so instances come only from getHelper; the context is kept for
     * onUpgrade to obtain UtilDBHelper.
     */
    private ShopDBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Synchronized so concurrent first calls share one instance; later context arguments are
     * ignored.
     */
    public static synchronized ShopDBHelper getHelper(Context context) {
        if(instance == null)
            instance = new ShopDBHelper(context);
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立資料表
        db.execSQL(CREATE_SHOP_TABLE);
        Log.d(TAG, "shop Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Downgrade: the table is dropped and recreated from CREATE_SHOP_TABLE.
        if(oldVersion > newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " +  SHOP_TABLE);
            onCreate(db);
        }
        else {

            // The column checks use the db handle given to onUpgrade, so they read the file being
            // upgraded.
            UtilDBHelper uHelper = UtilDBHelper.getHelper(context);
            boolean isexist = false;

            isexist = uHelper.isColumnExistsInTable(db, SHOP_TABLE, LTC_COL);
            // Skipped when ltc is already present, as in any table built by the current CREATE
            // statement.
            if(isexist == false)
            {
                // add ltc
                Log.d(TAG, " ADD TABLE " + SHOP_TABLE + ", COLUMN: " + LTC_COL);
                // Rows that existed before this change get '' for ltc.
                String add_col_ltc = "ALTER TABLE " + SHOP_TABLE + " ADD COLUMN " + LTC_COL + " TEXT DEFAULT ''";
                db.execSQL(add_col_ltc);
            }


            isexist = uHelper.isColumnExistsInTable(db, ShopDBHelper.SHOP_TABLE, ShopDBHelper.PICURL_COL);
            if(isexist == false)
            {
                // add picurl
                Log.d(TAG, " ADD TABLE " + ShopDBHelper.SHOP_TABLE + ", COLUMN: " + ShopDBHelper.PICURL_COL);
                // No default here, so existing shops have NULL picurl until they are rewritten.
                String add_col_pic = "ALTER TABLE " + ShopDBHelper.SHOP_TABLE + " ADD COLUMN " + ShopDBHelper.PICURL_COL + " VARCHAR(300) ";
                db.execSQL(add_col_pic);
            }

        }

    }
}
