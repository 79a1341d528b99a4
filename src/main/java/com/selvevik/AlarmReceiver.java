/*
 * Handles the broadcast a scheduled alarm delivers. It reads the ticker, title and text extras
 * from the incoming intent and wakes the screen. It then posts one high-priority notification that
 * opens the app's launcher activity when tapped. An exception anywhere in that work is caught and
 * logged, so the notification is not shown but the receiver does not crash.
 */
package com.selvevik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

//This class receives notification from AlarmManager and builds a Notification object, represents what we want to send to the user
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        // LocalNotification puts these extras when it schedules the alarm; a missing key yields
        // null.
        String tickerText = intent.getStringExtra("tickerText");
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");

        Log.i("LocalNotification", "Received Alaram : " + tickerText);

        try {

            PowerManager pm = (PowerManager)context.getSystemService(context.POWER_SERVICE);
            PowerManager.WakeLock wl =
                pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Selvevik");
            // The 15000 ms (15 second) timeout lets the lock lapse on its own if an exception
            // skips the release at the end.
            wl.acquire(15000);

            // Package name
            String packageName = context.getPackageName();

            int iconId = 0;
            // getIdentifier returns 0 when the package has no drawable of that name, and that
            // selects the app-icon fallback below.
            iconId = context.getResources().getIdentifier("icon_noti", "drawable", packageName);

            if (iconId == 0) {
               iconId = context.getApplicationInfo().icon;
            }

            // Our main launcher activity, the one that launches when you tap on the app’s icon.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            // Setting MAIN/LAUNCHER with SINGLE_TOP and REORDER_TO_FRONT brings an already running
            // launcher activity to the front rather than starting another copy.
            launchIntent.setPackage(null);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The intent to bring up when the notification is tapped.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
            boolean sound = intent.getBooleanExtra("sound", false);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            if (sound) {
            }

                int bicon = context.getApplicationInfo().icon;
                Bitmap bicon_bit = BitmapFactory.decodeResource(context.getResources(), bicon);

            Notification n = builder.setContentIntent(contentIntent)
                    .setSmallIcon(iconId)
                    .setTicker(tickerText)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(bicon_bit)
                    .setAutoCancel(true)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();

            NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // With the fixed id 6002, each new notification replaces the previous one from this
            // receiver, so only one of them is shown at a time.
            manager.notify(6002, n);

            wl.release();      
        } 
        catch (Exception e) {
            Log.e("LocalNotification", "Error LocalNotification : " + e.getMessage());
        }
    }
}
