/*
 * Scales a bitmap to fit inside a bounding box while keeping its aspect ratio.
 */
package at.melrito.bk.helper;

import android.graphics.Bitmap;

public class BitmapHelper {

    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        // A zero or negative bound returns the input bitmap unchanged.
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // Example: a 1000x500 image into 400x400 gives ratioBitmap 2 and ratioMax 1, so the
            // else branch yields 400 by 200.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        } else {
            return image;
        }
    }
}
