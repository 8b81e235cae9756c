/*
 * Tests saving images and videos to the device gallery through Utils, with a fake media store
 * standing in for the system provider. Each test writes a source file, calls the saver with a
 * RecordingListener, then checks the listener's callbacks and what the fake store received: the
 * collection, title, MIME type and bytes. Every test shares one activity set up before it, and
 * Utils holds that activity. The permission tests lower the static SDK level to Android 9, so
 * tearDown restores the value captured when the test instance was built.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Captured at construction, before any test lowers SDK_INT, so tearDown can put back the real
     * level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private ZenSdkUnityActivity activity;
    private DeviceMediaStore mediaStore;
    private final RecordingListener listener = new RecordingListener();

    /** The device's media store, which Robolectric lacks: each inserted row and its bytes. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Parallel to rows: index i of both lists is the i-th insert, so tests look up a save by
         * its order.
         */
        final List<Uri> inserted = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri collection, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1, e.g. the
            // images collection URI plus "/1".
            inserted.add(ContentUris.withAppendedId(collection, rows.size()));
            return inserted.get(rows.size() - 1);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps each row id to the cache file "media-<id>", so the saver's writes and the
            // test's later reads of the same URI reach one file; the mode string such as "w" or
            // "r" is parsed into open flags.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        Utils.setActivity(activity);
        // Registering under MediaStore.AUTHORITY sends the saver's MediaStore URIs to the fake
        // provider.
        mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so a lowered value would otherwise carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Writes the given bytes to a new file in the app's files folder and returns it as a source
     * for saving.
     */
    private File file(String name, byte... bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private void assertSaved(int row, Uri collection, String title, String mimeType, File source) throws Exception {
        // Strips the trailing "/<id>" to recover the collection the row went to, e.g. the video
        // collection plus "/2" becomes the video collection.
        assertEquals(collection, Uri.parse(mediaStore.inserted.get(row).toString().replaceFirst("/\\d+$", "")));
        assertEquals(title, mediaStore.rows.get(row).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(mimeType, mediaStore.rows.get(row).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Compares the source bytes with the bytes read back through the content resolver, which
        // uses openFile above.
        assertArrayEquals(NativeShareTest.read(new FileInputStream(source)),
                NativeShareTest.read(activity.getContentResolver().openInputStream(mediaStore.inserted.get(row))));
    }

    @Test
    public void imagesAndVideosAreSavedToTheGallery() throws Exception {
        File image = file("shot.png", (byte) 1, (byte) 2, (byte) 3);
        File video = file("clip.mp4", (byte) 4, (byte) 5, (byte) 6, (byte) 7);
        Utils.saveImageToGallery("My shot", image.getPath(), listener);
        Utils.saveVideoToGallery("My clip", video.getPath(), listener);

        // Both saves report true with no waiting, so the listener already holds both calls when
        // this line runs.
        assertEquals(Arrays.asList("onSucceedInSavingToGallery:true", "onSucceedInSavingToGallery:true"), listener.calls);
        assertSaved(0, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "My shot", "image/png", image);
        assertSaved(1, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "My clip", "video/mp4", video);
    }

    @Test
    public void aMissingFileFailsBeforeWriting() {
        // The source file is never written, so the save must fail and report false without
        // inserting any row.
        Utils.saveImageToGallery("My shot", new File(activity.getFilesDir(), "none.png").getPath(), listener);
        assertEquals(Arrays.asList("onFailedToSaveToGallery:false"), listener.calls);
        assertTrue(mediaStore.rows.isEmpty());
    }

    /** Below Android 10 the save asks for the storage permission first and waits for the answer. */
    private void answerStoragePermission(int answer) throws Exception {
        // Android 9 is below Android 10, so the save takes the branch that requests the permission
        // first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Utils.saveImageToGallery("My shot", file("shot.png", (byte) 1).getPath(), listener);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is reported while the request is pending; the save waits for the answer.
        assertTrue(listener.calls.isEmpty());
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application makes later permission checks pass as well, not
            // just the result array delivered below.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Delivers the answer with the request's own code, as the system would, so the activity
        // can route it back to the pending save.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    @Test
    public void aDeniedStoragePermissionStopsTheSave() throws Exception {
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("onFailedToGrantPermissionToGallery"), listener.calls);
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void aGrantedStoragePermissionGoesOnWithTheSave() throws Exception {
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // After the grant the pending save runs with the one-byte file and inserts exactly one
        // row.
        assertEquals(Arrays.asList("onSucceedInGrantingPermissionToGallery", "onSucceedInSavingToGallery:true"), listener.calls);
        assertEquals(1, mediaStore.rows.size());
    }
}
