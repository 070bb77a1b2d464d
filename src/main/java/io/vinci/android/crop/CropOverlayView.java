/*
 * Draws and edits a crop rectangle held as x0, y0, x1, y1 in view pixels. It is set from an aspect
 * ratio through CropUtils with the same padding on every side, or moved by touch: a down near a
 * corner or edge picks the edges that follow the finger, moves shift them within the padding and
 * the minimum size, and up or cancel ends the drag, each end reported to the listener. The getters
 * give other code the current frame, its size, aspect and center.
 */
package io.vinci.android.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import io.vinci.android.util.DisplayUtils;

/**
 * The crop frame over the image: it dims what lies outside, draws the frame and, when asked, the
 * grid lines, and lets its corners and edges be dragged inside the padded view.
 */
public class CropOverlayView extends View implements CropBounds {

    /** Space kept free around the crop frame, in pixels. */
    public static int padding = DisplayUtils.dpToPx(24);

    public interface OnCropChangeListener {
        void onCropStarted();

        void onCropEnded();
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Touches within 24 dp of an edge grab it, and dragging never makes the frame narrower or
     * shorter than 64 dp.
     */
    private final float touchRadius = DisplayUtils.dpToPx(24);
    private final float minimumSize = DisplayUtils.dpToPx(64);
    /**
     * The frame's left, top, right and bottom edges; all 0 until a bounds method or setter runs.
     */
    private float x0, y0, x1, y1;
    private boolean touchEnabled = true;
    private boolean linesVisible;
    /**
     * Bit set of LEFT, TOP, RIGHT and BOTTOM for the edges being dragged; 0 when no drag is in
     * progress.
     */
    private int dragged;
    private float lastX, lastY;
    private OnCropChangeListener listener;

    public CropOverlayView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DisplayUtils.dpToPx(2));
        framePaint.setColor(0xFFFFFFFF);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        linePaint.setColor(0x99FFFFFF);
    }

    public RectF computeCropRect(float ratio) {
        return CropUtils.computeCropRect(ratio, getWidth(), getHeight(), padding, padding, padding, padding);
    }

    public void fitCropToAspectRatio(float ratio) {
        RectF rect = computeCropRect(ratio);
        setBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Fits the frame to the ratio, then moves its top-left corner in by the offset, keeping the
     * minimum size when that is asked for.
     */
    public void updateCropBounds(float aspectRatio, float x0y0Offset, boolean enableMinimumCrop) {
        RectF rect = computeCropRect(aspectRatio);
        // Only the top-left corner moves. Example: a rect from 72 to 1008 with offset 20 starts at
        // 92; an offset of 900 would reach 972 but, with a 192 px minimum, is capped at 816.
        float left = rect.left + x0y0Offset;
        float top = rect.top + x0y0Offset;
        if (enableMinimumCrop) {
            left = Math.min(left, rect.right - minimumSize);
            top = Math.min(top, rect.bottom - minimumSize);
        }
        setBounds(left, top, rect.right, rect.bottom);
    }

    private void setBounds(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        invalidate();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setOnCropChangeListener(OnCropChangeListener listener) {
        this.listener = listener;
    }

    public void setLinesAndTransparentOverlayVisible(boolean visible) {
        linesVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the outside is lighter while the grid shows, so the image around the frame stays visible
        dimPaint.setColor(linesVisible ? 0x80000000 : 0xCC000000);
        // Four strips that meet without overlapping, so each pixel outside the frame is dimmed
        // once: full-width bands above and below, side pieces between y0 and y1.
        canvas.drawRect(0, 0, getWidth(), y0, dimPaint);
        canvas.drawRect(0, y1, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, y0, x0, y1, dimPaint);
        canvas.drawRect(x1, y0, getWidth(), y1, dimPaint);
        if (linesVisible) {
            // Two lines each way split the frame into thirds.
            for (int i = 1; i < 3; i++) {
                float x = x0 + (x1 - x0) * i / 3;
                float y = y0 + (y1 - y0) * i / 3;
                canvas.drawLine(x, y0, x, y1, linePaint);
                canvas.drawLine(x0, y, x1, y, linePaint);
            }
        }
        canvas.drawRect(x0, y0, x1, y1, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = edgesNear(x, y);
                if (dragged == 0) {
                    // Returning false for a down away from the frame leaves the gesture to views
                    // below, and this view then gets no moves for it.
                    return false;
                }
                lastX = x;
                lastY = y;
                if (listener != null) {
                    listener.onCropStarted();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the change since the last event is applied and lastX follows the finger
                // even when an edge stops at a limit, so reversing direction moves the edge at
                // once.
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = 0;
                if (listener != null) {
                    listener.onCropEnded();
                }
                return true;
        }
        return false;
    }

    // The edges within reach of the touch: two for a corner, one for an edge, none elsewhere
    private int edgesNear(float x, float y) {
        // The reach extends past the corners by the touch radius, so a touch just outside a corner
        // still takes both edges.
        boolean insideX = x > x0 - touchRadius && x < x1 + touchRadius;
        boolean insideY = y > y0 - touchRadius && y < y1 + touchRadius;
        int edges = 0;
        // Left is tested before right and top before bottom, so on a frame smaller than twice the
        // touch radius a touch near both edges grabs the left or top one.
        if (insideY && Math.abs(x - x0) < touchRadius) edges |= LEFT;
        else if (insideY && Math.abs(x - x1) < touchRadius) edges |= RIGHT;
        if (insideX && Math.abs(y - y0) < touchRadius) edges |= TOP;
        else if (insideX && Math.abs(y - y1) < touchRadius) edges |= BOTTOM;
        return edges;
    }

    // Moves the dragged edges, keeping the frame inside the padded view and above the minimum size
    private void drag(float dx, float dy) {
        float left = x0, top = y0, right = x1, bottom = y1;
        // Each limit uses the other edge's position before this move. Example: with a 72 px
        // padding, x0 = 100 and dx = -50 stop at 72.
        if ((dragged & LEFT) != 0) left = clamp(x0 + dx, padding, x1 - minimumSize);
        if ((dragged & RIGHT) != 0) right = clamp(x1 + dx, x0 + minimumSize, getWidth() - padding);
        if ((dragged & TOP) != 0) top = clamp(y0 + dy, padding, y1 - minimumSize);
        if ((dragged & BOTTOM) != 0) bottom = clamp(y1 + dy, y0 + minimumSize, getHeight() - padding);
        setBounds(left, top, right, bottom);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public float getX0() {
        return x0;
    }

    /**
     * These setters move one edge without the padding or minimum-size limits that drag applies.
     */
    public void setX0(float x0) {
        this.x0 = x0;
        invalidate();
    }

    @Override
    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
        invalidate();
    }

    @Override
    public float getY0() {
        return y0;
    }

    public void setY0(float y0) {
        this.y0 = y0;
        invalidate();
    }

    @Override
    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
        invalidate();
    }

    @Override
    public float getCropAspectRatio() {
        // A zero or negative height, as before any bounds are set, gives 1 instead of dividing by
        // zero.
        return getCropHeight() > 0 ? getCropWidth() / getCropHeight() : 1;
    }

    @Override
    public float getCropHeight() {
        return y1 - y0;
    }

    @Override
    public float getCropWidth() {
        return x1 - x0;
    }

    @Override
    public float getCenterX() {
        return (x0 + x1) / 2;
    }

    @Override
    public float getCenterY() {
        return (y0 + y1) / 2;
    }
}
