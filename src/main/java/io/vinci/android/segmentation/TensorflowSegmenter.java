/*
 * Runs a frozen TensorFlow graph loaded from app assets to split foreground from background in a
 * bitmap. initialize must run before segment. segment packs the bitmap's pixels as RGB bytes,
 * feeds them as a 1 x h x w x 3 tensor, reads back one class per pixel and paints a mask from it.
 */
package io.vinci.android.segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorflowSegmenter implements Segmenter {
    private volatile TensorFlowInferenceInterface inferenceInterface = null;

    @Override
    public boolean initialize(Context context) {
        inferenceInterface = new TensorFlowInferenceInterface(context.getAssets(), "frozen_inference_graph.pb");
        return inferenceInterface != null;
    }

    @Override
    public Bitmap segment(final Bitmap bmp) {
        if (inferenceInterface == null) {
            Log.d("TensorflowTest", "segment stop #1");
            return null;
        }
        if (bmp == null) {
            Log.d("TensorflowTest", "segment stop #2");
            return null;
        }

        final int w = bmp.getWidth(),
            h = bmp.getHeight();
        // Inputs up to 513 pixels on each side are accepted, the same limit getInputSize reports.
        // Anything larger returns null rather than being resized here.
        if (w > 513 || h > 513) {
            Log.d("TensorflowTest", "segment stop #3; " + w + "x" + h);
            return null;
        }

        final int[] pixels = new int[w * h];
        final byte[] rgbBytes = new byte[w * h * 3];
        final int[] output = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // Drops alpha and splits each ARGB int into three bytes. For example, 0xFF336699 becomes
        // 0x33, 0x66 and 0x99 at offsets i*3 through i*3+2.
        for (int i = 0; i < pixels.length; i += 1) {
            final int val = pixels[i];
            rgbBytes[i * 3 + 0] = (byte)((val >> 16) & 0xFF);
            rgbBytes[i * 3 + 1] = (byte)((val >> 8) & 0xFF);
            rgbBytes[i * 3 + 2] = (byte)(val & 0xFF);
        }


        /* define input */
        inferenceInterface.feed(
                "ImageTensor",
                rgbBytes,
                new long[] { 1, h, w, 3 }
        );

        /* infer */
        inferenceInterface.run(new String[] { "SemanticPredictions" }, true);

        /* map data to output */
        inferenceInterface.fetch("SemanticPredictions", output);

        Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y=0; y<h; y += 1) {
            for (int x=0; x<w; x += 1) {
                // Output is row-major like pixels, so pixel (x, y) sits at x+y*w. Class 0 yields a
                // transparent pixel and any other class yields opaque black.
                int key = x+y*w;
                boolean background = (/* 0 == always background */
                    output[key] == 0);
                ret.setPixel(x, y, background ? 0x000000 : 0xff000000);
            }
        }

        return ret;
    }

    @Override
    public int getInputSize() {
        return 513;
    }
}
