/*
 * Resolves a Uri to a file-system path only where the Uri itself carries one, and asks the content
 * resolver only for content: Uris, closing its cursor on every way out.
 */
package com.pelveno.updfreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FileUtils {

    /**
     * The file-system path behind a Uri: the path of a file: Uri, or the provider's _data column
     * for a content: Uri where it has one. Null otherwise, and the caller copies the Uri instead.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme test ignores case, so FILE: and file: both take this branch.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                // A null cursor or an empty result falls through to null.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    // getColumnIndex gives -1 when the provider has no _data column, as with
                    // DocProvider, whose cursor holds only name and size, so its Uris end in null.
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            }
        }
        return null;
    }
}
