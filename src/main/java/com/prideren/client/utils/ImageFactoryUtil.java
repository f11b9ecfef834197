/*
 * Loads an image file scaled down by a power of two until its longer side is at most 1280 px. It
 * then writes a bitmap as a quality-80 JPEG to a new temp file in the app cache directory.
 */
package com.prideren.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prideren.client.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前的图片读取与压缩
 */
public class ImageFactoryUtil {
    private static final int MAX_SIDE = 1280;

    public static Bitmap getBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, so the sample size is chosen
        // without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles until the scaled longer side fits. For a 4000x3000 image, 4000 and
        // 2000 are too large, and sample 4 gives 1000, so the loop stops there.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static File compressImage2File(Bitmap bitmap) throws IOException {
        // Each call gets a new unique name. Nothing here deletes the file, so removing it is left
        // to the caller.
        File file = File.createTempFile("upload", ".jpg", MyApplication.getContext().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            // Closing in finally releases the stream even when compress throws.
            out.close();
        }
        return file;
    }
}
