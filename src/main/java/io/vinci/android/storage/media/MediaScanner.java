/*
 * Asks the system media scanner, through MediaScannerConnection, to index one file by its absolute
 * path as a JPEG image or an mp4 video. The listener is called when the scan of that path
 * finishes.
 */
package io.vinci.android.storage.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds saved files to the device's media store, so that galleries show them.
 */
public class MediaScanner {

    public static void scanImage(Context context, File file, MediaScannerConnection.OnScanCompletedListener callback) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, callback);
    }

    public static void scanVideo(Context context, File file, MediaScannerConnection.OnScanCompletedListener callback) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"}, callback);
    }
}
