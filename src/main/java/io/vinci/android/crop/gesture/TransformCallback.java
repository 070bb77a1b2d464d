/*
 * Receives scale, drag and fling results from the gesture detectors.
 */
package io.vinci.android.crop.gesture;

public interface TransformCallback {
    void onScale(float scale, float focusX, float focusY);

    void onDrag(float focusDx, float focusDy);

    void onFling(float startX, float startY, float velocityX, float velocityY);
}
