/*
 * Reports how far the centroid, the mean position of all pointers, moves between events. Down
 * stores the centroid and pointer count. Each move reports the change since the last event only
 * when the pointer count is unchanged, so adding or lifting a finger resets the reference instead
 * of reporting a jump.
 */
package io.vinci.android.crop.gesture;

import android.view.MotionEvent;

public class PanGestureDetector {
	public interface OnPanListener {
		void onPan(float dx, float dy);
	}

	private OnPanListener listener;
	public PanGestureDetector(OnPanListener listener) {
		this.listener = listener;
	}

	private float lastX, lastY;
	private int pointerCount;

	public static float centroidX(MotionEvent e) {
		final int pointerCount = e.getPointerCount();
		float sumX = 0;
		// Example: pointers at x 100 and 300 give 200.
		for (int i = 0; i < pointerCount; i++) {
			sumX += e.getX(i);
		}

		return sumX / pointerCount;
	}

	public static float centroidY(MotionEvent e) {
		final int pointerCount = e.getPointerCount();
		float sumY = 0;
		for (int i = 0; i < pointerCount; i++) {
			sumY += e.getY(i);
		}

		return sumY / pointerCount;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The raw action is compared, so pointer down and up go to default and leave the stored
		// state as is until the next move.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pointerCount = event.getPointerCount();
				lastX = centroidX(event);
				lastY = centroidY(event);
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			default:
				return true;
		}

		final float x = centroidX(event);
		final float y = centroidY(event);
		final int currentPointerCount = event.getPointerCount();
		// On down the count matches and the centroid equals the stored one, so onPan(0, 0) is
		// reported.
		if (listener != null && pointerCount == currentPointerCount) {
			listener.onPan(x - lastX, y - lastY);
		}

		lastX = x;
		lastY = y;
		pointerCount = currentPointerCount;
		return true;
	}
}
