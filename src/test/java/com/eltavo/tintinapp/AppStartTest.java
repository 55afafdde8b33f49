/*
 * Tests the app's start in Robolectric against a fake backend that is reseeded before each test.
 * Each test first launches the splash with a launcher intent and advances the main looper's clock
 * by 1.6 s. It then checks that the splash started MainActivity and builds that screen from the
 * same intent. The tests cover back on the splash, the banner pages the backend serves, the member
 * and drawer buttons, and remote config values reaching a newly built home screen.
 */
package com.eltavo.tintinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.eltavo.library.convenientbanner.ConvenientBanner;
import com.eltavo.tintinapp.activity.EventActivity;
import com.eltavo.tintinapp.activity.LoginActivity;
import com.eltavo.tintinapp.activity.MainActivity;
import com.eltavo.tintinapp.activity.WelcomeActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import fakebackend.FakeBackend;

/** The start: launcher intent, splash, home screen with the fake backend's banner, and its first ways out. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Built in launch() from the intent the splash started, so each test sees the screen the real
     * start path produces.
     */
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        FakeBackend.start().reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The main looper is paused, so work the splash posts only runs once the clock passes its
        // due time; any start later than 1.6 s leaves next null, and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void backOnTheSplashOpensNothing() {
        // This splash is a second instance, separate from the one launch() already passed through,
        // so the test looks only at what this one starts.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        splash.get().onBackPressed();
        // The splash is torn down fully before the clock moves, so any delayed start still pending
        // would show up as a started intent.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void homeScreenShowsTheServedBannerPages() throws Exception {
        ConvenientBanner banner = main.findViewById(R.id.convenientBanner);
        int expected = FakeBackend.start().rows("banners").size();
        // The banner reply comes on another thread, so this polls at most 200 times at 20 ms
        // (about 4 s) and stops as soon as the page count matches the backend's banner rows.
        for (int i = 0; i < 200 && count(banner) != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, count(banner));
    }

    /**
     * This counts 0 while the pager has no adapter yet, so the loop keeps waiting instead of
     * throwing.
     */
    private static int count(ConvenientBanner banner) {
        return banner.getViewPager().getAdapter() == null ? 0 : banner.getViewPager().getAdapter().getCount();
    }

    @Test
    public void memberButtonOpensLoginWhenLoggedOut() {
        // This reads and drops any intent already queued, so the read after the click gets the one
        // the click started.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.img_btn_member).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerEventEntryOpensEvents() {
        ListView nav = main.findViewById(R.id.nav_view);
        shadowOf(main).getNextStartedActivity();
        for (int i = 0; i < nav.getCount(); i++) {
            // Entries are found by their label, not by position, and the position doubles as the
            // item id.
            if ("活動訊息".equals(nav.getItemAtPosition(i))) nav.performItemClick(null, i, i);
        }
        assertEquals(EventActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consolePublishedConfigReachesTheNextHomeScreen() {
        // These values are published before a new MainActivity is built, so that screen reads them
        // on its first setup.
        FirebaseRemoteConfig.publish("android_latest_version_code", "99.0.0");
        FirebaseRemoteConfig.publish("need_epayrule", "true");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // This scans every dialog shown so far, not just the latest, and needs one still showing
        // whose appcompat title matches the update text.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                && "APP有最新版本".contentEquals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText())));
        // Default preferences are per application, so reading them through the first screen sees
        // what the new one stored.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(main).getString("need_epayrule", ""));
    }
}
