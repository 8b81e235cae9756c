package com.fentavel.unity_android_library.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;

/**
 * Does the part of Unity, the engine that loads this library and is not rebuilt here: the Android
 * host (Robolectric) starts the game activity under the manifest's application, and the "game"
 * hands it to Utils, asks for device info and schedules a notification. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // setup() runs the activity through to resumed under the manifest's application.
        ZenSdkUnityActivity activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        // The Utils calls below need the activity set first.
        Utils.setActivity(activity);

        System.out.println("language:    " + Utils.getLanguage());
        System.out.println("country:     " + Utils.getCountryCode());
        System.out.println("device:      " + Utils.getDeviceName());
        System.out.println("OS version:  " + Utils.getOSVersion());
        System.out.println("up time:     " + Utils.getSystemUpTime() + " ms");
        System.out.println("UDID:        " + Utils.getUDID("debug-udid"));
        System.out.println("memory:      " + Utils.getTotalMemory() + " MB");
        System.out.println("free space:  " + Utils.getFileSystemFreeSize() + " MB");

        Utils.beginScheduleNotification();
        // 3600 s puts the alarm one hour after now.
        Utils.addNotification(1, 3600, "Daily gift", "Come back for your gift");
        Utils.endScheduleNotification(null);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // This only prints and asserts nothing, so it fails only if a call throws.
            System.out.println("alarm:       " + new Date(alarm.triggerAtTime) + " -> "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + " \""
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmReceiver.TITLE) + "\"");
        }
    }
}
