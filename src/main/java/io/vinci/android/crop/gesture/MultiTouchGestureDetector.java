/*
 * Makes the drag detector follow one pointer id through multi-touch streams. Each event first
 * updates the tracked id: it is taken from the first pointer on down, cleared on up or cancel, and
 * handed to another pointer when the tracked one lifts. On a hand-over, the last position also
 * moves to the new pointer, so the next delta does not jump. The id is then turned into the index
 * that getEventX and getEventY read, and the base class handles the event.
 */
package io.vinci.android.crop.gesture;

import android.content.Context;
import android.view.MotionEvent;

import io.vinci.android.crop.PointerUtil;

public class MultiTouchGestureDetector extends DragGestureDetector {

    public MultiTouchGestureDetector(Context context) {
        super(context);
    }

    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    private int pointerIndex = 0;

    @Override
    float getEventX(MotionEvent e) {
        // If reading at the stored index throws, the first pointer's position is used.
        try {
            return e.getX(pointerIndex);
        } catch (Exception ignore) {
            return e.getX();
        }
    }

    @Override
    float getEventY(MotionEvent e) {
        try {
            return e.getY(pointerIndex);
        } catch (Exception ignore) {
            return e.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Masking strips the pointer-index bits, so ACTION_POINTER_UP matches for any pointer.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = ev.getPointerId(0);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = PointerUtil.getPointerIndex(ev.getAction());
                int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == this.pointerId) {
                    // The replacement is always index 0 or 1: with pointers at 0, 1 and 2, lifting
                    // a tracked index 2 hands over to index 0, and lifting index 0 hands over to
                    // 1.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.pointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // With no tracked id, pointer id 0 is looked up; findPointerIndex gives -1 if it is
        // absent.
        int pointerId = this.pointerId == MotionEvent.INVALID_POINTER_ID ? 0 : this.pointerId;
        this.pointerIndex = ev.findPointerIndex(pointerId);

        return super.onTouchEvent(ev);
    }
}
