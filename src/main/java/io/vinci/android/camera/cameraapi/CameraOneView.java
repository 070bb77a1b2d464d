/*
 * Shows a live preview from the legacy android.hardware.Camera API in a SurfaceView, and captures
 * JPEG stills, short video bursts and boomerang preview frames. start() picks the camera id and
 * makes the surface visible. The camera is then opened, configured and previewed in
 * surfaceCreated, and surface destruction or stop() stops the preview and releases it through
 * CameraHolder. Every parameter change edits the Camera.Parameters object held by CameraHolder in
 * place and then pushes it with updateParameters. One outputOrientation field is fed either by
 * display rotation or by a sensor listener; it is reported to CameraOrientationListener and used
 * for JPEG rotation, the recorder hint and photo callbacks.
 */
package io.vinci.android.camera.cameraapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import io.vinci.android.camera.BaseCameraView;
import io.vinci.android.boomerang.PreviewRecorder;
import io.vinci.android.camera.CameraFacing;
import io.vinci.android.camera.CameraOrientationListener;
import io.vinci.android.camera.OnPhotoReadyCallback;
import io.vinci.android.camera.PhotoCallback;
import io.vinci.android.storage.FileStorage;

import java.io.File;
import java.util.List;

/**
 * Ties the camera's lifetime to the preview surface through SurfaceHolder.Callback, and forwards
 * autofocus results to the focus overlay manager, which also receives this view as its listener.
 */
public class CameraOneView extends BaseCameraView implements SurfaceHolder.Callback, FocusOverlayManager.Listener, android.hardware.Camera.AutoFocusCallback {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Sensor-driven orientation tracker, enabled only while the activity has a fixed requested
     * orientation; stop() always disables it.
     */
    private final OnOrientationChange onOrientationChange;

    private OnPhotoReadyCallback photoReadyCallback;
    private PhotoCallback photoCallback;
    private CameraOrientationListener cameraOrientationListener;
    private CameraManager.CameraProxy camera = null;
    /**
     * True between startPreview and stopPreview; autoFocus runs only while it is set, and
     * destroyPreview only stops the preview when it is set.
     */
    private boolean inPreview = false;
    /**
     * Chosen by start() before the surface exists and read when surfaceCreated opens the camera,
     * so changing it has no effect on an already open camera.
     */
    private int cameraId = CameraHolder.instance().getBackCameraId();

    private FocusOverlayManager focusOverlayManager;
    private boolean useFullBleedPreview = true;

    private final SurfaceView cameraPreview;
    private final SurfaceHolder previewHolder;

    /**
     * Stays -1 until setCameraPictureOrientation or setCameraDisplayOrientation first computes it.
     */
    private int displayOrientation = -1;
    /**
     * Degrees used for JPEG rotation, the recorder orientation hint and the photo callbacks; -1
     * means not yet known, and listeners are then told 90.
     */
    private int outputOrientation = -1;
    /**
     * Caches the last value written with setRotation so the parameters are only touched when the
     * rotation changes.
     */
    private int lastPictureOrientation = -1;

    /**
     * Non-null exactly while a burst recording is set up or running, which is what isRecording
     * reports.
     */
    private MediaRecorder recorder = null;
    private File outputFile;


    /**
     * 0 means off, 1 means auto and any other value means on, as mapped in setupParameters; the
     * front camera is always forced off.
     */
    private int flashMode = 1;

    public CameraOneView(Context context) {
        super(context);

        onOrientationChange = new OnOrientationChange(context.getApplicationContext());
        cameraPreview = new SurfaceView(getContext());
        // Puts this surface above other SurfaceViews in the window, so the preview is not hidden
        // behind them.
        cameraPreview.setZOrderMediaOverlay(true);

        // install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed
        previewHolder = cameraPreview.getHolder();
        // Push buffers are what camera preview needed on older platform versions; newer versions
        // ignore this setting.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        previewHolder.addCallback(this);

        addCameraView(cameraPreview);
        // The surface is only created once the view is visible, so the camera stays closed until
        // start() shows it.
        cameraPreview.setVisibility(View.INVISIBLE);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // SurfaceHolder.Callback implementation
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface created again while the camera is still open skips setup and only reattaches
        // the holder and restarts preview.
        if (camera == null) {
            camera = CameraHolder.instance().tryOpen(cameraId);
            // If the camera cannot be opened, the method returns without preview and
            // focusOverlayManager keeps its previous value.
            if (camera == null) return;

            // With an unspecified orientation the activity rotates with the device and display
            // rotation is enough; a locked activity needs sensor events to know the device angle.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                onOrientationChange.enable();
            }

            // Parameters are chosen first so the focus manager below is built with the final
            // preview size.
            setupParameters();
            Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();

            if (cameraParameters != null) {
                focusOverlayManager = new FocusOverlayManager(cameraParameters, this, isFrontCamera(), getContext().getMainLooper());
                focusOverlayManager.setPreviewSize(cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height);
                focusOverlayManager.setFocusView(this);
            }

            setCameraDisplayOrientation();
        }

        cameraPreview.requestLayout();
        camera.setPreviewDisplayAsync(holder);

        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // pass
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyPreview();
    }

    /**
     * Hides the surface, stops the preview, releases the camera and resets the rotation cache to
     * -1, so the next open writes the rotation again.
     */
    void destroyPreview() {
        if (camera != null) {
            cameraPreview.setVisibility(View.INVISIBLE);
            if (inPreview) {
                stopPreview();
            }

            CameraHolder.instance().release();
            camera = null;
            lastPictureOrientation = -1;
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // BaseCameraView implementation
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    protected int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    protected boolean useFullBleedPreview() {
        return useFullBleedPreview;
    }

    @Override
    protected boolean isCameraPreviewAvailable() {
        // Preview is available only while a camera is open and CameraHolder returns parameters;
        // otherwise width and height report 0.
        return getPreviewSize() != null;
    }

    @Override
    protected int getCameraPreviewWidth() {
        Camera.Size size = getPreviewSize();
        return size != null ? size.width : 0;
    }

    @Override
    protected int getCameraPreviewHeight() {
        Camera.Size size = getPreviewSize();
        return size != null ? size.height : 0;
    }

    @Override
    protected void onSingleTap(int x, int y) {
        if (focusOverlayManager != null) {
            focusOverlayManager.onSingleTapUp(x, y);
        }
    }

    private Camera.Size getPreviewSize() {
        Camera.Size size = null;
        if (camera != null) {
            Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
            if (cameraParameters != null) {
                size = cameraParameters.getPreviewSize();
            }
        }

        return size;
    }

    @Override
    public void start(CameraFacing cameraMode) {
        // Switching facing while a camera is open tears it down; the new camera is opened in
        // surfaceCreated after the surface becomes visible again below.
        if (camera != null && cameraMode != getCurrentMode()) {
            // existing cameraMode was configured previously, destroy the previous configuration
            // and the next call to surfaceCreated will restart
            stop();
        }

        if (cameraMode == CameraFacing.BACK) {
            cameraId = CameraHolder.instance().getBackCameraId();
        } else {
            cameraId = CameraHolder.instance().getFrontCameraId();
        }

        cameraPreview.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        // Called even when nothing is recording; with a null recorder both calls inside
        // stopRecording throw NullPointerException, which its catches swallow.
        stopRecording();
        if (camera != null) {
            destroyPreview();
        }

        onOrientationChange.disable();
    }

    @Override
    public CameraFacing getCurrentMode() {
        // Any id other than the back camera's reports FRONT.
        return cameraId == CameraHolder.instance().getBackCameraId() ? CameraFacing.BACK : CameraFacing.FRONT;
    }

    @Override
    public void takePicture() {
        // Does nothing until a camera has been opened with parameters, because the focus manager
        // is created only then.
        if (focusOverlayManager != null) {
            focusOverlayManager.doSnap();
        }
    }

    @Override
    public void setPhotoFileReadyCallback(OnPhotoReadyCallback photoFileReadyCallback) {
        this.photoReadyCallback = photoFileReadyCallback;
    }

    @Override
    public void setPhotoFileReadyCallback(PhotoCallback photoCallback) {
        this.photoCallback = photoCallback;
    }

    /**
     * Collects preview frames for the boomerang through a PreviewRecorder and hands them on with
     * the preview size.
     */
    @Override
    public void startBoomerang() {
        // The preview size is read once here and reported with every frame batch, while
        // outputOrientation is read when each batch is delivered.
        if (camera == null) return;
        final Camera.Size size = CameraHolder.instance().getParameters().getPreviewSize();
        // PreviewRecorder receives every preview frame and calls the lambda with the collected
        // frames.
        camera.getCamera().setPreviewCallback(new PreviewRecorder(frames -> {
            if (photoCallback != null) {
                photoCallback.onBoomerangReady(frames, size.width, size.height, outputOrientation);
            }
        }));
    }

    @Override
    public boolean isBackCamera() {
        return cameraId == CameraHolder.instance().getBackCameraId();
    }

    @Override
    public boolean isFrontCamera() {
        return cameraId == CameraHolder.instance().getFrontCameraId();
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void setFlashMode(int flash) {
        flashMode = flash;
        setupParameters();
    }

    @Override
    public void setCameraOrientationListener(CameraOrientationListener listener) {
        this.cameraOrientationListener = listener;
        if (cameraOrientationListener != null) {
            // Immediately tells a new listener the current output orientation, or 90 while it is
            // still unknown.
            cameraOrientationListener.onOrientationChange(outputOrientation != -1
                    ? outputOrientation :
                    90);
        }
    }

    @Override
    public void setUseFullBleedPreview(boolean useFullBleedPreview) {
        this.useFullBleedPreview = useFullBleedPreview;
    }

    @Override
    public void takeBurstPhoto() {
        try {
            // The camera must be unlocked before MediaRecorder.setCamera can use it; the failure
            // path relocks it.
            camera.unlock();
            outputFile = FileStorage.getVideoFile();

            recorder = new MediaRecorder();
            recorder.setCamera(camera.getCamera());

            // MediaRecorder requires this order: sources, then profile, then output file and
            // limits, then prepare and start.
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            recorder.setProfile(getVideoProfile());

            recorder.setOutputFile(outputFile.getAbsolutePath());

            recorder.setOrientationHint(outputOrientation);
            // The limit is in milliseconds, so bursts stop after 900 ms and onInfo then hands the
            // file to the callback.
            recorder.setMaxDuration(900);

            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        File videoFile = stopRecording();
                        if (photoReadyCallback != null) {
                            photoReadyCallback.onBurstReady(videoFile);
                        }
                    }
                }
            });

            recorder.prepare();
            recorder.start();
        } catch (Throwable t) {
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;

            try {
                camera.lock();
            } catch (Throwable ex) {
                // swallow
            }
        }
    }

    /**
     * Stops and releases the recorder, ignoring errors from either step, and returns the current
     * outputFile path, which stays set after the call.
     */
    public File stopRecording() {
        try {
            recorder.stop();
        } catch (Exception ex) {
            // swallow
        }
        try {
            recorder.release();
        } catch (Exception ex) {
            // swallow
        }
        recorder = null;
        return outputFile;
    }

    public boolean isRecording() {
        return recorder != null;
    }
    /**
     * Tries 720p, then 480p, then HIGH, and falls back to LOW; setupParameters uses the same
     * profile to choose a preview size that fits the recording frame.
     */
    private CamcorderProfile getVideoProfile() {

        return CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)
                ? CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)
                : CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
                    : CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)
                        ? CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
                        : CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
    }

    @Override
    public void autoFocus() {
        if (inPreview && camera != null) {
            camera.autoFocus(this);
        }
    }

    @Override
    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public boolean capture() {
        if (camera != null) {
            // Only the JPEG callback is supplied; the shutter callback is empty and the raw and
            // postview callbacks are null.
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                }
            }, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    processJpeg(data);
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public void setFocusParameters() {
        if (camera != null) {
            Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
            if (cameraParameters != null) {
                // The focus mode is always set; focus and metering areas are set only where
                // CameraUtils reports support, and everything is then pushed with
                // updateParameters.
                cameraParameters.setFocusMode(focusOverlayManager.getFocusMode());
                if (CameraUtils.isFocusAreaSupported(cameraParameters)) {
                    cameraParameters.setFocusAreas(focusOverlayManager.getFocusAreas());
                }

                if (CameraUtils.isMeteringAreaSupported(cameraParameters)) {
                    cameraParameters.setMeteringAreas(focusOverlayManager.getMeteringAreas());
                }
            }
            updateParameters();
        }
    }

    private final Matrix previewTransformMatrix = new Matrix();

    @Override
    public Point transformToPreviewCoordinates(int x, int y) {
        // Scales view coordinates by the preview-to-view size ratio without rotation; for a
        // 1280x720 preview in a 640x360 view, (100, 50) maps to (200, 100). Returns null before
        // the focus manager exists.
        Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
        if (focusOverlayManager != null && cameraParameters != null) {
            // Matrix to translate from Screen coordinates to Image coordinates.
            float imageWidth = cameraParameters.getPreviewSize().width;
            float imageHeight = cameraParameters.getPreviewSize().height;

            previewTransformMatrix.reset();
            previewTransformMatrix.setScale(imageWidth / getWidth(), imageHeight / getHeight());
            float[] pts = new float[]{x, y};
            previewTransformMatrix.mapPoints(pts);
            return new Point((int) pts[0], (int) pts[1]);
        }
        return null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        focusOverlayManager.onAutoFocus(success, false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Camera related functions
    // -----------------------------------------------------------------------------------------------------------------
    private void updateParameters() {
        try {
            Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
            if (cameraParameters != null) {
                camera.setParameters(cameraParameters);
            }
        } catch (Throwable t) {
            // Failures to apply parameters are logged and swallowed, so callers continue with the
            // old device settings.
            Log.e("VinciCamera", "", t);
        }
    }

    private void startPreview() {
        // The flag is set right after the asynchronous start is requested, not when frames arrive.
        camera.startPreviewAsync();
        inPreview = true;
    }

    private void stopPreview() {
        // The flag is cleared before stopping, so autoFocus no longer issues requests from then
        // on.
        inPreview = false;
        camera.stopPreview();
    }

    private Activity getActivity() {
        // Requires the view's context to be an Activity; any other context throws
        // ClassCastException here.
        return (Activity) getContext();
    }

    private void setCameraDisplayOrientation() {
        int rotation = CameraUtils.getDisplayRotation(getActivity());
        displayOrientation = CameraUtils.getDisplayOrientation(rotation, cameraId);

        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
        }

        if (focusOverlayManager != null) {
            focusOverlayManager.setDisplayOrientation(90 + rotation);
        }
    }

    private void setCameraPictureOrientation(Camera.Parameters params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // With a locked orientation, the rotation comes from the default display orientation via
        // getCameraPictureRotation, and the sensor listener then updates it.
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
            setOutputOrientation(CameraUtils.getCameraPictureRotation(orientation, cameraId));
        } else {
            // Computed here, because the first open sets up parameters before the preview's
            // display orientation is set.
            displayOrientation = CameraUtils.getDisplayOrientation(CameraUtils.getDisplayRotation(getActivity()), cameraId);
            // Front-camera output is mirrored: a display orientation of 90 gives (360 - 90) % 360
            // = 270, while the back camera uses the display value unchanged.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                setOutputOrientation((360 - displayOrientation) % 360);
            } else {
                setOutputOrientation(displayOrientation);
            }
        }

        // setRotation is written only when the value changes. Releasing the camera resets the
        // cache to -1, so the parameters of the next open always get it.
        if (lastPictureOrientation != outputOrientation) {
            params.setRotation(outputOrientation);
            lastPictureOrientation = outputOrientation;
        }
    }

    private void setupParameters() {
        if (camera != null) {
            Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
            if (cameraParameters != null) {
                setCameraPictureOrientation(cameraParameters);

                // A front camera always gets FLASH_MODE_OFF, whatever flashMode is set to.
                if (flashMode == 0 || isFrontCamera()) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else if (flashMode == 1) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }

                CamcorderProfile prof = getVideoProfile();


                // The preview size is matched to the video profile's frame so burst recording and
                // preview share a size and aspect ratio.
                Camera.Size optimalPreviewSize = CameraUtils.getOptimalVideoPreviewSize(cameraParameters, prof.videoFrameWidth, prof.videoFrameHeight);
                if (optimalPreviewSize != null) {
                    cameraParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
                }

                // Picture size and JPEG format are set only for stills; CameraUtils decides the
                // size, and a null result keeps the device default.
                Camera.Size optimalPictureSize = CameraUtils.getOptimalPictureSize(cameraParameters);
                if (optimalPictureSize != null) {
                    cameraParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
                }
                cameraParameters.setPictureFormat(ImageFormat.JPEG);

                // Picks the range with the largest gap between its minimum and maximum; given
                // [15,30] and [30,30], the gaps are 15 and 0, so [15,30] wins, and on a tie the
                // earlier entry stays.
                List<int[]> fpsRanges = cameraParameters.getSupportedPreviewFpsRange();
                if (fpsRanges != null && fpsRanges.size() > 0) {
                    int[] fps = fpsRanges.get(0);
                    for (int[] i : fpsRanges) {
                        if (Math.abs(i[0] - i[1]) > Math.abs(fps[0] - fps[1])) {
                            fps = i;
                        }
                    }
                    cameraParameters.setPreviewFpsRange(fps[0], fps[1]);
                }

                // Marks the session as a recording one, since bursts record video from this same
                // camera.
                cameraParameters.setRecordingHint(true);
                updateParameters();
            }
        }
    }

    /**
     * Turns raw sensor angles into picture rotation while the activity orientation is locked; it
     * keeps its own enabled flag next to the platform listener's.
     */
    private class OnOrientationChange extends OrientationEventListener {
        private boolean isEnabled = false;

        public OnOrientationChange(Context context) {
            super(context);
            // Explicitly starts disabled; surfaceCreated enables it only for a locked activity
            // orientation.
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Events that arrive without an open camera are ignored, as are unknown angles.
            if (camera == null) return;
            if (orientation != ORIENTATION_UNKNOWN) {
                // Parameters are written only when the converted rotation differs from the current
                // one, which avoids a setParameters call for every sensor event.
                int newOutputOrientation = CameraUtils.getCameraPictureRotation(orientation, cameraId);
                if (newOutputOrientation != outputOrientation) {
                    setOutputOrientation(newOutputOrientation);

                    try {
                        Camera.Parameters cameraParameters = CameraHolder.instance().getParameters();
                        if (cameraParameters != null) {
                            cameraParameters.setRotation(outputOrientation);
                        }
                    } catch (Throwable e) {
                        Log.e("VinciCamera", "", e);
                    }

                    updateParameters();

                    // Updating the cache keeps setCameraPictureOrientation from writing the same
                    // rotation again on the next setup.
                    lastPictureOrientation = outputOrientation;
                }
            }
        }

        @Override
        public void enable() {
            isEnabled = true;
            super.enable();
        }

        @Override
        public void disable() {
            isEnabled = false;
            super.disable();
        }

        boolean isEnabled() {
            return isEnabled;
        }
    }

    /**
     * Both callbacks may be set, and each receives the same JPEG bytes; only PhotoCallback also
     * gets the rotation to apply.
     */
    private void processJpeg(byte[] data) {
        if (photoReadyCallback != null) {
            photoReadyCallback.onPhotoReady(data);
        }
        if (photoCallback != null) {
            photoCallback.onPhotoReady(data, outputOrientation);
        }
    }

    private void setOutputOrientation(int outputOrientation) {
        this.outputOrientation = outputOrientation;

        if (this.cameraOrientationListener != null) {
            // The check reads the field just assigned, so a value of -1 is reported to the
            // listener as 90.
            this.cameraOrientationListener.onOrientationChange(this.outputOrientation != -1 ? outputOrientation : 90);
        }
    }
}
