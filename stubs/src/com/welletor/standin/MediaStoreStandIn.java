/*
 * Stand-in for the device's media store (Robolectric has none): a ContentProvider for the authority "media" that
 * answers queries on MediaStore.Images.Media.EXTERNAL_CONTENT_URI with one row per .jpg/.jpeg file found under
 * Environment.getExternalStorageDirectory(). Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class,
 * MediaStore.AUTHORITY).
 */
package com.welletor.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The selection, its arguments and the sort order are ignored here, while the platform's media
     * store filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath())) return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addImages(cursor, Environment.getExternalStorageDirectory());
        return cursor;
    }

    private void addImages(MatrixCursor cursor, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                addImages(cursor, file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                // Ids restart at 0 on each query, unlike the platform's, which keep an image's id.
                row.add(MediaStore.Images.Media._ID, cursor.getCount());
                row.add(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                row.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
                row.add(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                row.add(MediaStore.Images.Media.SIZE, file.length());
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
