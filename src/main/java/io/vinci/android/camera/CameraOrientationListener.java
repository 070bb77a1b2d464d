package io.vinci.android.camera;

/**
 * Told the rotation, in degrees, that pictures are taken with.
 */
public interface CameraOrientationListener {
    void onOrientationChange(int degrees);
}
