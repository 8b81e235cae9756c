/*
 * Tests sharing to Messenger through the Facebook SDK, first with Messenger absent and then with a
 * fake install. installMessenger registers the package, its platform provider and its platform
 * activity in the shadow package manager, so the SDK's install check and protocol version query
 * succeed. shareAndAnswer starts a share, then plays Messenger's part by delivering an activity
 * result with a completion gesture, which the activity passes on to the listener. The SDK is
 * started with a no-op executor before its init provider runs, so no background network work takes
 * place.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.internal.MessageDialogFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private static final String MESSENGER = "com.facebook.orca";
    /**
     * Authority the SDK queries to learn which protocol version the installed Messenger supports.
     */
    private static final String PLATFORM_PROVIDER = MESSENGER + ".provider.PlatformProvider";

    private final RecordingListener listener = new RecordingListener();
    private ZenSdkUnityActivity activity;

    /** Messenger's platform provider, as the device's Messenger answers it: the protocol version it speaks. */
    public static class MessengerPlatform extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            // One row carrying the minimum version MESSENGER_GENERIC_TEMPLATE needs, the lowest
            // value that feature accepts.
            versions.addRow(new Object[]{MessageDialogFeature.MESSENGER_GENERIC_TEMPLATE.getMinVersion()});
            return versions;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Package info alone only lets the SDK find Messenger; the provider instance and the platform
     * activity are registered separately below.
     */
    private void installMessenger() throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MESSENGER;
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = MESSENGER;
        ProviderInfo platform = new ProviderInfo();
        platform.authority = PLATFORM_PROVIDER;
        platform.packageName = MESSENGER;
        platform.name = MessengerPlatform.class.getName();
        platform.applicationInfo = messenger.applicationInfo;
        messenger.providers = new ProviderInfo[]{platform};
        packageManager.installPackage(messenger);
        // Creates a live instance bound to the authority, so the SDK's version query reaches
        // MessengerPlatform.
        Robolectric.setupContentProvider(MessengerPlatform.class, PLATFORM_PROVIDER);

        ComponentName dialog = new ComponentName(MESSENGER, MESSENGER + ".PlatformActivity");
        packageManager.addActivityIfNotPresent(dialog);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        // Implicit intents started with startActivity always include CATEGORY_DEFAULT, so without
        // it the filter would match nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(dialog, filter);
        // The SDK trusts Messenger's signature on an emulator build of a debuggable app.
        ShadowBuild.setBrand("generic");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Shares, then answers as Messenger does when the user posts or cancels. */
    private void shareAndAnswer(String gesture) {
        // A null gesture returns right after sharing, for the case where Messenger is missing and
        // no activity is started.
        Utils.shareToFbMessenger("Beat my score", "Level 7", "https://example.com/cover.png", "https://example.com/play", listener);
        shadowOf(Looper.getMainLooper()).idle();
        if (gesture == null) {
            return;
        }
        // The request code of the started intent is needed so onActivityResult routes the answer
        // back to the SDK's share callback.
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MESSENGER, sent.intent.getPackage());
        Bundle results = new Bundle();
        results.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, gesture);
        // Here "post" reaches onSucceedInSharingFbm and "cancel" reaches onCancelShareFbm, as the
        // final assertion checks.
        activity.onActivityResult(sent.requestCode, Activity.RESULT_OK,
                new Intent(sent.intent).putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results));
    }

    @Test
    public void messengerResultsReachTheListener() throws Exception {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        Utils.setActivity(activity);
        // The host starts the manifest's FacebookInitProvider. The SDK's background work (app
        // settings and event uploads to Facebook's servers) is left undone: there is no network here.
        FacebookSdk.setExecutor(task -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        assertFalse(Utils.isFbMessengerInstalled());
        shareAndAnswer(null);
        // With Messenger absent the share fails at once with this message, and no activity is
        // started.
        assertEquals(Arrays.asList("onFailedToShareFbm:failed to show fb message dialog"), listener.calls);

        installMessenger();
        assertTrue(Utils.isFbMessengerInstalled());
        // Clears the failure call so the next assertion sees only the two callbacks from the
        // installed case.
        listener.calls.clear();
        shareAndAnswer("post");
        shareAndAnswer("cancel");
        assertEquals(Arrays.asList("onSucceedInSharingFbm", "onCancelShareFbm"), listener.calls);
    }
}
