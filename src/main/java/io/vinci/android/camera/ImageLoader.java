package io.vinci.android.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import io.vinci.android.common.BackgroundTask;

/**
 * Decodes a camera JPEG off the main thread, turned by its EXIF orientation and mirrored for the
 * front camera, and hands the bitmap over on the main thread.
 */
public class ImageLoader {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void loadBitmap(final byte[] jpeg, final boolean mirrored, final BitmapCallback callback) {
        new BackgroundTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (decoded == null) {
                    return null;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(ExifUtils.getOrientation(jpeg));
                if (mirrored) {
                    matrix.postScale(-1, 1);
                }
                return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    callback.onBitmapReady(bitmap);
                }
            }
        }.execute();
    }
}
