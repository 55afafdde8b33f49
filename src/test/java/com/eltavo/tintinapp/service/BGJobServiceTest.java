/*
 * Runs BGJobService against FakeBackend and checks which fetched messages land in FcmMsgDao and
 * which get an alarm. It then delivers those alarms to NotifyFcmReceiver and counts what
 * Robolectric's shadow notification manager received. setUp resets the backend and gives each test
 * a fresh store. Each test waits with Phone.await for a row the job stores before it asserts on
 * anything. deliver copies the system's broadcast delivery, so the image test can tell whether the
 * receiver kept its broadcast open.
 */
package com.eltavo.tintinapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.receiver.NotifyFcmReceiver;
import com.eltavo.tintinapp.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import fakebackend.FakeBackend;

/** The background fetch of today's messages: stored at once, each notified later by an alarm. */
@RunWith(RobolectricTestRunner.class)
public class BGJobServiceTest {

    private Application app;
    private FcmMsgDao dao;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Every test reaches the backend through FakeBackend.start(). The reset here keeps rows
        // posted with pos in one test out of the next.
        FakeBackend.start().reset();
        app = Phone.freshStore();
        dao = new FcmMsgDao(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The alarm and notification shadows record what the app schedules and posts, so the tests
        // can read both back without any real system service.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static void runJob() {
        // create() runs the service's onCreate before the job starts. onStartJob is then called
        // with null job parameters.
        Robolectric.buildService(BGJobService.class).create().get().onStartJob(null);
    }

    /** The alarm's broadcast as the system delivers it: to a new receiver instance with the broadcast's pending
     *  result, which is finished when onReceive returns unless the receiver went async. */
    private BroadcastReceiver.PendingResult deliver(ShadowAlarmManager.ScheduledAlarm a) {
        NotifyFcmReceiver receiver = new NotifyFcmReceiver();
        // Result code 0, no result data or extras, a component broadcast that is neither ordered
        // nor sticky, no token, user 0 and no flags.
        BroadcastReceiver.PendingResult broadcast = new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0);
        receiver.setPendingResult(broadcast);
        // getSavedIntent recovers the intent packed into the alarm's PendingIntent, which is the
        // intent the system would fire when the alarm goes off.
        shadowOf(receiver).onReceive(app, shadowOf(a.operation).getSavedIntent(), new AtomicBoolean());
        return broadcast;
    }

    @Test
    public void todaysMessagesAreStoredAndNotifiedWhenTheirAlarmsFire() throws Exception {
        Phone.logInOffline();
        runJob();
        // The assertions below read rows the job stores, so the test waits for one of them to
        // appear first.
        Phone.await(() -> dao.getFcmMsgByMsgId("EV00002") != null);

        assertEquals("tintin01", dao.getFcmMsgByMsgId("EV00001").getMberno());
        assertNull("past its deadline", dao.getFcmMsgByMsgId("EV00003"));
        // Two messages are stored and each gets an alarm. Nothing is posted yet, because notifying
        // is left to the alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());

        // as the system delivers each alarm: to a new receiver instance
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            deliver(a);
        }
        // Notifications can appear after onReceive returns, so the count is polled rather than
        // read at once.
        Phone.await(() -> notifications.size() == 2);
        assertEquals(2, notifications.size());
        // Each alarm-driven notification raises the badge by one: two alarms give a badge of 2.
        assertEquals(2, prefs.getInt("PREF_NOTIFY_BADGE", 0));
        // "android.title" is the extras key that Notification.EXTRA_TITLE names.
        assertTrue(notifications.getAllNotifications().stream().anyMatch(n -> "週年慶開跑".equals(n.extras.getString("android.title"))));
    }

    @Test
    public void onlyMessagesNotYetStoredAndNotForAnotherMemberGetAnAlarm() throws Exception {
        // EV00001 is saved before the job runs, so the fetch finds it already stored.
        FcmMsg stored = new FcmMsg(0, "週年慶開跑", "b", "", new Date(), false, "event", "", "EV00001", null, "", "");
        dao.save(stored);
        // pos adds a message to the backend's eventmsg table. The job stores it as the row awaited
        // below, EV00004.
        FakeBackend.start().pos("eventmsg", new HashMap<>(Map.of("title", "新訊息", "body", "今天發佈")));

        runJob();
        Phone.await(() -> dao.getFcmMsgByMsgId("EV00004") != null);

        assertNull("tintin01's message", dao.getFcmMsgByMsgId("EV00002"));
        // Of the fetched messages, only the newly posted one is both unstored and not meant for
        // another member, which gives one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anAlarmWithAnImageKeepsItsBroadcastOpenUntilItsNotificationIsPosted() throws Exception {
        // one alarm: for a new message whose image no earlier load has cached
        dao.save(new FcmMsg(0, "週年慶開跑", "b", "", new Date(), false, "event", "", "EV00001", null, "", ""));
        FakeBackend.start().pos("eventmsg", new HashMap<>(Map.of("title", "新品上市", "body", "今日新品",
                "imgurl", "https://www.push-server.example/images/msg/new.png")));
        runJob();
        Phone.await(() -> dao.getFcmMsgByMsgId("EV00004") != null);

        BroadcastReceiver.PendingResult broadcast = deliver(alarms.getNextScheduledAlarm());
        // This is sampled right after onReceive returns. The shadow's future is done only once the
        // pending result has been finished.
        boolean finishedBeforeTheImage = shadowOf(broadcast).getFuture().isDone();
        Phone.await(() -> notifications.size() == 1);
        assertFalse("open while the image loads", finishedBeforeTheImage);
        assertTrue("finished once notified", shadowOf(broadcast).getFuture().isDone());
    }

    @Test
    public void notifyJobFindsTodaysScheduledRowsAndPostsNothing() throws Exception {
        runJob();
        Phone.await(() -> dao.getFcmMsgByMsgId("EV00001") != null);
        // Start of today to the minute: hour and minute are zeroed, while seconds and milliseconds
        // keep their current values.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);

        // Exactly one of the rows the job stored has a notify time falling today.
        assertEquals(1, dao.getFcmMsgByNotifyDt(start.getTime(), Utility.getEndOfDay(new Date())).size());
        NotifyJobService job = Robolectric.buildService(NotifyJobService.class).create().get();
        job.onStartJob(null);
        // getIsJobFinished turns true once the job has called jobFinished.
        assertTrue(shadowOf(job).getIsJobFinished());
        // NotifyJobService found the row, yet no notification is posted.
        assertEquals(0, notifications.size());
    }
}
