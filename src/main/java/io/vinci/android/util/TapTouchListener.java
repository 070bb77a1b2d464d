/*
 * Turns raw touch events on a view into tap, press and release callbacks. A down event schedules
 * onPress on the main thread 120 ms later, and moving beyond the slop cancels it. Up or cancel
 * removes the pending press, reports onTap if the touch was short and ended within the slop, and
 * then always reports onRelease.
 */
package io.vinci.android.util;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

public class TapTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX;
    private float downY;
    private long downTime;
    private final TapCallback callback;
    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            if (TapTouchListener.this.callback != null) {
                TapTouchListener.this.callback.onPress();
            }
        }
    };
    /**
     * Computed once at class load from 5 dp. If the app instance is missing at that time, the slop
     * is 0 and the strict less-than checks can never report a tap.
     */
    private static final float touchSlop = DisplayUtils.dpToPx(5);

    public interface TapCallback {
        void onTap();

        void onPress();

        void onRelease();
    }

    public TapTouchListener(TapCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
            this.downTime = System.currentTimeMillis();
            this.handler.removeCallbacks(this.pressRunnable);
            this.handler.postDelayed(this.pressRunnable, 120);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // This only cancels the pending press. The tap decision is made on up from the up
            // position alone, so a touch that wanders away and comes back can still count as a
            // tap.
            if (Math.abs(this.downX - event.getX()) > touchSlop || Math.abs(this.downY - event.getY()) > touchSlop) {
                this.handler.removeCallbacks(this.pressRunnable);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.handler.removeCallbacks(this.pressRunnable);
            if (this.callback != null) {
                // Example: an up event after 80 ms and 2 px from the down point reports onTap and
                // then onRelease. After 150 ms the press has already fired, so only onRelease
                // follows. ACTION_CANCEL is checked the same way.
                if (System.currentTimeMillis() - this.downTime < 120
                        && Math.abs(this.downX - event.getX()) < touchSlop
                        && Math.abs(this.downY - event.getY()) < touchSlop) {
                    this.callback.onTap();
                }
                this.callback.onRelease();
            }
        }
        // Consumes every event so that the rest of the gesture keeps arriving here.
        return true;
    }
}
