package io.vinci.android.camera;

import java.io.File;

/**
 * Results of a camera for the older camera screen: a JPEG photo, or a short video clip.
 */
public interface OnPhotoReadyCallback {
    void onPhotoReady(byte[] jpeg);

    void onBurstReady(File video);
}
