/*
 * Runs the plug-in end to end as Unity would and prints each result rather than asserting. It
 * installs a listener, schedules a notification one hour ahead and fires that alarm at once, then
 * reads the notification the receiver posted. Last, it shows a two-button alert and clicks its
 * positive button, which reports through the listener set at the start.
 */
package com.selvevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.selvevik.bitmangoext.NativeInterfaceListener;
import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The example: does Unity's part under Robolectric and prints what the plug-in gives back.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        bitmangoext.setListener(new NativeInterfaceListener() {
            public void OnPermissionGranted(int result) { System.out.println("OnPermissionGranted(" + result + ")"); }
            public void alertButtonClicked(String button) { System.out.println("alertButtonClicked(" + button + ")"); }
            public void alertButtonCanceled() { System.out.println("alertButtonCanceled()"); }
        });

        // The MM/dd/yyyy HH:mm:ss string is the form registNotification parses; adding 3600_000 ms
        // puts it one hour ahead, so it is not refused as past.
        String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600_000));
        boolean scheduled = LocalNotification.instance().registNotification("Your lives are full", "Selvevik", date, true, 1);
        System.out.println("registNotification at " + date + ": " + scheduled);

        AlarmManager alarmManager = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm now instead of waiting the hour; idling the main looper lets the
        // broadcast run and post the notification.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is looked up under 6002, not under the id 1 passed when registering.
        Notification n = shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6002);
        System.out.println("notification 6002: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        bitmangoext.showAlert("Selvevik", "Play again?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work the click queued on the main looper runs and the listener prints
        // before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
