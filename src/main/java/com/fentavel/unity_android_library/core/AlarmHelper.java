/*
 * Schedules and cancels broadcast alarms that later post local notifications. Each alarm uses the
 * same intent action and a request code of REQUEST_CODE_BASE plus the notification id. The
 * receiver class is chosen once, in the constructor. scheduleNotification packs the title, text,
 * id and set hour and minute into the intent. cancelAlarm, cancelAll and unScheduleNotification
 * rebuild matching pending intents so that AlarmManager can find and remove the alarms.
 */
package com.fentavel.unity_android_library.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;

public class AlarmHelper{

    private static final String TAG = "AlarmHelper";
    /**
     * Request codes are the base plus the notification id: id 5 gives 1005, and
     * unScheduleNotification sweeps ids 0 through 99, that is, codes 1000 to 1099.
     */
    private final int REQUEST_CODE_BASE = 1000;
    private final int MAX_NOTIFICATION_NUMBER = 100;

    private Context ctx;
    private Class<?> receiver;

    /**
     * Resolves the receiver class by name through Utils.GetClass and falls back to AlarmReceiver
     * when that yields null.
     */
    public AlarmHelper(Context context, String name){
        ctx = context;
        receiver = Utils.GetClass(name);
        if(receiver == null){
            receiver = AlarmReceiver.class;
        }
    }

    public boolean cancelAlarm(String alarmId)  {
        Intent resultIntent = new Intent(ctx, receiver);
        // The same action, request code and receiver as scheduleNotification, so the alarm of that
        // notification id is the one cancelled.
        resultIntent.setAction(AlarmReceiver.ALARM_ACTION);

        // alarmId must parse as an int. A non-numeric id throws NumberFormatException here, before
        // the try, so the exception reaches the caller instead of giving false.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE_BASE+Integer.parseInt(alarmId), resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = getAlarmManager();

        try {
            // AlarmManager matches alarms by intent action, component and request code, so the new
            // pending intent still finds the scheduled one.
            alarmManager.cancel(pendingIntent);
            return true;
        }catch (Exception exp){
            return false;
        }
    }

    /**
     * Treats every key in the preferences as an alarm id and ignores the values. It returns true
     * whatever each cancel reports.
     */
    public boolean cancelAll(SharedPreferences preferences){
        Map<String, ?> alarms = preferences.getAll();
        for (String alarmId : alarms.keySet()) {
            Log.d("alarmhelper", "Canceling notification with id: " + alarmId
                    + " result: "
                    + cancelAlarm(alarmId));
        }

        return true;
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    }


    /**
     * The trigger time is the calendar's epoch millis. The set hour and minute travel as extras so
     * the receiver can compare them with the clock when the alarm fires. A timInterval of 0 means
     * a one-shot alarm, and any other value is the repeat period in milliseconds.
     */
    public void scheduleNotification(int notificationId, String title, String text, Calendar calendar, long timInterval){
        if( null == ctx ){
            Log.i(TAG, "scheduleNotification end, context is null.");
            return;
        }

        long trigger_time = calendar.getTimeInMillis();

        Intent resultIntent = new Intent(ctx, receiver);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        resultIntent.setAction(AlarmReceiver.ALARM_ACTION);
        resultIntent.putExtra(AlarmReceiver.TITLE, title);
        resultIntent.putExtra(AlarmReceiver.TICKER_TEXT, text);
        resultIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, String.valueOf(notificationId));
        resultIntent.putExtra(AlarmReceiver.HOUR_OF_DAY, hourOfDay);
        resultIntent.putExtra(AlarmReceiver.MINUTE, minute);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        // FLAG_UPDATE_CURRENT lets a reschedule of the same id swap in the new extras. Setting an
        // alarm with an equal pending intent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE_BASE+notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(timInterval == 0){
            // Picks the most exact one-shot call that the running API level offers. From API 23
            // that call is the one that may fire even in idle mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
            }else {
                am.set(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
            }
        }else{
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger_time, timInterval, pendingIntent);
        }

        Log.i(TAG, "scheduleNotification end. "+trigger_time);
    }

    /**
     * Clears every shown notification of the app first, then cancels the alarms for ids 0 through
     * 99 only. Ids at or above MAX_NOTIFICATION_NUMBER keep their alarms.
     */
    public void unScheduleNotification(){
        Log.i(TAG, "unScheduleNotification start");
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent resultIntent = new Intent(ctx, receiver);
        resultIntent.setAction(AlarmReceiver.ALARM_ACTION);
        for(int i = 0; i < MAX_NOTIFICATION_NUMBER; i++){
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE_BASE+i, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if(pendingIntent != null){
                am.cancel(pendingIntent);
            }
        }

        Log.i(TAG, "unScheduleNotification end.");
    }
}
