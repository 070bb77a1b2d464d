/*
 * Image view that draws a ripple foreground over its image, filling the area inside the padding.
 * Layout and size changes only set a dirty flag, and draw recomputes the drawable's bounds lazily
 * the next time it runs. Drawable state changes, state jumps, invalidation and the touch hotspot
 * are all passed on to the foreground, so the ripple reacts to presses where they happen.
 */
package io.vinci.android.imageloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import io.vinci.android.R;

public class ForegroundImageView extends VKImageView {
    /**
     * Loaded in every constructor; it never becomes null afterwards.
     */
    private Drawable foregroundDrawable;
    private final Rect paddingBounds = new Rect();
    private final Rect resolvedBounds = new Rect();
    /**
     * Set by layout or size changes and cleared only in draw, so bounds are computed at most once
     * per change.
     */
    private boolean boundsChanged = false;

    public ForegroundImageView(Context context) {
        super(context);
        initForeground();
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForeground();
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initForeground();
    }

    private void initForeground() {
        foregroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.picker_white_ripple_bounded);
        // Registering this view as callback lets the drawable's invalidations redraw the view,
        // provided verifyDrawable accepts it.
        foregroundDrawable.setCallback(this);
    }

    @Override
    public void draw(Canvas canvas) {
        // The image is drawn first so the foreground ends up on top.
        super.draw(canvas);
        Drawable drawable = foregroundDrawable;
        if (drawable != null) {
            if (boundsChanged) {
                boundsChanged = false;
                final Rect bounds = paddingBounds;
                final Rect selfBounds = resolvedBounds;
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                // For example, a 200x100 view with 10px padding on every side gives bounds of
                // 10,10,190,90.
                bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                // FILL stretches the drawable over the whole padded rect, whatever its intrinsic
                // size.
                Gravity.apply(Gravity.FILL, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bounds, selfBounds);
                drawable.setBounds(selfBounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = foregroundDrawable;
        if (drawable != null && drawable.isStateful()) {
            foregroundDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = foregroundDrawable;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ing keeps a pending change from an earlier layout that has not been drawn yet.
        boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsChanged = true;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without accepting the foreground here, its invalidateSelf calls would not trigger a
        // redraw and the ripple would not animate.
        return super.verifyDrawable(who) || who == foregroundDrawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hotspots exist from API 21 on; they make the ripple start at the touch point.
        if (foregroundDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundDrawable.setHotspot(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }
}
