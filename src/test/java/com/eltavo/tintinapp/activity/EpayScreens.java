package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** The e-pay screens' tests: a fresh local store, a logged-in member and the fake backend; screens are driven as the phone would. */
public abstract class EpayScreens {

    protected FakeBackend fb;
    protected BaseApplication app;

    @Before
    public void freshStart() throws Exception {
        fb = FakeBackend.start();
        fb.reset();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // the local store's helpers are process-wide: start as a new install
        com.eltavo.tintinapp.Phone.forgetStore();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("TinTinDB.db");
        app.onCreate();
    }

    /** A reply still on its way belongs to this test's screen: dropped, so its callback (which cancels the shared tag) never reaches the next test. */
    @After
    public void dropLateReplies() {
        app.getRequestQueue().cancelAll(request -> true);
    }

    /** The member as the log-in screen leaves it: the local member row and the session. */
    protected void login(String mberno) {
        Map<String, Object> m = fb.find("members", "mberno", mberno);
        Ecmember e = new Ecmember();
        e.setMberno(mberno);
        e.setName(FakeBackend.str(m, "name"));
        e.setMobile(FakeBackend.str(m, "mobile"));
        e.setEmail1(FakeBackend.str(m, "email1"));
        e.setYear(FakeBackend.str(m, "year"));
        e.setMonth(FakeBackend.str(m, "month"));
        e.setDay(FakeBackend.str(m, "day"));
        new EcmemberDao(app).save(e);
        new SessionManager(app).setLogin(true);
    }

    protected Map<String, Object> epay(String mberno) {
        return fb.find("epay", "mberno", mberno);
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** The screen the activity started last, opened as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return open(cls, started);
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The open dialog other than a progress spinner, or null. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
    }

    /** No progress spinner is showing: the screen's requests are answered. */
    protected static boolean answered() {
        Dialog d = ShadowDialog.getLatestDialog();
        return !(d instanceof android.app.ProgressDialog) || !d.isShowing();
    }

    protected static String dialogText() {
        Dialog d = dialog();
        if (d == null) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    protected static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap a moment after the last one (the screens ignore taps within a second). */
    protected static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
