// Stand-in for SQLCipher: the library's base database error, thrown by the stand-in when SQLite fails.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
