/*
 * Lazily creates one shared TensorflowSegmenter on the first request and initializes it with the
 * application context, and synchronization keeps concurrent first calls from building two.
 */
package io.vinci.android.segmentation;

import io.vinci.android.VinciApp;

public class SegmenterFactory {
    private static Segmenter segmenter = null;

    public static synchronized Segmenter getSegmenter() {
        if (segmenter != null) return segmenter;
        segmenter = new TensorflowSegmenter();
        segmenter.initialize(VinciApp.getInstance().getApplicationContext());
        return segmenter;
    }


}
