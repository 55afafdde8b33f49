// Stand-in for SQLCipher: its cursor type, the Android cursor the stand-in's queries hand back.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
