package io.vinci.android.imageloader;

import android.graphics.Bitmap;

import io.vinci.android.util.BitmapUtils;

/**
 * Turns a decoded bitmap by the rotation its caller gives, into a new bitmap: the pipeline owns
 * the one it hands over.
 */
class BitmapProcessor {

    static Bitmap process(Bitmap bitmap, int rotation) {
        return BitmapUtils.rotate(bitmap.copy(Bitmap.Config.ARGB_8888, true), rotation, true);
    }
}
