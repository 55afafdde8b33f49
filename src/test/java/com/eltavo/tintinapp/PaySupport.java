package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;


import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import fakebackend.FakeBackend;
import fakebackend.Json;

/** For the payment tests: a fresh local store with tintin01 logged in, waiting for replies, the cashier. */
public final class PaySupport {
    private static final String TAG = PaySupport.class.getSimpleName();
    private PaySupport() {
    }

    /** Reseeds the backend and starts the app's store anew (its helpers are process-wide) with tintin01 logged in. */
    public static void loggedIn() throws Exception {
        FakeBackend.start().reset();
        forgetStore();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("TinTinDB.db");
        app.onCreate();
        Ecmember m = new Ecmember();
        m.setMberno("tintin01");
        m.setName("王小明");
        new EcmemberDao(app).save(m);
        new SessionManager(app).setLogin(true);
    }

    /** Closes the store's process-wide helpers, which would outlive the test's application (call it in @After). */
    public static void forgetStore() throws Exception {
        Phone.forgetStore();
    }

    /** Runs the main looper until the value is there (network replies come on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (int i = 0; i < 400 && (v == null || Boolean.FALSE.equals(v)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            v = value.get();
        }
        return v;
    }

    /** No request of the app is waiting for its reply (a late poll reply cancels the shared request tag). */
    public static boolean noRequestPending() {
        int[] pending = {0};
        com.eltavo.tintinapp.application.BaseApplication.getInstance().getRequestQueue().cancelAll(r -> ++pending[0] < 0);
        return pending[0] == 0;
    }

    /** A cashier's action on the fake backend, e.g. pos("pay", "barcode", b, "amount", "300"). */
    public static Map<String, Object> pos(String action, String... kv) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) args.put(kv[i], kv[i + 1]);
        return Json.parseObject(FakeBackend.start().pos(action, args));
    }
}
