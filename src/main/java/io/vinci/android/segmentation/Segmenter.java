package io.vinci.android.segmentation;

import android.content.Context;
import android.graphics.Bitmap;

public interface Segmenter {
    /**
     * Called before segment(); the result reports whether setup succeeded.
     */
    boolean initialize(Context context);
    /* returns a mask: opaque black for non-background pixels, transparent elsewhere; null on failure */
    Bitmap segment(Bitmap bmp);
    /* largest width and height accepted by segment() */
    int getInputSize();
}
