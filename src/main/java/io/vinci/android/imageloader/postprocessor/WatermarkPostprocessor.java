/*
 * Pipeline postprocessor that stamps a watermark onto each decoded bitmap in place. Its fixed
 * cache key lets the pipeline reuse the processed result.
 */
package io.vinci.android.imageloader.postprocessor;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

import io.vinci.android.util.Watermark;

public class WatermarkPostprocessor extends BasePostprocessor {

    @Override
    public String getName() {
        return "watermark";
    }

    @Override
    public void process(Bitmap bitmap) {
        Watermark.applyWatermark(bitmap);
    }

    /**
     * The constant key makes every instance share cached results for the same source image.
     */
    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("watermark");
    }
}
