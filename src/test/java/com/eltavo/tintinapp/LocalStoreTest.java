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
import com.eltavo.tintinapp.database.EcdTicketNotifyDBHelper;
import com.eltavo.tintinapp.database.EcmemberDBHelper;
import com.eltavo.tintinapp.database.EpaycardinfoDBHelper;
import com.eltavo.tintinapp.database.FcmMsgDBHelper;
import com.eltavo.tintinapp.database.MagItemCatalogDBHelper;
import com.eltavo.tintinapp.database.ShopDBHelper;
import com.eltavo.tintinapp.database.UtilDBHelper;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.DBKey;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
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
    private static final String DATABASE_NAME = "TinTinDB.db";
    private static final List<String> TABLES = Arrays.asList("ecmember", "shop", "epaycardinfo", "fcmmsg", "ecmcatalogs");
    // Process-wide singletons: a new process would start without them.
    private static final Class<?>[] HELPERS = {UtilDBHelper.class, EcmemberDBHelper.class, ShopDBHelper.class,
            EpaycardinfoDBHelper.class, FcmMsgDBHelper.class, MagItemCatalogDBHelper.class, EcdTicketNotifyDBHelper.class};

    private BaseApplication app;
    private SharedPreferences prefs;

    @Before
    public void firstStart() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The helpers may still hold an earlier test's context, so begin as a new install (no key,
        // no file) and start once more.
        forgetHelpers();
        prefs.edit().clear().commit();
        app.deleteDatabase(DATABASE_NAME);
        app.onCreate();
    }

    @After
    public void tearDown() throws Exception {
        forgetHelpers();
    }

    @Test
    public void firstStartStoresKeyAndMakesTables() {
        String stored = prefs.getString("dbkey", "");
        String key = DBKey.getInstance().doDecrypt(app, stored);

        assertFalse(key.isEmpty());
        assertNotEquals(key, stored);
        assertEquals(TABLES, tablesOpenedWith(key));
    }

    @Test
    public void savedMemberReadsBack() {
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

        restart();

        assertEquals(stored, prefs.getString("dbkey", ""));
        assertEquals("A123456789", new EcmemberDao(app).getAllEcmember().getMberno());
    }

    @Test
    public void keyThatCannotOpenFileStartsDatabaseOver() throws Exception {
        new EcmemberDao(app).save(member());
        prefs.edit().putString("dbkey", DBKey.getInstance().doEncrypt(app, "another-key")).commit();

        restart();

        assertNull(new EcmemberDao(app).getAllEcmember());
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

    // A later start of the app: a new process (no helpers) on the same files and preferences.
    private void restart() throws Exception {
        forgetHelpers();
        app.onCreate();
    }

    private void forgetHelpers() throws Exception {
        for (Class<?> helper : HELPERS) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null)
                instance.close();
            field.set(null, null);
        }
    }

    private List<String> tablesOpenedWith(String key) {
        File file = app.getDatabasePath(DATABASE_NAME);
        assertTrue(file.exists());
        List<String> found = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, key, null);
        try {
            for (String table : TABLES)
                if (UtilDBHelper.getHelper(app).isTableExists(db, table, key, false))
                    found.add(table);
        } finally {
            db.close();
        }
        return found;
    }
}
