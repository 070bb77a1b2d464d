/*
 * Feeds each touch event to a pinch detector first and then to the drag handling of
 * MultiTouchGestureDetector, so one gesture can drag and scale at once. Pinch steps go to the
 * parent's listener as a scale factor and a focus point. isInProgress reports only whether a pinch
 * is under way.
 */
package io.vinci.android.crop.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Drags with any pointer (MultiTouchGestureDetector) plus pinch to scale; while a pinch is in
 * progress, isInProgress is true.
 */
public class MoveGestureDetector extends MultiTouchGestureDetector {
    private final ScaleGestureDetector scaleDetector;

    public MoveGestureDetector(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // A NaN or infinite factor is dropped. Returning false makes the pinch detector
                // keep accumulating the span until a usable step comes.
                if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                    return false;
                }
                listener.onScale(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean isInProgress() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
