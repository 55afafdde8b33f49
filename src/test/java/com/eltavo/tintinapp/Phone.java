package com.eltavo.tintinapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** What the account tests share: a freshly installed app, the fake backend, and waiting for replies. */
public final class Phone {

    private static final Class<?>[] HELPERS = {UtilDBHelper.class, EcmemberDBHelper.class, ShopDBHelper.class,
            EpaycardinfoDBHelper.class, FcmMsgDBHelper.class, MagItemCatalogDBHelper.class, EcdTicketNotifyDBHelper.class};

    private Phone() {
    }

    /** A new install: the store singletons of earlier tests forgotten, empty prefs, the backend reseeded. */
    public static void freshInstall() throws Exception {
        freshStore();
        FakeBackend.start().reset();
    }

    /** The local store of a new install (no key, no file), the app started again; the backend left as it is. */
    public static BaseApplication freshStore() throws Exception {
        forgetStore();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("TinTinDB.db");
        app.onCreate();
        return app;
    }

    /** A later start of the app: a new process (no store singletons) on the same files and preferences. */
    public static BaseApplication restart() throws Exception {
        forgetStore();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** The seeded member tintin01, stored and logged in as LoginActivity leaves it, without the network. */
    public static void logInOffline() {
        Ecmember m = new Ecmember();
        m.setMberno("tintin01");
        m.setName("王小明");
        m.setYear("1990");
        m.setMonth("05");
        m.setDay("20");
        m.setMobile("0912345678");
        m.setPhonecode("");
        m.setPos_mberno("");
        new EcmemberDao(RuntimeEnvironment.getApplication()).save(m);
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
    }

    /** Logs in through the log-in screen, as the member would. */
    public static void logIn(String id, String pw) throws Exception {
        com.eltavo.tintinapp.activity.LoginActivity login =
                org.robolectric.Robolectric.buildActivity(com.eltavo.tintinapp.activity.LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txt_login_id)).setText(id);
        ((TextView) login.findViewById(R.id.txt_login_pw)).setText(pw);
        login.findViewById(R.id.btn_login).performClick();
        await(login::isFinishing);
    }

    /** Forgets the store singletons, so that the next test's app opens its own files (call it in @After too). */
    public static void forgetStore() throws Exception {
        for (Class<?> helper : HELPERS) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null) instance.close();
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds or 6 s pass. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main looper and background tasks run for about that long. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the open dialog's view with this id name (e.g. "alertTitle", "message"), or null. */
    public static String dialogText(String idName) {
        Dialog d = openDialog();
        if (d == null) return null;
        for (String pkg : new String[]{d.getContext().getPackageName(), "android"}) {
            int id = d.getContext().getResources().getIdentifier(idName, "id", pkg);
            TextView v = id == 0 ? null : d.findViewById(id);
            if (v != null) return v.getText().toString();
        }
        return null;
    }

    /** The last shown dialog that is still open, or null. */
    public static Dialog openDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The class name of the next activity the screen started, or null. */
    public static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }
}
