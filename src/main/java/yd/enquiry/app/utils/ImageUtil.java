/*
 * Bitmap helpers: one turns a bitmap by an angle into a new filtered bitmap, the other picks a
 * power-of-two decode sample size from bounds already read into BitmapFactory.Options.
 */
package yd.enquiry.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class ImageUtil {
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // The largest power of 2 that keeps both sides at least the requested size; 1 for unknown bounds
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        // Integer division; e.g. a 4000x3000 image asked for 1000x700 passes at 2 and 4, fails at
        // 8 (500 < 1000), so 4.
        while (options.outWidth / (inSampleSize * 2) >= width
                && options.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
