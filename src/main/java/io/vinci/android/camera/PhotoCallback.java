package io.vinci.android.camera;

import java.util.ArrayList;

/**
 * Results of a camera, delivered on the main thread: a JPEG photo, or the preview frames (NV21)
 * of a boomerang. The orientation is the rotation that turns them upright.
 */
public interface PhotoCallback {
    void onPhotoReady(byte[] jpeg, int cameraOrientation);

    void onBoomerangReady(ArrayList<byte[]> frames, int cameraWidth, int cameraHeight, int cameraOrientation);
}
