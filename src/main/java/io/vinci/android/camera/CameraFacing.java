package io.vinci.android.camera;

/**
 * Which camera to use; its name is also the analytics camera mode.
 */
public enum CameraFacing {
    BACK,
    FRONT
}
