/*
 * Drives MainActivity.addNotification with a JSON description and checks the result through
 * Robolectric's shadow alarm and notification managers. Each test finds the scheduled alarm by its
 * trigger time. It then fires the alarm's PendingIntent and runs the main looper, so the receiver
 * has acted before the assertions.
 */
package com.solvimex.devwrapper.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.solvimex.devwrapper.R;

import io.cysator.androidwrapper.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AddNotifificationReceiverTest {
    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void openApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /**
     * JSON dates are in seconds and alarm trigger times are in milliseconds, so a date of 60
     * matches triggerAtTime 60000. The match must be exact, and null means no alarm is set for
     * that moment.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(long seconds) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.triggerAtTime == seconds * 1000) return alarm;
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idling runs the broadcast that the send queued on the main looper; without it the
        // notification would not exist yet when the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addNotificationShowsItAtItsDate() throws Exception {
        long date = System.currentTimeMillis() / 1000 + 60;
        activity.addNotification(new JSONObject().put("nb", 7).put("title", "Pills").put("message", "Take two")
                .put("date", date).put("interval", 3600).toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(date);
        // An interval of 3600 seconds is expected as a repeating interval of 3,600,000 ms.
        assertEquals(3600 * 1000, alarm.interval);

        fire(alarm);
        // The JSON field nb is expected to become the notification id.
        Notification shown = notifications.getNotification(7);
        assertEquals("Pills", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take two", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pastItsStopDateTheAlarmIsCancelledInstead() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The stop date is already one second past while the first trigger is a minute ahead, so
        // firing must drop the notification instead of showing it.
        String json = new JSONObject().put("nb", 8).put("title", "Old").put("message", "Gone")
                .put("date", now + 60).put("stopDate", now - 1).toString();
        activity.addNotification(json);
        // The exact JSON text is expected in storage, with its nb as the key.
        assertEquals(json, activity.getSharedPreferences(activity.getString(R.string.storage_notification), Context.MODE_PRIVATE).getString("8", null));

        fire(alarmAt(now + 60));
        assertNull(notifications.getNotification(8));
        // Reusing alarmAt here shows that the alarm itself was removed, not just that nothing was
        // shown.
        assertNull(alarmAt(now + 60));
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.storage_notification), Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
