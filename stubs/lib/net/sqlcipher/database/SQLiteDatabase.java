// Stand-in for SQLCipher: hands every call on to android.database.sqlite and does not encrypt. The
// passphrase is still honoured: its SHA-256 is kept in a one-row table on first open, and a later
// open with another passphrase fails with "file is not a database" as an encrypted file would.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.util.Log;

import net.sqlcipher.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SQLiteDatabase {
    private static final String TAG = SQLiteDatabase.class.getSimpleName();
    private static final String KEY_TABLE = "stand_in_passphrase";

    private final android.database.sqlite.SQLiteDatabase db;

    /** Callers pass null; no factory is used. */
    public interface CursorFactory {
    }

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: android.database.sqlite needs no native library of its own here. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        android.database.sqlite.SQLiteDatabase db;
        try {
            // The factory argument is ignored and the file is opened unencrypted, unlike
            // SQLCipher, which keys the file with the passphrase.
            db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
        try {
            checkPassphrase(db, password == null ? "" : password);
        } catch (RuntimeException e) {
            db.close();
            throw e instanceof android.database.SQLException ? wrap((android.database.SQLException) e) : e;
        }
        return new SQLiteDatabase(db);
    }

    private static void checkPassphrase(android.database.sqlite.SQLiteDatabase db, String password) {
        String hash = sha256(password);
        // This adds a table that SQLCipher never creates, so it appears in the file's schema and
        // in any query over sqlite_master.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + "(hash TEXT)");
        String stored = null;
        android.database.Cursor c = db.rawQuery("SELECT hash FROM " + KEY_TABLE + " LIMIT 1", null);
        try {
            if (c.moveToNext())
                stored = c.getString(0);
        } finally {
            c.close();
        }
        if (stored == null) {
            db.execSQL("INSERT INTO " + KEY_TABLE + "(hash) VALUES (?)", new Object[]{hash});
        } else if (!stored.equals(hash)) {
            Log.w(TAG, "passphrase does not match " + db.getPath());
            throw new SQLiteException("file is not a database", null);
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static SQLiteException wrap(android.database.SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    /**
     * Package-private here, whereas SQLCipher's getVersion and setVersion are public, so only code
     * in this package can read or set the version.
     */
    int getVersion() {
        return db.getVersion();
    }

    void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new KeyedCursor(db.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return new KeyedCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    /** Like Android's insert: a failed insert is logged and gives -1. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    private static final class KeyedCursor extends CursorWrapper implements Cursor {
        KeyedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
