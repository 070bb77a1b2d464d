/*
 * Wraps an open Camera1 camera in a proxy that forwards each call to it directly on the caller's
 * thread; proxies are created inside this package, by CameraHolder.tryOpen.
 */
package io.vinci.android.camera.cameraapi;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {

    /**
     * The calls made on an open Camera1 camera.
     */
    public static class CameraProxy {
        private final Camera camera;

        CameraProxy(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }

        public void setPreviewDisplayAsync(SurfaceHolder holder) {
            try {
                // An IOException is logged and not rethrown, so the caller goes on without
                // learning that the surface was not set.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e("VinciCamera", "preview display", e);
            }
        }

        public void startPreviewAsync() {
            camera.startPreview();
        }

        public void stopPreview() {
            camera.stopPreview();
        }

        public void setDisplayOrientation(int degrees) {
            camera.setDisplayOrientation(degrees);
        }

        public void setParameters(Camera.Parameters parameters) {
            camera.setParameters(parameters);
        }

        public void autoFocus(Camera.AutoFocusCallback callback) {
            camera.autoFocus(callback);
        }

        public void cancelAutoFocus() {
            camera.cancelAutoFocus();
        }

        public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Passes the four callbacks to Camera.takePicture unchanged; Camera accepts null for
            // any of them.
            camera.takePicture(shutter, raw, postview, jpeg);
        }

        public void unlock() {
            // unlock lets another process such as MediaRecorder use the camera; lock takes it back
            // before further calls.
            camera.unlock();
        }

        public void lock() {
            camera.lock();
        }
    }
}
