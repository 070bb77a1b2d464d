package io.vinci.android.imageloader.postprocessor;

import android.graphics.Bitmap;

import com.facebook.d.a.d;
import com.facebook.d.a.i;

import io.vinci.android.util.BitmapUtils;

public class BlurPostprocessor extends com.facebook.imagepipeline.n.a_2 {

    @Override
    public String a() {
        return "fresco_blur";
    }

    @Override
    public void a(Bitmap bitmap) {
        // The method returns nothing, so its result must be written into this bitmap.
        BitmapUtils.blurAndDim(bitmap, 0.72f);
    }

    @Override
    public d b() {
        return new i("fresco_blur");
    }
}
