package io.vinci.android.imageloader.postprocessor;

import android.graphics.Bitmap;

import com.facebook.d.a.d;
import com.facebook.d.a.i;

import io.vinci.android.util.Watermark;

public class WatermarkPostprocessor extends com.facebook.imagepipeline.n.a_2 {

    @Override
    public String a() {
        return "watermark";
    }

    @Override
    public void a(Bitmap bitmap) {
        // The method returns nothing, so its result must be written into this bitmap.
        Watermark.applyWatermark(bitmap);
    }

    @Override
    public d b() {
        return new i("watermark");
    }
}
