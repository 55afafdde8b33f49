/*
 * Singleton SQLCipher open helper for the ecmember table in the same TinTinDB.db file, version 2.
 * The member number is the primary key; most columns are TEXT, with dates declared DATE and bonus
 * INTEGER. onCreate builds the full table. onUpgrade drops and recreates it when the stored
 * version is higher than the code's, and otherwise adds any of phonecode, promoshop and pos_mberno
 * that the existing table lacks, asking UtilDBHelper first whether each column exists.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EcmemberDBHelper extends SQLiteOpenHelper {

    private static final String TAG = EcmemberDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "TinTinDB.db";
    private static final int DATABASE_VERSION = 2;

    private static EcmemberDBHelper instance;
    /**
     * Kept from the constructor so onUpgrade can obtain UtilDBHelper.
     */
    private Context context;

    public static final String TABLE_MEMBER = "ecmember";
    public static final String COL_MBERNO = "mberno";
    public static final String COL_NAME = "name";
    public static final String COL_IDNO = "idno";
    public static final String COL_SEX = "sex";
    public static final String COL_PASSWD = "passwd";
    public static final String COL_TELNO = "telno";
    public static final String COL_MOBILE = "mobile";
    public static final String COL_YEAR = "year";
    public static final String COL_MONTH = "month";
    public static final String COL_DAY = "day";
    public static final String COL_CAREER = "career"; //job
    public static final String COL_EDUCATION = "education";
    public static final String COL_INCOME = "income";
    public static final String COL_CHILDREN = "children";
    public static final String COL_EMAIL1 = "email1";
    public static final String COL_EMAIL2 = "email2";
    public static final String COL_ZIPCODE = "zipcode";
    public static final String COL_CITY = "city";
    public static final String COL_AREA = "area";
    public static final String COL_KIND = "kind";

    public static final String COL_ADDRESS = "address";
    /**
     * Three fixed groups of name, year, month and day columns; babynum is a separate text column
     * and does not limit them.
     */
    public static final String COL_BABYNUM = "babynum";
    public static final String COL_BABY1NAME = "baby1name";
    public static final String COL_BABY1YEAR = "baby1year";
    public static final String COL_BABY1MONTH = "baby1month";
    public static final String COL_BABY1DAY = "baby1day";
    public static final String COL_BABY2NAME = "baby2name";
    public static final String COL_BABY2YEAR = "baby2year";
    public static final String COL_BABY2MONTH = "baby2month";
    public static final String COL_BABY2DAY = "baby2day";
    public static final String COL_BABY3NAME = "baby3name";
    public static final String COL_BABY3YEAR = "baby3year";
    public static final String COL_BABY3MONTH = "baby3month";
    public static final String COL_BABY3DAY = "baby3day";
    public static final String COL_DATETIME = "datetime";
    public static final String COL_DATETIMEUP = "datetimeup";
    public static final String COL_VICHY = "vichy";
    public static final String COL_BONUS = "bonus";
    public static final String COL_ISEDM = "isedm";
    public static final String COL_UID = "uid";

    public static final String COL_ENABLED = "enabled";
    public static final String COL_EXPIRED = "expired";
    public static final String COL_REMARK = "remark";
    /**
     * These three columns are in the create statement and are also added by onUpgrade when an
     * existing table lacks them, so both paths end with the same columns.
     */
    public static final String COL_PHONECODE = "phonecode";
    public static final String COL_PROMOSHOP = "promoshop";
    public static final String COL_POS_MBERNO = "pos_mberno";


    /**
     * mberno is TEXT PRIMARY KEY, so a second insert with the same member number fails; DATE
     * columns get numeric affinity and are not checked as dates.
     */
    static final String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MEMBER + "(" + COL_MBERNO + " TEXT PRIMARY KEY, "
            + COL_NAME + " TEXT, "
            + COL_IDNO + " TEXT, "
            + COL_SEX + " TEXT, "
            + COL_PASSWD + " TEXT, "
            + COL_TELNO + " TEXT, "
            + COL_MOBILE + " TEXT, "
            + COL_YEAR + " TEXT, "
            + COL_MONTH + " TEXT, "
            + COL_DAY + " TEXT, "
            + COL_CAREER + " TEXT, "
            + COL_EDUCATION + " TEXT, "
            + COL_INCOME + " TEXT, "
            + COL_CHILDREN + " TEXT, "
            + COL_EMAIL1 + " TEXT, "
            + COL_EMAIL2 + " TEXT, "
            + COL_ZIPCODE + " TEXT, "
            + COL_CITY + " TEXT, "
            + COL_AREA + " TEXT, "
            + COL_KIND + " TEXT, "
            + COL_ADDRESS + " TEXT, "
            + COL_BABYNUM + " TEXT, "
            + COL_BABY1NAME + " TEXT, "
            + COL_BABY1YEAR + " TEXT, "
            + COL_BABY1MONTH + " TEXT, "
            + COL_BABY1DAY + " TEXT, "
            + COL_BABY2NAME + " TEXT, "
            + COL_BABY2YEAR + " TEXT, "
            + COL_BABY2MONTH + " TEXT, "
            + COL_BABY2DAY + " TEXT, "
            + COL_BABY3NAME + " TEXT, "
            + COL_BABY3YEAR + " TEXT, "
            + COL_BABY3MONTH + " TEXT, "
            + COL_BABY3DAY + " TEXT, "
            + COL_DATETIME + " DATE, "
            + COL_DATETIMEUP + " DATE, "
            + COL_VICHY + " TEXT, "
            + COL_BONUS + " INTEGER, "
            + COL_ISEDM + " TEXT," + COL_UID + " TEXT,"+ COL_ENABLED + " TEXT, "
            + COL_EXPIRED + " DATE,"
            + COL_REMARK + " TEXT, "
            + COL_PHONECODE + " TEXT,"
            + COL_PROMOSHOP + " TEXT,"
            + COL_POS_MBERNO + " TEXT"
            + ")";

    private EcmemberDBHelper(Context context)
    {
        // The version is stored in the database file itself, so onCreate and onUpgrade run only
        // when a helper opens the file while its stored version differs from this one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized EcmemberDBHelper getHelper(Context context)
    {
        // synchronized keeps concurrent first calls from building two helpers; the first caller's
        // context is the one kept.
        if (instance == null)
            instance = new EcmemberDBHelper(context);

        return instance;
    }

    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_LOGIN_TABLE);
        Log.d(TAG, TABLE_MEMBER + " Database tables created");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Stored version higher than the code's: the table is dropped with all its rows and
        // rebuilt empty.
        if(oldVersion > newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBER);
            onCreate(db);
        }
        else
        {
            // Otherwise missing columns are added in place, keeping existing rows, which get NULL
            // in each new column.
            UtilDBHelper dbHepler = UtilDBHelper.getHelper(context);

            // Checking first makes each step safe to repeat: an ALTER TABLE ADD COLUMN for a
            // column that already exists fails with a duplicate column error.
            if(!dbHepler.isColumnExistsInTable(db,TABLE_MEMBER,COL_PHONECODE))
            {
                Log.d(TAG," ADD TABLE "+TABLE_MEMBER+", COLUMN: "+COL_PHONECODE);
                db.execSQL("ALTER TABLE " + TABLE_MEMBER + " ADD COLUMN "+ COL_PHONECODE+" TEXT");
            }
            // Each column is checked on its own, so a table holding only some of the three gets
            // just the missing ones.
            if(!dbHepler.isColumnExistsInTable(db,TABLE_MEMBER,COL_PROMOSHOP))
            {
                Log.d(TAG," ADD TABLE "+TABLE_MEMBER+", COLUMN: "+COL_PROMOSHOP);
                db.execSQL("ALTER TABLE " + TABLE_MEMBER + " ADD COLUMN "+ COL_PROMOSHOP+" TEXT");
            }
            if(!dbHepler.isColumnExistsInTable(db,TABLE_MEMBER,COL_POS_MBERNO))
            {
                Log.d(TAG," ADD TABLE "+TABLE_MEMBER+", COLUMN: "+COL_POS_MBERNO);
                db.execSQL("ALTER TABLE " + TABLE_MEMBER + " ADD COLUMN "+ COL_POS_MBERNO+" TEXT");
            }
        }
    }
}
