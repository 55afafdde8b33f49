// Stand-in for SQLCipher: a compiled statement, handed on to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Unlike SQLCipher's statement, this has no execute, bindNull or close; only these three calls
 * exist.
 */
public class SQLiteStatement {
    private static final String TAG = SQLiteStatement.class.getSimpleName();

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }
}
