// Stand-in for SQLCipher: opens the named file of the app's database folder with a passphrase
// through the stand-in SQLiteDatabase and calls onCreate/onUpgrade/onOpen on the subclass.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private static final String TAG = SQLiteOpenHelper.class.getSimpleName();

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    /** Called whenever the file's version differs from the helper's, lower or higher. */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen() && !database.isReadOnly())
            return database;
        File file = context.getDatabasePath(name);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, factory);
        try {
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0)
                        onCreate(db);
                    else
                        onUpgrade(db, current, version);
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        return db;
    }

    /** As on Android, the readable database is the writable one. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen())
            database.close();
        database = null;
    }
}
