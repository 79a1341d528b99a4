/*
 * Checks LocalNotification's scheduling against Robolectric's shadow AlarmManager. Each test
 * registers through the singleton, then reads the scheduled alarm back and inspects the broadcast
 * Intent saved in its PendingIntent. Dates come from the current clock in MM/dd/yyyy HH:mm:ss
 * form, so one second is the finest unit compared. The last test fires an alarm and reads the
 * posted notification and its launch intent.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private UnityPlayerActivity activity;
    private AlarmManager alarmManager;

    @Before
    public void startUnity() {
        // A fresh activity per test; the alarm manager taken from it is where the scheduled alarms
        // are read back.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Formats now plus ms, so a negative ms gives a past date, e.g. dateIn(-60_000) is one minute
     * ago. Milliseconds are dropped by the format.
     */
    private static String dateIn(long ms) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + ms));
    }

    private Intent scheduledIntent(ScheduledAlarm alarm) {
        // The saved Intent is what the alarm will broadcast to the receiver when it fires.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void schedulesAtADateAndRefusesPastOrUnreadableDates() {
        String date = dateIn(3600_000);
        assertTrue(LocalNotification.instance().registNotification("Come back", "Selvevik", date, true, 7));

        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Compares formatted strings rather than milliseconds, since the date string only carries
        // whole seconds.
        assertEquals(date, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(alarm.getTriggerAtMs())));
        Intent intent = scheduledIntent(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Come back", intent.getStringExtra("tickerText"));
        assertEquals("Selvevik", intent.getStringExtra("contentTitle"));
        // Both the ticker and the content text come from the first argument; the fourth argument,
        // true, shows up as the "sound" extra.
        assertEquals("Come back", intent.getStringExtra("contentText"));
        assertTrue(intent.getBooleanExtra("sound", false));

        assertFalse(LocalNotification.instance().registNotification("Late", "Selvevik", dateIn(-60_000), false, 8));
        assertFalse(LocalNotification.instance().registNotification("Bad", "Selvevik", "tomorrow", false, 9));
        // Only the first alarm exists, because the past and unreadable dates returned false
        // without scheduling anything.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void schedulesAfterADelay() {
        long before = System.currentTimeMillis();
        // This overload takes a delay; the window below shows 600 is in seconds, i.e. 600_000 ms
        // after the call.
        LocalNotification.instance().registNotification("Ticker", "Title", "Text", 600, false);

        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 600_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 600_000);
        assertEquals("Text", scheduledIntent(alarm).getStringExtra("contentText"));
        // Returning true shows the delay form registers under id 0.
        assertTrue(LocalNotification.instance().unregistNotification(0));
    }

    @Test
    public void cancelsOneAndThenFindsNothing() {
        LocalNotification.instance().registNotification("Ticker", "Title", dateIn(3600_000), false, 3);

        assertTrue(LocalNotification.instance().unregistNotification(3));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // A second cancel of the same id finds nothing and returns false.
        assertFalse(LocalNotification.instance().unregistNotification(3));
    }

    @Test
    public void cancelsAList() {
        LocalNotification.instance().registNotification("One", "Title", dateIn(3600_000), false, 1);
        LocalNotification.instance().registNotification("Two", "Title", dateIn(7200_000), false, 2);

        // Ids are passed as one comma-separated string; both alarms must be gone afterwards.
        LocalNotification.instance().unregistAllNotification("1,2");
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        LocalNotification.instance().registNotification("Come back", "Selvevik", dateIn(3600_000), false, 5);

        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Idling runs the fired broadcast on the main looper before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Expected under 6002 although the alarm was registered as id 5.
        Notification n = shadowOf(manager).getNotification(6002);
        assertEquals("Selvevik", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // Tapping the notification opens Unity's activity through a launcher intent.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
