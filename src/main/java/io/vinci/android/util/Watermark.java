/*
 * Draws a watermark image from the app's assets onto the bottom-right corner of a bitmap, scaled
 * to the bitmap's shorter side; Canvas requires that bitmap to be mutable. The asset is decoded
 * again on every call into the shared static bitmap and bounds. Both methods are synchronized on
 * the class, so concurrent calls do not interleave that state.
 */
package io.vinci.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import io.vinci.android.VinciApp;

import java.io.IOException;

public class Watermark {

    public synchronized static void applyWatermark(Bitmap baseBitmap) {
        loadWatermark();
        if (watermark == null || baseBitmap == null) {
            return;
        }

        // Sizes are set for a 1080-pixel shorter side. A 2160×3000 bitmap gives scale 2, a 380×138
        // watermark and a 69-pixel margin from the right and bottom edges.
        float scale = Math.min(baseBitmap.getWidth(), baseBitmap.getHeight()) / 1080f;
        float defaultPadding = 69f * scale / 2;

        int watermarkWidth = (int) (190 * scale);
        int watermarkHeight = (int) (69 * scale);

        int padding = (int) defaultPadding;

        int left = baseBitmap.getWidth() - padding - watermarkWidth;
        int top = baseBitmap.getHeight() - padding - watermarkHeight;
        int right = baseBitmap.getWidth() - padding;
        int bottom = baseBitmap.getHeight() - padding;

        Rect dstRect = new Rect(left, top, right, bottom);

        Canvas canvas = new Canvas(baseBitmap);
        // bounds covers the whole decoded asset, which is stretched into dstRect with bitmap
        // filtering.
        canvas.drawBitmap(watermark, bounds, dstRect, paint);
    }

    // private helpers

    private static Bitmap watermark;

    private final static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final static Rect bounds = new Rect();

    /**
     * On IOException the trace is printed and watermark keeps its value from the last successful
     * load, or stays null, in which case nothing is drawn.
     */
    private static synchronized void loadWatermark() {
        try {
            watermark = BitmapUtils.decodeAsset("watermark_gallery.png", VinciApp.getInstance());
            bounds.set(0, 0, watermark.getWidth(), watermark.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
