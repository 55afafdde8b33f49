package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * For tests: the local store of a new install (the process-wide DB helpers of earlier tests forgotten, the app
 * started again), the seeded member logged in, and waiting on the main looper while replies come in.
 */
public final class FreshStore {
    private static final Class<?>[] HELPERS = {UtilDBHelper.class, EcmemberDBHelper.class, ShopDBHelper.class,
            EpaycardinfoDBHelper.class, FcmMsgDBHelper.class, MagItemCatalogDBHelper.class, EcdTicketNotifyDBHelper.class};

    public static BaseApplication start() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        for (Class<?> helper : HELPERS) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null) instance.close();
            field.set(null, null);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("TinTinDB.db");
        app.onCreate();
        return app;
    }

    /** The seeded member tintin01, stored and logged in as LoginActivity leaves it. */
    public static void logIn() {
        Ecmember m = new Ecmember();
        m.setMberno("tintin01");
        m.setName("王小明");
        new EcmemberDao(RuntimeEnvironment.getApplication()).save(m);
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
    }

    /** Lets the main looper and background tasks run for about that long. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
