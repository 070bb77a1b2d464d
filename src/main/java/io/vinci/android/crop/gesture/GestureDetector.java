/*
 * Contract for touch detectors that feed a TransformCallback listener.
 */
package io.vinci.android.crop.gesture;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isInProgress();

    void setListener(TransformCallback listener);
}
