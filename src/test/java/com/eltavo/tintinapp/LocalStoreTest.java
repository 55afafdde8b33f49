/*
 * Tests how BaseApplication sets up its encrypted local database at start. Before each test,
 * Phone.freshStore closes and nulls the process-wide DB helper singletons, clears preferences,
 * deletes the file and runs onCreate again. After each test, the singletons are forgotten again.
 * Tests decrypt the stored key with DBKey and open the file directly with it to list the tables.
 * They save and read a member through EcmemberDao and use Phone.restart, which keeps files and
 * preferences, to act as a later start.
 */
package com.eltavo.tintinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.database.UtilDBHelper;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The encrypted local store as BaseApplication sets it up at start: key, tables, member row, and
 * the reset when the stored key no longer opens the file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private static final String TAG = LocalStoreTest.class.getSimpleName();
    /**
     * The file name must match the one Phone deletes, or a fresh start would keep the old file.
     */
    private static final String DATABASE_NAME = "TinTinDB.db";
    /**
     * The order counts, because tablesOpenedWith returns tables in this order and the tests
     * compare whole lists.
     */
    private static final List<String> TABLES = Arrays.asList("ecmember", "shop", "epaycardinfo", "fcmmsg", "ecmcatalogs");

    private BaseApplication app;
    private SharedPreferences prefs;

    @Before
    public void firstStart() throws Exception {
        // The helpers may still hold an earlier test's context, so begin as a new install (no key,
        // no file) and start once more.
        app = Phone.freshStore();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        // The helpers outlive the test's application, so they are closed here so that the next
        // test opens its own file.
        Phone.forgetStore();
    }

    @Test
    public void firstStartStoresKeyAndMakesTables() {
        String stored = prefs.getString("dbkey", "");
        String key = DBKey.getInstance().doDecrypt(app, stored);

        assertFalse(key.isEmpty());
        // The preference must not hold the raw key, only its encrypted form.
        assertNotEquals(key, stored);
        // Opening the file directly with the decrypted key shows that this is the key the file was
        // made with.
        assertEquals(TABLES, tablesOpenedWith(key));
    }

    @Test
    public void savedMemberReadsBack() {
        // The test requires a positive return from save as its sign of success.
        assertTrue(new EcmemberDao(app).save(member()) > 0);

        Ecmember read = new EcmemberDao(app).getAllEcmember();
        assertEquals("A123456789", read.getMberno());
        assertEquals("王小明", read.getName());
        assertEquals(120, read.getBonus());
        assertEquals("P0001", read.getPos_mberno());
    }

    @Test
    public void laterStartWithStoredKeyKeepsMember() throws Exception {
        new EcmemberDao(app).save(member());
        String stored = prefs.getString("dbkey", "");

        // Prefs and file survive the restart, so the app must reuse the stored key unchanged and
        // keep the row.
        Phone.restart();

        assertEquals(stored, prefs.getString("dbkey", ""));
        assertEquals("A123456789", new EcmemberDao(app).getAllEcmember().getMberno());
    }

    @Test
    public void keyThatCannotOpenFileStartsDatabaseOver() throws Exception {
        new EcmemberDao(app).save(member());
        // commit() writes at once, so the restart below reads the replaced key: an encrypted key
        // that did not make this file.
        prefs.edit().putString("dbkey", DBKey.getInstance().doEncrypt(app, "another-key")).commit();

        Phone.restart();

        // No member row means the old file's contents are gone.
        assertNull(new EcmemberDao(app).getAllEcmember());
        // All five tables open under the new key, so the database was made again with it.
        assertEquals(TABLES, tablesOpenedWith("another-key"));
    }

    private Ecmember member() {
        Ecmember m = new Ecmember();
        m.setMberno("A123456789");
        m.setName("王小明");
        m.setBonus(120);
        m.setPos_mberno("P0001");
        return m;
    }

    private List<String> tablesOpenedWith(String key) {
        File file = app.getDatabasePath(DATABASE_NAME);
        assertTrue(file.exists());
        List<String> found = new ArrayList<>();
        // The file is opened with the given key outside the app's helpers, so the check depends
        // only on the key.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, key, null);
        try {
            for (String table : TABLES)
                if (UtilDBHelper.getHelper(app).isTableExists(db, table, key, false))
                    found.add(table);
        } finally {
            // The handle is closed even when a check throws, so the file is not left open for the
            // next test.
            db.close();
        }
        return found;
    }
}
