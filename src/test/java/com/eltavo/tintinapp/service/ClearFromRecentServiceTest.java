/*
 * Each test starts with a member logged in and LAST_SYNC_EPAY_INFO set. It then calls
 * onTaskRemoved on a created ClearFromRecentService, as the system does when the app's task is
 * swiped away. Afterwards it checks the stored member, the session flag, that preference and
 * whether the service stopped itself.
 */
package com.eltavo.tintinapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Swiping the app away from recents logs the member out, unless auto-login is on. */
@RunWith(RobolectricTestRunner.class)
public class ClearFromRecentServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Phone.freshStore();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Phone.logInOffline();
        // Any value will do here; the first test only checks that the key is removed.
        prefs.edit().putLong("LAST_SYNC_EPAY_INFO", 1L).commit();
    }

    private ClearFromRecentService swipe() {
        ClearFromRecentService service = Robolectric.buildService(ClearFromRecentService.class).create().get();
        service.onTaskRemoved(new Intent());
        return service;
    }

    @Test
    public void swipingAwayLogsOut() {
        // Setup has already started this service. Only a running service receives onTaskRemoved,
        // so this check guards the rest of the test.
        assertEquals(ClearFromRecentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ClearFromRecentService service = swipe();

        assertNull(new EcmemberDao(app).getAllEcmember());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertFalse(prefs.contains("LAST_SYNC_EPAY_INFO"));
        // After logging out, the service ends itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoLoginKeepsTheMember() {
        prefs.edit().putBoolean("PREF_AUTO_LOGIN", true).commit();

        swipe();

        assertNotNull(new EcmemberDao(app).getAllEcmember());
        assertTrue(new SessionManager(app).isLoggedIn());
    }
}
