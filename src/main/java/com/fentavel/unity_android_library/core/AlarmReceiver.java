/*
 * Handles the alarm broadcasts scheduled by AlarmHelper and turns each one into a notification.
 * onReceive reads the title, text and string id from the intent. It drops the alarm when the id
 * does not parse or the clock differs from the set time. It then builds a content intent that
 * reopens the package's launcher activity. It makes sure the notification channel exists and posts
 * the notification under the parsed id, so a later alarm with the same id replaces it.
 */
package com.fentavel.unity_android_library.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fentavel.unity_android_library.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver{
    private final String TAG = "AlarmReceiver";

    /**
     * The extra keys below are shared with AlarmHelper, which writes them into the alarm intent.
     */
    public static final String CHANNEL_ID = "LocalNotification";
    public static final String ALARM_ACTION= "AlarmAction";
    public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
    public static final String MINUTE = "MINUTES";
    public static final String TITLE = "ALARM_TITLE";
    public static final String TICKER_TEXT = "ALARM_TICKER";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Both icon names are drawable names that are looked up at run time with getIdentifier, not
     * compiled resource ids.
     */
    public static final String APP_ICON_NAME = "icon";
    public static final String NOTIFY_ICON_NAME = "notify_icon";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "AlarmReceiver invoked!");

        // An ALARM has been triggured, show notification now.
        Bundle extras = intent.getExtras();
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = extras.getString(TITLE);
        String tBody = extras.getString(TICKER_TEXT);
        String strNotificationId = extras.getString(NOTIFICATION_ID);
        int notificationId;
        try{
            // Integer.valueOf also throws NumberFormatException for a null id, so a missing id
            // ends here without a notification.
            notificationId = Integer.valueOf(strNotificationId);
        }catch (NumberFormatException exp){
            Log.d(TAG, "the notification id (\"" + (strNotificationId == null ? "null" : strNotificationId)+ "\") is in wrong format.");
            return;
        }
        Calendar c = Calendar.getInstance();
        // getInt gives 0 when an extra is absent, so an alarm without these extras is compared
        // against 00:00.
        int setHour = extras.getInt(HOUR_OF_DAY);
        int setMin  = extras.getInt(MINUTE);
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMin  = c.get(Calendar.MINUTE);
        String iconName = APP_ICON_NAME;
        // On Lollipop and later the small icon comes from notify_icon, and before that from the
        // app icon.
        if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP) {
            iconName = NOTIFY_ICON_NAME;
        }

        // 小时或分钟与设置的一致才进行通知
        if (curHour != setHour && curMin != setMin) {
            Log.d(TAG, "ignoring alarm since it is due："+
                    String.format(" %d  %d %d  %d",curHour, setHour, curMin, setMin));
            return;
        }

        // Looks up the class name of the package's launcher activity so that tapping the
        // notification reopens the app at that screen.
        String mainActivityName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
        if(mainActivityName == null){
            Log.e(TAG,"main activity class name is null.");
            return;
        }

        Class<?> mainActivity = null;
        try{
            mainActivity = Class.forName(mainActivityName);
        }catch(Exception exp){
            Log.e(TAG,"can not find the main activity class.");
        }

        if(mainActivity == null){
            Log.e(TAG,"main activity class is null.");
            return;
        }
        Intent orgIntent = new Intent(context, mainActivity);
        orgIntent.setAction(Intent.ACTION_MAIN);
        orgIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the activity and drops the
        // activities above it, rather than stacking a new copy.
        orgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (strNotificationId == null)strNotificationId = "";
        // "HH" writes the hour on a 24-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = simpleDateFormat.format(new Date());
        if(dateStr == null)dateStr = "";
        // Both time extras hold the same receipt timestamp, formatted as, for example, 2000-01-01
        // 14:05:09.
        orgIntent.putExtra("extra_tid", strNotificationId);
        orgIntent.putExtra("extra_notificationTime", dateStr);
        orgIntent.putExtra("extra_launchTime", dateStr);
        orgIntent.putExtra("extra_isLaunchFromThis", "true");

        // The notification id is the request code, so FLAG_CANCEL_CURRENT replaces only the content
        // intent of an earlier notification with the same id.
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, orgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The channel must exist before posting on API 26 and later. Re-creating an existing
        // channel id only updates its name and description.
        createNotificationChannel(context, intent);

        // Create the notification
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable has that name. The large icon always comes from
        // the app icon, whatever the API level.
        int id = resources.getIdentifier(iconName, "drawable", context.getPackageName());
        Bitmap iconBitmap = BitmapFactory.decodeResource(resources,resources.getIdentifier(APP_ICON_NAME, "drawable", context.getPackageName()));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(id);
        builder.setLargeIcon(iconBitmap).setTicker(tBody).setContentIntent(pending).setContentTitle(title)
                .setContentText(tBody)
                .setDefaults(android.app.Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // Show the notification
        Notification notification = builder.build();
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Registers the CHANNEL_ID channel with high importance that the builder above posts to. Below
     * API 26 the builder ignores the channel id.
     */
    private void createNotificationChannel(Context context, Intent intent) {
        // Create the NotificationChannel, but only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
