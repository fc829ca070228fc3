/*
 * Static helpers used across screens. They decode bitmaps with subsampling to bound memory, write
 * scaled JPEG copies for upload, add lists to ArrayAdapters, find an item's position in an
 * adapter, and show short error toasts.
 */
package yd.enquiry.app.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import yd.enquiry.app.App;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.utils.ImageUtil;

public class MyHelper {
    public static boolean isHttpUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, ImageUtil.calculateInSampleSize
     * picks a subsampling factor for width x height, and the second decodes the pixels at that
     * factor. BitmapFactory returns null for a file it cannot decode.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = ImageUtil.calculateInSampleSize(o, width, height);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    /**
     * Writes a JPEG copy that fits width x height into the temp image dir; the original file
     * when it cannot.
     */
    public static File resizeImg(Context context, String path, int width, int height) {
        Bitmap bitmap = decodeSampledBitmapFromResource(path, width, height);
        // An unreadable or non-image file is returned as given, without a copy.
        if (bitmap == null) {
            return new File(path);
        }
        // Fits both bounds and keeps the aspect ratio: a 1600x1200 bitmap for 800x800 gives
        // min(0.5, 0.667) = 0.5, so it becomes 800x600.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Only shrinks; a bitmap already within the bounds keeps its size.
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            // Each call creates a new, uniquely named file in the temp dir, which App.onCreate
            // must already have set.
            File file = File.createTempFile("upload", ".jpg", new File(App.CACHE_TEMP_IMAGE_DIR));
            FileOutputStream out = new FileOutputStream(file);
            // Always JPEG at quality 80, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return new File(path);
        }
    }

    /**
     * Adds the items one by one in list order.
     */
    public static <T> void addAdapterData(List<T> list, ArrayAdapter<T> adapter) {
        for (T item : list) {
            adapter.add(item);
        }
    }

    /**
     * Linear search by id. When no item matches it returns 0, the same as a match on the first
     * item.
     */
    public static int getIndex(long id, ArrayAdapter<? extends BaseModel> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares each adapter item to value with equals and returns 0 when none matches.
     */
    public static int getIndex(String value, ArrayAdapter<String> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(value)) {
                return i;
            }
        }
        return 0;
    }

    public static void showErrorText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
