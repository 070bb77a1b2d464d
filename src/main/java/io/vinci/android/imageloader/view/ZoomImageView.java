/*
 * Each pinch step multiplies the current zoom, and the result, clamped to 1..4, is applied as the
 * view's own scale about its pivot. Turning zooming off resets the scale to 1 and hands touches
 * back to the normal view handling.
 */
package io.vinci.android.imageloader.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image that can be pinched to zoom in (up to four times) while zooming is on.
 */
public class ZoomImageView extends VKImageView {
    private final ScaleGestureDetector scaleDetector;
    private boolean zoomable = true;
    private float zoom = 1f;

    public ZoomImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    private void setZoom(float value) {
        // Example: zoom 3 and a step factor of 1.5 give 4.5, which is kept at 4; values below 1
        // stay at 1.
        zoom = Math.max(1f, Math.min(4f, value));
        setScaleX(zoom);
        setScaleY(zoom);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            setZoom(1f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        // While zooming is on, every event is consumed here and never reaches super, so the base
        // view's click handling does not run.
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
