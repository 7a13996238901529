package com.cynovik.sdk.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decodes an image file scaled down to fit within maxWidth x maxHeight, keeping its aspect
     * ratio; a smaller image keeps its size. A power-of-two sample size is used while decoding so
     * a large photo is never loaded at full size.
     *
     * @return the bitmap, or null when the file is missing or cannot be decoded
     */
    public static Bitmap getScaledBitmap(File file, int maxWidth, int maxHeight) {
        if (file == null || !file.isFile() || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (opts.outWidth / (sampleSize * 2) >= maxWidth && opts.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
        if (bitmap == null) {
            return null;
        }

        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
