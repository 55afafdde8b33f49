package com.eltavo.tintinapp.activity;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.database.EcdTicketNotifyDBHelper;
import com.eltavo.tintinapp.database.EcmemberDBHelper;
import com.eltavo.tintinapp.database.EpaycardinfoDBHelper;
import com.eltavo.tintinapp.database.FcmMsgDBHelper;
import com.eltavo.tintinapp.database.MagItemCatalogDBHelper;
import com.eltavo.tintinapp.database.ShopDBHelper;
import com.eltavo.tintinapp.database.UtilDBHelper;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The local store's helpers are process-wide singletons: forget an earlier test's and start the app's store anew. */
final class StoreReset {
    private static final Class<?>[] HELPERS = {UtilDBHelper.class, EcmemberDBHelper.class, ShopDBHelper.class,
            EpaycardinfoDBHelper.class, FcmMsgDBHelper.class, MagItemCatalogDBHelper.class, EcdTicketNotifyDBHelper.class};

    static BaseApplication freshStore() throws Exception {
        forget();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    static void forget() throws Exception {
        for (Class<?> helper : HELPERS) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null) instance.close();
            field.set(null, null);
        }
    }
}
