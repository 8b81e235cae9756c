/*
 * Tests local notifications scheduled through Utils and delivered by AlarmReceiver. schedule calls
 * beginScheduleNotification, adds a one-shot for id 1 and a repeating alarm for id 2, ends the
 * batch, and returns the alarms Robolectric recorded, one-shot first. fire hands a saved alarm
 * intent straight to a new AlarmReceiver, as AlarmManager does when an alarm is due, and the tests
 * then inspect the posted notifications, their channel and their tap intents. Further tests cover
 * cancelling one alarm by id, unscheduling everything, and intents whose id or time do not fit.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fentavel.unity_android_library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * 30 × 24 × 3600 = 2,592,000 seconds.
     */
    private static final int THIRTY_DAYS = 30 * 24 * 3600;

    private ZenSdkUnityActivity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        Utils.setActivity(activity);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> schedule(int seconds, int intervalSeconds) {
        // Android keeps a copy of the intent for each request code; Robolectric keeps the object it
        // was given, which unScheduleNotification shares among all of them. Give ids 1 and 2 a
        // PendingIntent of their own first, as the device would hold.
        for (int id = 1; id <= 2; id++) {
            // Request codes 1001 and 1002 for ids 1 and 2, built from the same intent as the
            // receiver's alarms.
            PendingIntent.getBroadcast(activity, 1000 + id,
                    new Intent(activity, AlarmReceiver.class).setAction(AlarmReceiver.ALARM_ACTION), 0);
        }
        Utils.beginScheduleNotification();
        Utils.addNotification(1, seconds, "Daily gift", "Come back for your gift");
        // Id 2 fires after 120 seconds and repeats every intervalSeconds; an interval of 0 is
        // passed by tests that need no repeat.
        Utils.addRepeatNotification(2, 120, "Monthly", "A new season starts", intervalSeconds);
        Utils.endScheduleNotification(null);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /** Delivers the one-shot alarm, as AlarmManager does when it is due. */
    private void fire(ScheduledAlarm alarm) {
        new AlarmReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void oneShotAndThirtyDayRepeatGiveTwoAlarms() {
        long now = System.currentTimeMillis();
        List<ScheduledAlarm> alarms = schedule(60, THIRTY_DAYS);
        assertEquals(2, alarms.size());
        ScheduledAlarm oneShot = alarms.get(0), repeat = alarms.get(1);
        assertEquals(0, oneShot.interval);
        // A 5 second tolerance absorbs the time between reading now and scheduling.
        assertEquals(now + 60_000, oneShot.triggerAtTime, 5_000);
        // 2,592,000 s × 1000 = 2,592,000,000 ms, which is more than int's maximum of
        // 2,147,483,647, so the product is taken as a long.
        assertEquals(THIRTY_DAYS * 1000L, repeat.interval);
        assertEquals(now + 120_000, repeat.triggerAtTime, 5_000);
        Intent intent = shadowOf(oneShot.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Daily gift", intent.getStringExtra(AlarmReceiver.TITLE));
        assertEquals("Monthly", shadowOf(repeat.operation).getSavedIntent().getStringExtra(AlarmReceiver.TITLE));
    }

    @Test
    public void dueAlarmPostsANotificationThatReopensTheGame() throws Exception {
        // A delay of 0 makes the one-shot due at once.
        fire(schedule(0, THIRTY_DAYS).get(0));

        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Daily gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your gift", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlarmReceiver.CHANNEL_ID, notification.getChannelId());
        assertEquals(activity.getString(R.string.channel_name),
                notificationManager.getNotificationChannel(AlarmReceiver.CHANNEL_ID).getName());
        assertEquals(R.drawable.notify_icon, notification.getSmallIcon().getResId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ZenSdkUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("extra_tid"));
        // The tap intent carries the post time as "yyyy-MM-dd HH:mm:ss" text, checked to be within
        // 5 seconds of now.
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tap.getStringExtra("extra_notificationTime")).getTime();
        assertEquals(System.currentTimeMillis(), shown, 5_000);
    }

    @Test
    public void eachNotificationKeepsItsOwnTapIntent() {
        Intent first = shadowOf(schedule(0, 0).get(0).operation).getSavedIntent();
        // Same alarm with id "2", so two notifications are posted from one schedule.
        Intent second = new Intent(first).putExtra(AlarmReceiver.NOTIFICATION_ID, "2");
        new AlarmReceiver().onReceive(activity, first);
        new AlarmReceiver().onReceive(activity, second);

        PendingIntent firstTap = shadowOf(notificationManager).getNotification(1).contentIntent;
        // Posting id 2 must not cancel id 1's tap intent or overwrite its extras.
        assertFalse(shadowOf(firstTap).isCanceled());
        assertEquals("1", shadowOf(firstTap).getSavedIntent().getStringExtra("extra_tid"));
        assertEquals("2", shadowOf(shadowOf(notificationManager).getNotification(2).contentIntent)
                .getSavedIntent().getStringExtra("extra_tid"));
    }

    @Test
    public void malformedOrStaleAlarmsPostNothing() {
        Intent due = shadowOf(schedule(0, 0).get(0).operation).getSavedIntent();
        // A non-numeric id posts nothing.
        new AlarmReceiver().onReceive(activity, new Intent(due).putExtra(AlarmReceiver.NOTIFICATION_ID, "gift"));

        Calendar now = Calendar.getInstance();
        // Sets the alarm's time 2 h 30 min from now, wrapping past midnight, e.g. 23:45 becomes
        // 1:15; an alarm whose time does not match now posts nothing.
        new AlarmReceiver().onReceive(activity, new Intent(due)
                .putExtra(AlarmReceiver.HOUR_OF_DAY, (now.get(Calendar.HOUR_OF_DAY) + 2) % 24)
                .putExtra(AlarmReceiver.MINUTE, (now.get(Calendar.MINUTE) + 30) % 60));

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void unScheduleNotificationLeavesNoAlarm() {
        schedule(60, THIRTY_DAYS);
        Utils.unScheduleNotification(null);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelAlarmStopsThatIdOnly() {
        schedule(60, THIRTY_DAYS);
        // cancelAlarm returns true for id 1 and leaves id 2's repeating alarm scheduled.
        assertTrue(new AlarmHelper(activity, null).cancelAlarm("1"));
        List<ScheduledAlarm> left = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("Monthly", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra(AlarmReceiver.TITLE));
    }
}
