/*
 * Extends FileProvider so that a query whose projection is exactly the image orientation column
 * gets a one-row cursor instead of FileProvider's own answer. Every other query goes to
 * FileProvider unchanged.
 */
package com.fentavel.unity_android_library.core;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

public class ShareAssetProvider extends FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isMediaStoreOrientationProjection(projection)) {
            return queryMediaStoreOrientation();
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    private boolean isMediaStoreOrientationProjection(String[] projection) {
        return projection != null && projection.length == 1 && MediaStore.Images.Media.ORIENTATION.equals(projection[0]);
    }

    private Cursor queryMediaStoreOrientation() {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.ORIENTATION}, 1);
        // Reports an orientation of 0 degrees, so clients that read it show the shared image
        // unrotated.
        c.addRow(new Object[]{0});
        return c;
    }
}
