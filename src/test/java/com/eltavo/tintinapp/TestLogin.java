package com.eltavo.tintinapp;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.database.EcdTicketNotifyDBHelper;
import com.eltavo.tintinapp.database.EcmemberDBHelper;
import com.eltavo.tintinapp.database.EpaycardinfoDBHelper;
import com.eltavo.tintinapp.database.FcmMsgDBHelper;
import com.eltavo.tintinapp.database.MagItemCatalogDBHelper;
import com.eltavo.tintinapp.database.ShopDBHelper;
import com.eltavo.tintinapp.database.UtilDBHelper;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** For tests: the state a log-in of the seeded member tintin01 leaves, on a fresh local store. */
public final class TestLogin {
    private static final Class<?>[] HELPERS = {UtilDBHelper.class, EcmemberDBHelper.class, ShopDBHelper.class,
            EpaycardinfoDBHelper.class, FcmMsgDBHelper.class, MagItemCatalogDBHelper.class, EcdTicketNotifyDBHelper.class};

    private TestLogin() {
    }

    public static Ecmember tintin01() throws Exception {
        // the store's helpers are process-wide and may hold an earlier test's context
        for (Class<?> helper : HELPERS) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null) instance.close();
            field.set(null, null);
        }
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().remove("dbkey").commit();
        app.deleteDatabase("TinTinDB.db");
        app.onCreate();
        Ecmember m = new Ecmember();
        m.setMberno("tintin01");
        m.setName("王小明");
        m.setYear("1990");
        m.setMonth("05");
        m.setDay("20");
        m.setMobile("0912345678");
        m.setPhonecode("");
        m.setPos_mberno("");
        new EcmemberDao(app).save(m);
        new SessionManager(app).setLogin(true);
        return m;
    }
}
