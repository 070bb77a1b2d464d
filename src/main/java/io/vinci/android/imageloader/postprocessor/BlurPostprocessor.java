/*
 * Pipeline postprocessor that blurs and dims each decoded bitmap in place with factor 0.72. Its
 * fixed cache key lets the pipeline reuse the processed result.
 */
package io.vinci.android.imageloader.postprocessor;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

import io.vinci.android.util.BitmapUtils;

public class BlurPostprocessor extends BasePostprocessor {

    @Override
    public String getName() {
        return "fresco_blur";
    }

    @Override
    public void process(Bitmap bitmap) {
        BitmapUtils.blurAndDim(bitmap, 0.72f);
    }

    /**
     * The constant key makes every instance share cached results for the same source image.
     */
    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("fresco_blur");
    }
}
