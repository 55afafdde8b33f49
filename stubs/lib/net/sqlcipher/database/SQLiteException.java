// Stand-in for SQLCipher: an SQLite failure, also a passphrase that does not match the file
// ("file is not a database").
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
