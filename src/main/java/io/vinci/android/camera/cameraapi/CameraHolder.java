/*
 * Keeps one process-wide holder for the open Camera1 camera. tryOpen releases any camera still
 * held, opens the new one and caches its parameters; release frees it and clears both. Callers
 * edit the cached parameters and apply them through the proxy's setParameters; both are null
 * before an open succeeds and after release.
 */
package io.vinci.android.camera.cameraapi;

import android.hardware.Camera;
import android.util.Log;

/**
 * Holds the one open Camera1 camera with its parameters, which callers change and then apply
 * through the proxy.
 */
public class CameraHolder {
    private static CameraHolder instance;

    private CameraManager.CameraProxy camera;
    private Camera.Parameters parameters;

    public static synchronized CameraHolder instance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest id with that facing, or -1 when the device has none.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the camera, releasing one still held; null when it can't be opened.
     */
    public synchronized CameraManager.CameraProxy tryOpen(int cameraId) {
        // Freeing the held camera first matters because Camera.open throws while a camera is still
        // in use.
        release();
        try {
            Camera opened = Camera.open(cameraId);
            camera = new CameraManager.CameraProxy(opened);
            parameters = opened.getParameters();
            return camera;
        } catch (RuntimeException e) {
            // The failure is logged and reported as null, and the holder then holds no camera.
            Log.e("VinciCamera", "cannot open camera " + cameraId, e);
            return null;
        }
    }

    public synchronized Camera.Parameters getParameters() {
        return parameters;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
            parameters = null;
        }
    }
}
