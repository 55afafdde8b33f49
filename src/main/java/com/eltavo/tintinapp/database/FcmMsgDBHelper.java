/*
 * Describes the fcmmsg table with column-name constants and a CREATE statement, and opens the
 * shared SQLCipher file TinTinDB.db at version 2. getHelper hands out one lazily built instance.
 * onCreate builds the table. When the version goes up, onUpgrade asks UtilDBHelper whether each of
 * msgid, notifyDateTime, htmlbody and mberno exists and adds only the missing ones, so it can run
 * against an old or a current table without failing. When oldVersion exceeds newVersion, the table
 * is dropped and rebuilt, and its stored rows are lost.
 */
package com.eltavo.tintinapp.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class FcmMsgDBHelper extends SQLiteOpenHelper {

    public static final String FCMMSG_TABLE = "fcmmsg";

    public static final String ID_COL = "id";
    public static final String TITLE_COL = "title_o";
    public static final String BODY_COL = "body";
    public static final String TOPIC_COL = "topic";
    public static final String IMGURL_COL = "imgurl";
    public static final String RECVTIME_COL = "recvtime";
    public static final String LINKURL_COL = "linkurl";
    public static final String ISREADED_COL = "isread";
    public static final String MSGID_COL = "msgid";
    public static final String NOTIFYDATETIME_COL = "notifyDateTime";    //這可以是已過去的日期
    public static final String HTMLBODY_COL = "htmlbody";
    public static final String MBERNO_COL = "mberno";

    private static final String TAG = FcmMsgDBHelper.class.getSimpleName();

    /**
     * The same file name and version appear in every helper here, so they all open one database
     * and one stored version number.
     */
    private static final String DATABASE_NAME = "TinTinDB.db";
    private Context context;
    private static FcmMsgDBHelper instance;

    private static final int DATABASE_VERSION = 2;

    /**
     * Package-private so UtilDBHelper.onCreate can run the same statement, and IF NOT EXISTS makes
     * a second run over an existing table do nothing.
     */
    static final String CREATE_FCMMSG_TABLE =
            "CREATE TABLE IF NOT EXISTS " + FCMMSG_TABLE + "(" +
                    ID_COL + " INTEGER PRIMARY KEY, " +
                    TITLE_COL + " TEXT, " +
                    BODY_COL + " TEXT, " +
                    TOPIC_COL + " TEXT, " +
                    IMGURL_COL + " TEXT, " +
                    RECVTIME_COL + " DATE, " +
                    LINKURL_COL + " TEXT, " +
                    ISREADED_COL + " INTEGER," +
                    MSGID_COL + " TEXT, " +
                    NOTIFYDATETIME_COL + " DATE, " +
                    HTMLBODY_COL + " TEXT DEFAULT '', " +
                    MBERNO_COL + " TEXT DEFAULT ''" +
                    " )";

    /**
     * Private so instances come only from getHelper; the context is kept for onUpgrade, which
     * needs it to reach UtilDBHelper.
     */
    private FcmMsgDBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Synchronized so two first calls cannot build two instances; after the first call the context
     * argument is ignored, and the first caller's context stays in use.
     */
    public static synchronized FcmMsgDBHelper getHelper(Context context) {
        if(instance == null)
            instance = new FcmMsgDBHelper(context);
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立資料表
        db.execSQL(CREATE_FCMMSG_TABLE);
        Log.d(TAG, "fcmmsg Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version going down: the table is dropped and recreated empty, losing all stored
        // messages.
        if(oldVersion > newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " +  FCMMSG_TABLE);
            onCreate(db);
        }
        else {

            // The check runs on the db handle passed in, which is already open inside the upgrade,
            // so no second connection is needed.
            UtilDBHelper uHelper = UtilDBHelper.getHelper(context);
            boolean isexist = false;
            // update fcmmsg ver 2

            isexist = uHelper.isColumnExistsInTable(db, FcmMsgDBHelper.FCMMSG_TABLE, FcmMsgDBHelper.MSGID_COL);
            // Each column is added only when the check returns false; a table created by the
            // version 2 statement already has all four, so every branch is skipped.
            if(isexist == false)
            {
                // add msgid
                Log.d(TAG, " xxxxxxxx ADD TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + ", COLUMN: " + FcmMsgDBHelper.MSGID_COL);
                // Existing rows get '' in the new text columns because of DEFAULT ''.
                String alter_fcmmsg = "ALTER TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + " ADD COLUMN " + MSGID_COL + " TEXT DEFAULT ''";
                db.execSQL(alter_fcmmsg);

            }

            isexist = uHelper.isColumnExistsInTable(db, FcmMsgDBHelper.FCMMSG_TABLE, FcmMsgDBHelper.NOTIFYDATETIME_COL);
            if(isexist == false)
            {
                // add notifyDateTime
                Log.d(TAG, " xxxxxxxx ADD TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + ", COLUMN: " + FcmMsgDBHelper.NOTIFYDATETIME_COL);
                // notifyDateTime is added with no default, so rows that existed before the upgrade
                // hold NULL there.
                String alter_fcmmsg = "ALTER TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + " ADD COLUMN " + NOTIFYDATETIME_COL + " DATE";
                db.execSQL(alter_fcmmsg);

            }

            isexist = uHelper.isColumnExistsInTable(db, FcmMsgDBHelper.FCMMSG_TABLE, FcmMsgDBHelper.HTMLBODY_COL);
            if(isexist == false)
            {
                // add htmlbody
                Log.d(TAG, " xxxxxxxx ADD TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + ", COLUMN: " + FcmMsgDBHelper.HTMLBODY_COL);
                String alter_fcmmsg = "ALTER TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + " ADD COLUMN " + HTMLBODY_COL + " TEXT DEFAULT ''";
                db.execSQL(alter_fcmmsg);
            }

            isexist = uHelper.isColumnExistsInTable(db, FcmMsgDBHelper.FCMMSG_TABLE, FcmMsgDBHelper.MBERNO_COL);
            if(isexist == false)
            {
                // add mberno
                Log.d(TAG, " xxxxxxxx ADD TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + ", COLUMN: " + FcmMsgDBHelper.MBERNO_COL);
                String alter_fcmmsg = "ALTER TABLE " + FcmMsgDBHelper.FCMMSG_TABLE + " ADD COLUMN " + MBERNO_COL + " TEXT DEFAULT ''";
                db.execSQL(alter_fcmmsg);
            }

        }
    }
}
