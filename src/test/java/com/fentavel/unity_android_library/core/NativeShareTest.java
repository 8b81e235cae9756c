/*
 * Tests Utils.nativeShare, which lists the apps that accept a text share in an AlertDialog and
 * sends the chosen one a text with an image attached. setUp registers one fake chat app accepting
 * ACTION_SEND for "text/plain", so the list's first item is that app. The image comes from the
 * assets or from a file path and reaches the target as a URI under the app's file provider
 * authority. Results come back on another thread, so tests wait on
 * RecordingListener.awaitShareResult.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    /**
     * Authority that every shared image URI must carry.
     */
    private static final String AUTHORITY = "com.fentavel.unity_android_library.fileprovider";
    private static final String CHAT = "com.example.chat";

    private ZenSdkUnityActivity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        Utils.setActivity(activity);
        // FileProvider keeps its roots for the process; Robolectric gives each test new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The host creates the manifest's provider; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ShareAssetProvider.class);
        ComponentName chat = new ComponentName(CHAT, CHAT + ".ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
        // The only activity matching a plain text send, so list item 0 is this app.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
    }

    /**
     * Picks item 0 in the share list and returns the intent it started.
     */
    private Intent shareWithChat(String filePath) {
        Utils.nativeShare("Join me", "My score: 42", filePath, "https://example.com/game", listener);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertSharedWithImage(Intent sent, InputStream source) throws Exception {
        assertEquals(CHAT, sent.getComponent().getPackageName());
        // The text joins title, message and link with single spaces; the subject is the title
        // alone.
        assertEquals("Join me My score: 42 https://example.com/game", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join me", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, image.getAuthority());
        // Reads the attachment back through the content resolver and compares it byte for byte
        // with the source.
        assertArrayEquals(read(source), read(activity.getContentResolver().openInputStream(image)));
        // A result code of 0 plus the chosen package marks a completed share.
        assertEquals("onShareResult:0:" + CHAT, listener.awaitShareResult());
    }

    @Test
    public void sharesTextWithAnAssetImage() throws Exception {
        // A bare name such as "share.png" is read from the app's assets, so the expected bytes
        // come from the same asset.
        assertSharedWithImage(shareWithChat("share.png"), activity.getAssets().open("share.png"));
    }

    @Test
    public void sharesTextWithAFileImage() throws Exception {
        File file = new File(activity.getExternalFilesDir("shots"), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{7, 8, 9, 10});
        }
        assertSharedWithImage(shareWithChat(file.getPath()), new FileInputStream(file));
    }

    @Test
    public void cancelledOrBrokenSharesReportFailure() throws Exception {
        // Cancelling the list reports code 1 with "unknown" as the target.
        Utils.nativeShare("Join me", "My score: 42", "", "https://example.com/game", listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onShareResult:1:unknown", listener.awaitShareResult());

        // A new listener is needed because the first one's latch has already been released.
        RecordingListener broken = new RecordingListener();
        // A null title makes the share fail inside nativeShare, reported as code 1 with a "native
        // error: " prefix.
        Utils.nativeShare(null, "My score: 42", "", "https://example.com/game", broken);
        assertTrue(broken.awaitShareResult().startsWith("onShareResult:1:native error: "));
    }

    @Test
    public void providerAnswersAnOrientationQueryWithZero() {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/sharing/shared_img.png");
        // Asks only for the orientation column, as a gallery or image viewer might.
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
            // The provider answers with exactly one row holding orientation 0.
            assertEquals(1, cursor.getCount());
        }
    }

    /**
     * Drains the stream through NativeShare.copyFile; GalleryTest uses it too to compare saved
     * bytes.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NativeShare.copyFile(in, out);
        return out.toByteArray();
    }
}
