/*
 * Wraps an existing FilterResult as a FilterSource. getResult returns that same instance on every
 * call, and the optional bitmap and overlay are kept alongside it.
 */
package io.vinci.android.filter;

import android.graphics.Bitmap;

public class BitmapFilterSource implements FilterSource {
    private final Bitmap bitmap;
    private final Bitmap overlay;
    private final FilterResult result;

    /**
     * Leaves bitmap and overlay null.
     */
    public BitmapFilterSource(FilterResult sourceResult) {
        this(sourceResult, null, null);
    }

    public BitmapFilterSource(FilterResult sourceResult, Bitmap bitmap, Bitmap overlay) {
        this.result = sourceResult;
        this.bitmap = bitmap;
        this.overlay = overlay;
    }

    @Override
    public FilterResult getResult() {
        return result;
    }
}
