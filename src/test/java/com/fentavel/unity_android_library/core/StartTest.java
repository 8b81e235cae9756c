/*
 * Checks startup: the manifest's application is ZenSdkUnityApplication, its onCreate logged the
 * first SafeDK line, and a game activity built through setup reaches RESUMED with its callback
 * manager created.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void manifestApplicationRunsItsHookAndTheGameActivityStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZenSdkUnityApplication);
        // Only the first SafeDK log line is checked, so later lines may follow it.
        assertEquals("SafeDK|SafeDK: App> Lcom/fentavel/unity_android_library/core/ZenSdkUnityApplication;->onCreate()V",
                ShadowLog.getLogsForTag("SafeDK").get(0).msg);

        ZenSdkUnityActivity activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.m_callbackManager);
    }
}
