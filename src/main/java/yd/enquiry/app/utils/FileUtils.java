/*
 * Turns a Uri into a file path by asking its content provider for the image data column. It keeps
 * the Uri's own path unless the query returns a cursor with a first row, and closes any cursor it
 * gets.
 */
package yd.enquiry.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    // The file path a content Uri stands for; the Uri's own path when no provider answers
    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
