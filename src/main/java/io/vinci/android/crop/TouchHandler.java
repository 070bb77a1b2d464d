/*
 * Feeds view touch events to a MoveGestureDetector and forwards the drags and scales it reports to
 * a TouchCallback as scroll and scale calls. Down, up and cancel actions reach the callback
 * directly, before the detector sees the event.
 */
package io.vinci.android.crop;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import io.vinci.android.crop.gesture.GestureDetector;
import io.vinci.android.crop.gesture.MoveGestureDetector;
import io.vinci.android.crop.gesture.TransformCallback;

/**
 * TouchHandler is responsible for passing touch events to the callback
 */
public class TouchHandler implements View.OnTouchListener, TransformCallback {

    private final TouchCallback callback;
    /**
     * When false, onTouch returns false at once and the callback gets nothing.
     */
    private boolean enabled = true;
    private final GestureDetector gestureDetector;


    public TouchHandler(Context context, TouchCallback callback) {
        this.gestureDetector = new MoveGestureDetector(context);
        this.gestureDetector.setListener(this);
        this.callback = callback;
    }

    public void onPan(float dx, float dy) {
        callback.onScroll(dx, dy);
    }

    public void onZoom(float scale, float focusX, float focusY) {
        callback.onScale(scale, focusX, focusY);
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags are dropped while the detector reports a gesture in progress, so that movement is
        // not also applied as a pan.
        if (gestureDetector.isInProgress()) {
            return;
        }
        onPan(dx, dy);
    }

    @Override
    public void onScale(float scale, float focusX, float focusY) {
        onZoom(scale, focusX, focusY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            return false;
        }
        // getAction keeps the pointer-index bits, so only exact down, up and cancel match;
        // secondary-pointer actions do not reach the callback here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callback.onTouchUp();
                break;
            case MotionEvent.ACTION_DOWN:
                callback.onTouchDown();
                break;
        }
        // Any error from the detector is swallowed and the event reported as not handled.
        try {
            return gestureDetector.onTouchEvent(event);
        } catch (Throwable e) {
            return false;
        }
    }

    public interface TouchCallback {
        public boolean onScroll(float dx, float dy);

        public void onScale(float scale, float centerX, float centerY);

        public void onTouchUp();

        public void onTouchDown();
    }

}
