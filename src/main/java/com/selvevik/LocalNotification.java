/*
 * Schedules and cancels local notifications through AlarmManager. Each alarm is a broadcast
 * PendingIntent aimed at AlarmReceiver that carries the notification texts as extras. Its request
 * code acts as the notification id used for cancelling. A lazily made single instance finds
 * UnityPlayer.currentActivity by reflection to get a Context, and falls back to the public
 * _activity field. Call instance() first, because that call fills the reflection fields that
 * getActivity reads.
 */
package com.selvevik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotification {

    private static LocalNotification _instance = null;

    /**
     * The reflection lookup runs only on the first call. If it fails, the error is logged, the
     * fields stay null and the instance is still created.
     */
    public static LocalNotification instance() {
        if (null == _instance) {
            try {
                _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            } catch (ClassNotFoundException e) {
                Log.i("Selvevik", "could not find UnityPlayer class: " + e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.i("Selvevik", "could not find currentActivity field: " + e.getMessage());
            } catch (Exception e) {
                Log.i("Selvevik", "unkown exception occurred locating getActivity(): " + e.getMessage());
            }
            _instance = new LocalNotification();
        }
        return _instance;
    }

	public static Activity _activity;
    private static Class<?> _unityPlayerClass;
    private static Field _unityPlayerActivityField;

    private static Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // currentActivity is static, so the object argument to get is ignored. An
                // exception falls through to _activity, but a null value is returned as it is.
                return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
            } catch (Exception e) {
                Log.i("Selvevik", "error getting currentActivity: " + e.getMessage());
            }
        }
        return _activity;
    }

    // Schedules a local notification at dateText (MM/dd/yyyy HH:mm:ss).
    // tickerText is also used as the content text.
    // return : true if scheduled, false if the time is in the past or cannot be parsed
    public boolean registNotification(String tickerText, String contentTitle, String dateText, boolean sound, int notificationId)
    {
        Activity mainActivity = getActivity();
        Context context = mainActivity.getApplicationContext();

        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contentTitle", contentTitle);
        intent.putExtra("contentText", tickerText);
        intent.putExtra("sound", sound);
        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // The request code is notificationId, so each id owns its own alarm. Scheduling the same
        // id again updates the extras, and the set call below replaces the earlier time.
        PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Set broadcast interval
        try {
            // Parsing uses the device's default time zone and is lenient, so an out-of-range field
            // rolls over instead of failing; month 13 becomes January of the next year.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date date = df.parse(dateText);
            long ms = date.getTime() - System.currentTimeMillis();

            // Only a time strictly before now is refused.
            if (ms < 0) return false;
            am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
            return true;
        }
        catch(ParseException pe)
        {
            return false;
        }
    }

    public void registNotification(String tickerText, String contentTitle, String contentText, int delayInSeconds, boolean sound)
    {

        Activity mainActivity = getActivity();
        Context context = mainActivity.getApplicationContext();

        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contentTitle", contentTitle);
        intent.putExtra("contentText", contentText);
        intent.putExtra("sound", sound);

        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        // For delayInSeconds 90, the alarm fires at the current wall-clock time plus one and a
        // half minutes.
        calendar.add(Calendar.SECOND, delayInSeconds);

        //Set broadcast interval
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The PendingIntent above always uses request code 0, so each call replaces the previous
        // delayed alarm. That is also the slot the dated overload uses for notificationId 0, and
        // unregistNotification(0) cancels it.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    // 예약된 지역 알림(Push Notification)을 취소 기능, 인자는 예약된 알람 id.
    public boolean unregistNotification(int notificationId)
    {
        Activity mainActivity = getActivity();
        Context context = mainActivity.getApplicationContext();
        AlarmManager am = (AlarmManager)mainActivity.getSystemService(context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating an intent when none matches. Matching
        // ignores extras, so this bare intent finds one that was registered with texts.
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (sender != null);

        //Cancel alarm
        if (alarmUp) {
            
            intent = new Intent(context, AlarmReceiver.class);
            sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            am.cancel(sender);
            // Cancelling the PendingIntent as well as the alarm makes a later FLAG_NO_CREATE
            // lookup return null, so a second unregister of the same id reports false.
            sender.cancel();
            
            return true;
        } 
        else {
            return false;
        }
    }

    public void unregistAllNotification(String idList) {
        // Entries are separated by commas, so "3,7" cancels ids 3 and 7. parseInt throws
        // NumberFormatException on an entry with spaces or non-digits, which ends the loop there.
        String[] array = idList.split(",");
        for(int i=0; i < array.length; i++) {
            unregistNotification(Integer.parseInt(array[i]));
        }
    }
}
