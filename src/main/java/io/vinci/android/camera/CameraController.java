package io.vinci.android.camera;

/**
 * A camera shown as a View: start it with a facing, take pictures or boomerang frames, stop it.
 */
public interface CameraController {
    void start(CameraFacing facing);

    void stop();

    CameraFacing getCurrentMode();

    void takePicture();

    void startBoomerang();

    void takeBurstPhoto();

    void setPhotoFileReadyCallback(PhotoCallback callback);

    void setPhotoFileReadyCallback(OnPhotoReadyCallback callback);

    void setCameraOrientationListener(CameraOrientationListener listener);

    void setUseFullBleedPreview(boolean useFullBleedPreview);

    boolean isBackCamera();

    boolean isFrontCamera();

    int getFlashMode();

    void setFlashMode(int flashMode);
}
