/*
 * Turns a tap on the preview into one focus and metering area in the camera's -1000..1000
 * coordinates and has the listener cancel any focus, apply the parameters and start a new auto
 * focus. A small state machine ties focusing to capture: doSnap captures at once when idle, defers
 * the capture while focusing, and onAutoFocus performs a deferred capture and returns to idle.
 * Taps have no effect until setPreviewSize is called, and setDisplayOrientation decides where they
 * land.
 */
package io.vinci.android.camera.cameraapi;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Tap to focus and meter: turns a tap into focus and metering areas, runs an auto focus, and
 * takes a picture asked for while focusing once the focus ends.
 */
public class FocusOverlayManager {

    public interface Listener {
        void autoFocus();

        void cancelAutoFocus();

        boolean capture();

        void setFocusParameters();

        Point transformToPreviewCoordinates(int x, int y);
    }

    /**
     * IDLE becomes FOCUSING on a tap with focus areas, FOCUSING becomes FOCUSING_SNAP_ON_FINISH on
     * doSnap, and onAutoFocus returns either to IDLE.
     */
    private static final int IDLE = 0, FOCUSING = 1, FOCUSING_SNAP_ON_FINISH = 2;
    private static final int AREA_SIZE = 100;

    private final Listener listener;
    private final List<String> supportedFocusModes;
    private final boolean focusAreaSupported;
    private final boolean meteringAreaSupported;
    private final String defaultFocusMode;
    private final boolean mirror;
    private int displayOrientation;
    private int state = IDLE;
    private int previewWidth;
    private int previewHeight;
    private List<Camera.Area> focusAreas;
    private List<Camera.Area> meteringAreas;
    private View focusView;

    public FocusOverlayManager(Camera.Parameters parameters, Listener listener, boolean mirror, Looper looper) {
        this.listener = listener;
        supportedFocusModes = parameters.getSupportedFocusModes();
        focusAreaSupported = CameraUtils.isFocusAreaSupported(parameters);
        meteringAreaSupported = CameraUtils.isMeteringAreaSupported(parameters);
        defaultFocusMode = parameters.getFocusMode();
        this.mirror = mirror;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFocusView(View view) {
        focusView = view;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void onSingleTapUp(int x, int y) {
        if (!focusAreaSupported && !meteringAreaSupported) {
            return;
        }
        Point point = listener.transformToPreviewCoordinates(x, y);
        // An unset preview size or a point the listener can't map leaves the areas and the state
        // unchanged.
        if (point == null || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        // preview pixels to the view's -1000..1000 square, then back through the display
        // orientation (and the front camera's mirror) to the camera's area coordinates
        float[] area = {point.x * 2000f / previewWidth - 1000, point.y * 2000f / previewHeight - 1000};
        Matrix toCamera = new Matrix();
        // Example: preview 1000 x 1000, tap at (750, 250) gives (500, -500); rotating by -90 gives
        // (-500, -500), and a front camera's mirror makes it (500, -500).
        toCamera.setRotate(-displayOrientation);
        toCamera.postScale(mirror ? -1 : 1, 1);
        toCamera.mapPoints(area);
        int cx = Math.round(area[0]);
        int cy = Math.round(area[1]);
        // Each area spans 200 units around the point, clipped to the range, so near a border it
        // shrinks: a center of 950 gives 850..1000.
        Rect rect = new Rect(clamp(cx - AREA_SIZE), clamp(cy - AREA_SIZE), clamp(cx + AREA_SIZE), clamp(cy + AREA_SIZE));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        // The areas are stored before setFocusParameters so the getters already return them during
        // that call.
        focusAreas = focusAreaSupported ? areas : null;
        meteringAreas = meteringAreaSupported ? areas : null;
        listener.cancelAutoFocus();
        listener.setFocusParameters();
        // With only metering areas no auto focus runs and the state stays IDLE.
        if (focusAreaSupported) {
            state = FOCUSING;
            listener.autoFocus();
        }
        if (focusView != null) {
            focusView.invalidate();
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void doSnap() {
        // A second doSnap while a capture is already waiting does nothing.
        if (state == FOCUSING) {
            state = FOCUSING_SNAP_ON_FINISH;
        } else if (state == IDLE) {
            listener.capture();
        }
    }

    public void onAutoFocus(boolean focused, boolean shutterDown) {
        if (state == FOCUSING_SNAP_ON_FINISH) {
            listener.capture();
        }
        state = IDLE;
    }

    public String getFocusMode() {
        // Once a tap has set focus areas the mode stays auto; before that continuous picture focus
        // is preferred, then the mode the camera had at construction.
        if (focusAreas != null && supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        return defaultFocusMode;
    }

    public List<Camera.Area> getFocusAreas() {
        return focusAreas;
    }

    public List<Camera.Area> getMeteringAreas() {
        return meteringAreas;
    }
}
