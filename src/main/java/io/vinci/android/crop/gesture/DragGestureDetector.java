/*
 * Turns a touch stream into drag and fling callbacks on a TransformCallback. A down event records
 * the start point and obtains a VelocityTracker. Moves are ignored until the pointer is at least
 * touchSlop from the recorded point; after that, each move reports its offset and becomes the new
 * reference. An up that ends a drag reports a fling when either velocity axis reaches the platform
 * minimum, and up or cancel recycles the tracker. Subclasses choose which pointer is read by
 * overriding getEventX and getEventY.
 */
package io.vinci.android.crop.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import io.vinci.android.util.DisplayUtils;

public class DragGestureDetector implements GestureDetector {

	float lastX;
	float lastY;

	/**
	 * Minimum travel in pixels, from DisplayUtils.dpToPx(1), before moves count as a drag.
	 */
	final float touchSlop;
	/**
	 * In pixels per second, scaled for the screen by ViewConfiguration.
	 */
	final float minFlingVelocity;
	protected TransformCallback listener;
	/**
	 * Set by the first move past the slop and cleared only by the next down, so once a gesture
	 * drags, every later move is reported.
	 */
	private boolean isDragging;
	private VelocityTracker velocityTracker;

	@Override
	public void setListener(TransformCallback listener) {
		this.listener = listener;
	}

	@Override
	public boolean isInProgress() {
		// Always false, even in the middle of a drag.
		return false;
	}

	public DragGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = DisplayUtils.dpToPx(1);
	}

	float getEventX(MotionEvent e) {
		return e.getX();
	}

	float getEventY(MotionEvent e) {
		return e.getY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The action is not masked, so secondary-pointer down and up actions match no case.
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			velocityTracker = VelocityTracker.obtain();
			if (null != velocityTracker) {
				velocityTracker.addMovement(ev);
			} else {
				Log.i("CupcakeGestureDetector", "Velocity tracker is null");
			}

			lastX = getEventX(ev);
			lastY = getEventY(ev);
			isDragging = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float x = getEventX(ev);
			final float y = getEventY(ev);
			final float dx = x - lastX;
			final float dy = y - lastY;

			// lastX and lastY are not advanced while under the slop, so small moves add up. With a
			// 1 px slop, a 0.6 px move gives no drag; a further 0.6 px puts the pointer 1.2 px
			// from the down point, which passes, and onDrag gets dx 1.2.
			if (!isDragging) {
				// Use Pythagoras to see if drag length is larger than
				// touch slop
				isDragging = (float) Math.sqrt((dx * dx) + (dy * dy))
						>= touchSlop;
			}
			if (isDragging) {
				// The listener is not null-checked, so it must be set before a drag starts.
				listener.onDrag(dx, dy);
				lastX = x;
				lastY = y;

				// The tracker sees the down event and only moves made while dragging.
				if(null != velocityTracker){
					velocityTracker.addMovement(ev);
				}
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;

		case MotionEvent.ACTION_UP:
			// A tap with no drag only recycles the tracker.
			if (isDragging) {
				if (null != velocityTracker) {
					lastX = getEventX(ev);
					lastY = getEventY(ev);

					// Compute velocity in pixels per second
					velocityTracker.addMovement(ev);
					velocityTracker.computeCurrentVelocity(1000);

					float vX = velocityTracker.getXVelocity();
					float vY = velocityTracker.getYVelocity();

					// If the velocity is greater than minVelocity, perform a
					// fling
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						// Starts from the up position, with both velocities negated.
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}
			}

			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		return true;
	}

}
