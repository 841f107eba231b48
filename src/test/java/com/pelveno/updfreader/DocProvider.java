/*
 * Serves any local file to the app by a content: Uri whose path is the file's absolute path.
 * register sets up the provider under one fixed authority and builds that Uri; query and openFile
 * turn the path back into the File, giving its name and size, or a read-only descriptor. Only
 * reads are served: insert, delete and update throw.
 */
package com.pelveno.updfreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** The host's part: serves a file as the system's document picker does, by a content Uri. */
public class DocProvider extends ContentProvider {

    /**
     * Every registered file shares this authority, so the Uri path alone tells files apart.
     */
    static final String AUTHORITY = "com.pelveno.updfreader.test.documents";

    static Uri register(File file) {
        // Each call builds and registers a fresh provider under the same authority; the class
        // holds no state, so which instance answers a query makes no difference.
        Robolectric.buildContentProvider(DocProvider.class).create(AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Projection, selection and order are ignored, and there is always exactly one row; a
        // missing file still gets a row, with length 0.
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for, and a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
