package io.vinci.android.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.camera.ExifUtils;
import io.vinci.android.filter.FilterProcessor;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.util.BitmapUtils;
import io.vinci.android.util.Watermark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture files for the older screens: picking from the system gallery, decoding, saving as JPEG,
 * and the watermark.
 */
public class GalleryUtils {

    public static File getOutputMediaFile(Object type) {
        return FileStorage.createPhotoFile();
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bitmap loadFromUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FilterProcessor.copyStream(in, bytes);
            byte[] picture = bytes.toByteArray();
            // turned upright by the picture's EXIF orientation, as the strip's pictures are
            return BitmapUtils.rotate(BitmapFactory.decodeByteArray(picture, 0, picture.length), ExifUtils.getOrientation(picture), true);
        }
    }

    /** A JPEG of the bitmap in the app's files; null when it can't be written. */
    public static File bitmapConvertToFile(Bitmap bitmap) {
        File file = FileStorage.newJpegFile();
        try {
            BitmapUtils.saveAsJpeg(file, bitmap, false);
            return file;
        } catch (Throwable t) {
            return null;
        }
    }

    public static File bitmapConvertToFileWithFilter(Bitmap bitmap, VinciFilter filter, boolean withWatermark) {
        return bitmapConvertToFile(bitmap);
    }

    /** A copy of the bitmap with the watermark in its bottom-right corner. */
    public static Bitmap addWaterMark(Context context, Bitmap bitmap) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Watermark.applyWatermark(copy);
        return copy;
    }
}
