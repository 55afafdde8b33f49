/*
 * Schedules reminders through NotificationUtils.scheduleNotification with a month, a day, two more
 * numbers and a request code, then reads the alarm back from Robolectric's shadow alarm manager.
 * One test fires that alarm by hand into NotifyReceiver. The other checks the trigger time and
 * cancels the alarm by the same code.
 */
package com.eltavo.tintinapp.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.eltavo.tintinapp.receiver.NotifyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Reminders: scheduled as an alarm broadcast to NotifyReceiver, which posts the reminder when it fires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void reminderIsPostedWhenItsAlarmFires() {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based and is passed unchanged. The date is tomorrow, so the alarm
        // lies in the future.
        NotificationUtils.scheduleNotification(app, NotifyReceiver.class, "5月份生日禮通知", "王小明您好", "生日禮通知",
                next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH), 10, 0, 2);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Fires the alarm by hand, using the intent the alarm's PendingIntent carries.
        new NotifyReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        // The posted notification is looked up by id 12345, not by request code 2.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12345);
        assertEquals("5月份生日禮通知", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aPastDateWaitsForNextYearAndTheSameCodeReplacesOrCancels() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The same reminder is scheduled twice with code 1, and the assertion below expects only
        // one alarm.
        for (int i = 0; i < 2; i++) {
            NotificationUtils.scheduleNotification(app, NotifyReceiver.class, "本月還有未用折價券通知", "還有2張", "折價券未使用通知",
                    yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH), 10, 0, 1);
        }

        assertEquals(1, alarms.getScheduledAlarms().size());
        // Yesterday's date has passed, so the trigger must lie more than 300 days ahead, that is,
        // next year. The 300L keeps the product in long range: 300 × 24 × 3600 × 1000 =
        // 25,920,000,000, which is beyond int's limit.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
        // Cancelling with the same code 1 removes the alarm.
        NotificationUtils.cancelReminder(app, NotifyReceiver.class, 1);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
