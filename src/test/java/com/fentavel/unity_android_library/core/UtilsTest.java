/*
 * Robolectric tests for the static Utils helpers, run against a ZenSdkUnityActivity that setUp
 * builds and passes to Utils before each test. Each test fakes one device fact, then calls Utils
 * and checks the returned value or the Intent it started. Device facts are faked through
 * Robolectric shadows (storage stats, memory info, secure settings, package-manager intent
 * filters, SDK level) or the JVM default Locale. tearDown puts the Locale back because that
 * setting is global.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Rebuilt for every test, so a test that clears Utils' activity cannot affect the next one.
     */
    private ZenSdkUnityActivity activity;
    /**
     * JUnit creates a new instance per test, so this holds the default Locale as it was before
     * each test began.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        // Utils reaches system services through this activity. Setting it here also undoes the
        // setActivity(null) in the UDID fallback test.
        Utils.setActivity(activity);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void languageMapsSimplifiedChineseToZhs() {
        // The expectations are: zh_TW stays "zh", zh_SG becomes "zhs", and fr_FR gives the plain
        // language code.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zh", Utils.getLanguage());
        Locale.setDefault(new Locale("zh", "SG"));
        assertEquals("zhs", Utils.getLanguage());
        assertEquals("SG", Utils.getCountryCode());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", Utils.getLanguage());
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        // ShadowStatFs uses 4096-byte blocks, so the expected free size is the available blocks in
        // MiB: 2560 * 4096 = 10,485,760 bytes, which is 10.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5000, 2560);
        assertEquals(2560L * 4096 / (1 << 20), Utils.getFileSystemFreeSize());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The long shift gives 3,221,225,472 bytes; 3 << 30 as an int would overflow. The expected
        // 3072 shows the result is in MiB.
        memory.totalMem = 3L << 30;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setMemoryInfo(memory);
        assertEquals(3072, Utils.getTotalMemory());

        // With ANDROID_ID set, getUDID is expected to return it rather than the "debug" argument.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.getUDID("debug"));
        assertEquals(Build.MODEL, Utils.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, Utils.getOSVersion());
        // The clock value depends on the runner, so only the sign is checked.
        assertTrue(Utils.getSystemUpTime() >= 0);
    }

    @Test
    public void oldDevicesReadTotalMemoryFromMeminfoWithoutOverflow() throws Exception {
        long kilobytes;
        // This reads the host machine's /proc/meminfo. Its first line is "MemTotal: N kB", so
        // token 1 is N, and the test needs a host that has this file.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            kilobytes = Long.parseLong(reader.readLine().split("\\s+")[1]);
        }
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-16 branch of getTotalMemory. The finally restores the field because
        // Build.VERSION is static and shared by later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            // kB to MiB, e.g. 8,388,608 kB gives 8192. The same amount in bytes would exceed the
            // int range, so the expectation stays in long.
            assertEquals(kilobytes / 1024, Utils.getTotalMemory());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void udidFallsBackToTheDebugValueWithoutActivity() {
        Utils.setActivity(null);
        // With no activity, the argument itself is expected back.
        assertEquals("debug", Utils.getUDID("debug"));
    }

    @Test
    public void sendEmailOpensAMailtoComposer() {
        Utils.sendEmail("Hello", "Body text", "player@example.com");
        // The shadow only records the Intent; this pops the one sendEmail started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[]{"player@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAppOpensTheMarketOrElseTheWebPage() throws Exception {
        // With this set, startActivity throws ActivityNotFoundException when nothing resolves the
        // Intent. At first only an https handler exists, so the market URI fails and the web page
        // is expected.
        shadowOf(activity.getApplication()).checkActivities(true);
        addViewHandler(new ComponentName("com.example.browser", "com.example.browser.Main"), "https");
        Utils.rateApp("com.example.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Now a market handler exists and the market URI is expected. The earlier Intent was
        // already popped, so this reads the new one.
        addViewHandler(new ComponentName("com.example.market", "com.example.market.Details"), "market");
        Utils.rateApp("com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void addViewHandler(ComponentName component, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        // CATEGORY_DEFAULT is needed because implicit startActivity intents carry it, and a filter
        // without it does not match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void setClipboardPutsTheTextOnTheClipboard() {
        Utils.setClipboard("player-42");
        // Runs anything queued on the main looper, so the check holds even if the copy is posted
        // to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("player-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
