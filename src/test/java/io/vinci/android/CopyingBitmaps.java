package io.vinci.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's native bitmap copy, which can't load on a JVM host, done in Java for the tests.
 */
@Implements(className = "com.facebook.imagepipeline.nativecode.Bitmaps", isInAndroidSdk = false)
public class CopyingBitmaps {
    private static final Paint COPY = new Paint();

    static {
        COPY.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Implementation
    public static void copyBitmap(Bitmap destination, Bitmap source) {
        new Canvas(destination).drawBitmap(source, 0, 0, COPY);
    }
}
