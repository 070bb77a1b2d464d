/*
 * Reads the EXIF orientation tag of a JPEG held in memory and maps the three rotation values to
 * degrees.
 */
package io.vinci.android.camera;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;

public class ExifUtils {

    /**
     * The rotation, in degrees, that the JPEG's EXIF orientation asks for; 0 without one.
     */
    public static int getOrientation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure to read the data counts as no rotation, so callers get 0 rather than an
            // exception.
            return 0;
        }
    }
}
