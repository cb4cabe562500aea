// Stand-in for the maker's separate com.rd.lib library, which no registry serves: bitmap scaling and saving.
package com.rd.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap scaling and saving.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Scales src to cover width x height keeping its aspect ratio, then centre-crops to exactly that size.
     *
     * @return the new bitmap, or null for a null/recycled source or a non-positive size
     */
    public static Bitmap getScaleBitmap(Bitmap src, int width, int height) {
        if (!usable(src, width, height)) {
            return null;
        }
        float scale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight());
        int scaledW = Math.max(width, Math.round(src.getWidth() * scale));
        int scaledH = Math.max(height, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, true);
        Bitmap result = Bitmap.createBitmap(scaled, (scaledW - width) / 2, (scaledH - height) / 2, width, height);
        if (scaled != src && scaled != result) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * Scales src to exactly width x height (meant for sources of the same aspect ratio).
     *
     * @return the new bitmap, or null for a null/recycled source or a non-positive size
     */
    public static Bitmap getZoomBitmap(Bitmap src, int width, int height) {
        if (!usable(src, width, height)) {
            return null;
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Saves bmp to path, rotated by orientation degrees; PNG when the path ends with ".png", else JPEG quality 90.
     */
    public static void saveBitmapToFile(Bitmap bmp, int orientation, String path) throws IOException {
        Bitmap out = bmp;
        if (orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            boolean png = path.toLowerCase().endsWith(".png");
            try (OutputStream os = new FileOutputStream(file)) {
                out.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            }
        } finally {
            if (out != bmp) {
                out.recycle();
            }
        }
    }

    private static boolean usable(Bitmap src, int width, int height) {
        return src != null && !src.isRecycled() && width > 0 && height > 0;
    }
}
