package com.prironor.photopicker.utils;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows local picture files downsampled to about the requested size.
 */
public class ImageLoader {
    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void display(String path, ImageView imageView, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // the largest power of two that keeps both sides at least the requested size
        int sampleSize = 1;
        while (options.outWidth / sampleSize > reqWidth * 2 && options.outHeight / sampleSize > reqHeight * 2) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
