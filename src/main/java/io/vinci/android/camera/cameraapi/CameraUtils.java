/*
 * Camera1 helpers: gallery scanning, checks for focus and metering areas, the rotation math that
 * turns preview and pictures upright, and the choice of preview and picture sizes.
 */
package io.vinci.android.camera.cameraapi;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.view.Surface;

import java.io.File;
import java.util.List;

public class CameraUtils {

    public static void addPhotoToGallery(Context context, File file, MediaScannerConnection.OnScanCompletedListener listener) {
        // Asks the media scanner to index the file as a JPEG; the listener is told when the scan
        // ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, listener);
    }

    public static boolean isFocusAreaSupported(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        // Focus areas count only when auto focus exists, since FocusOverlayManager runs an auto
        // focus on the tapped area.
        return parameters.getMaxNumFocusAreas() > 0 && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters parameters) {
        return parameters.getMaxNumMeteringAreas() > 0;
    }

    /** The display's rotation in degrees. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The preview rotation that shows the camera upright on a display turned by rotation. */
    public static int getDisplayOrientation(int rotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so its sum is negated. Example: a front camera
            // at 270 on an unrotated display gives 90; a back camera at 90 on a display rotated by
            // 90 gives 0.
            return (360 - (info.orientation + rotation) % 360) % 360;
        }
        return (info.orientation - rotation + 360) % 360;
    }

    /** The picture rotation for a device held at orientation degrees. */
    public static int getCameraPictureRotation(int orientation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Rounds to the nearest quarter turn: 50 becomes 90, 350 becomes 0. A back camera at 90
        // held at 90 then gives 180, and so does a front camera at 270.
        int rounded = (orientation + 45) / 90 * 90 % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - rounded + 360) % 360;
        }
        return (info.orientation + rounded) % 360;
    }

    /**
     * The preview size closest in aspect to the video size, and of those the closest in height.
     */
    public static Camera.Size getOptimalVideoPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // A missing list or a non-positive target gives null, and so does an empty list.
        if (sizes == null || width <= 0 || height <= 0) {
            return null;
        }
        double aspect = width / (double) height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null) {
                best = size;
                continue;
            }
            double diff = Math.abs(size.width / (double) size.height - aspect);
            double bestDiff = Math.abs(best.width / (double) best.height - aspect);
            // Aspects within 0.01 of the best count as equal and are split by height. For 1280 x
            // 720, both 1920 x 1080 and 1280 x 720 match the aspect and 1280 x 720 wins on height;
            // 640 x 480 loses on aspect.
            if (diff < bestDiff - 0.01 || (Math.abs(diff - bestDiff) <= 0.01
                    && Math.abs(size.height - height) < Math.abs(best.height - height))) {
                best = size;
            }
        }
        return best;
    }

    /** The largest picture size. */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compares by area and keeps the first of equal areas; null when the list is
                // missing or empty.
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }
}
