package io.vinci.android.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes a camera JPEG off the main thread, turned by its EXIF orientation and mirrored for the
 * front camera, and hands the bitmap over on the main thread.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void loadBitmap(final byte[] jpeg, final boolean mirrored, final BitmapCallback callback) {
        executor.execute(() -> {
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (decoded == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(ExifUtils.getOrientation(jpeg));
            if (mirrored) {
                matrix.postScale(-1, 1);
            }
            final Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            mainHandler.post(() -> callback.onBitmapReady(bitmap));
        });
    }
}
