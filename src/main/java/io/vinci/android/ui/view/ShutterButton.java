/*
 * Draws a camera shutter button: a filled inner circle, a translucent outer ring, a pie-shaped
 * progress wedge over the ring, and shadow drawables around both. Two floats drive the drawing.
 * recordScale, from 0 to 1, blends every radius between its idle and recording size.
 * recordProgress, from 0 to 1, sets how much of the ring the wedge covers. setRecording animates
 * or snaps recordScale and animateRecordProgress sweeps recordProgress, both through the static
 * Property objects, and each setter invalidates so onDraw redraws from the current values. Touch
 * only tints the fill while pressed.
 */
package io.vinci.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import io.vinci.android.R;
import io.vinci.android.util.DisplayUtils;

public class ShutterButton extends View {

    /**
     * Typed properties let ObjectAnimator read and write the value through the getter and setter
     * directly instead of looking them up by name.
     */
    public static final Property<ShutterButton, Float> recordScaleProperty = new Property<ShutterButton, Float>(Float.class, "recordScale") {
        @Override
        public Float get(ShutterButton object) {
            return object.getRecordScale();
        }

        @Override
        public void set(ShutterButton object, Float value) {
            object.setRecordScale(value);
        }
    };
    public static final Property<ShutterButton, Float> recordProgressProperty = new Property<ShutterButton, Float>(Float.class, "recordProgress") {
        @Override
        public Float get(ShutterButton object) {
            return object.getRecordProgress();
        }

        @Override
        public void set(ShutterButton object, Float value) {
            object.setRecordProgress(value);
        }
    };

    /**
     * Both shadows extend 2 dp past the radius of the circle they surround.
     */
    private final static int smallShadowInset = DisplayUtils.dpToPx(2);
    private final static int bigShadowInset = DisplayUtils.dpToPx(2);

    /**
     * At recordScale 0 the button radius is 28 dp and the ring 36 dp; at 1 the button shrinks to
     * 26 dp and the ring grows to 44 dp.
     */
    private final static int buttonRadiusMin = DisplayUtils.dpToPx(56) / 2;
    private final static int ringRadiusMin = DisplayUtils.dpToPx(72) / 2;

    private final static int buttonRadiusMax = DisplayUtils.dpToPx(52) / 2;
    private final static int ringRadiusMax = DisplayUtils.dpToPx(88) / 2;

    private Drawable smallShadow;
    private Drawable bigShadow;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF progressRect = new RectF();

    private float recordScale = 0.0f;
    private float recordProgress = 0.0f;

    private boolean pressed;

    public ShutterButton(Context context) {
        super(context);
        initResources();
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    private static float lerp(float t, float from, float to) {
        // A t of 0 gives from and a t of 1 gives to; recordScale 0.5 puts the ring radius at about
        // 40 dp.
        return (1.0f - t) * from + t * to;
    }

    private void initResources() {
        bigShadow = ContextCompat.getDrawable(getContext(), R.drawable.bg_shutter_shadow_big);
        smallShadow = ContextCompat.getDrawable(getContext(), R.drawable.bg_shutter_shadow_small);

        fillPaint.setColor(Color.WHITE);

        // Both colors are white; the ring uses alpha 0x52 and the progress wedge 0x99, so the
        // wedge reads brighter than the ring under it.
        ringPaint.setColor(0x52FFFFFF);

        progressPaint.setColor(0x99FFFFFF);
    }

    public void animateRecordProgress(long duration) {
        // Each call sweeps from 0 whatever the current progress is, using the animator's default
        // interpolator.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, ShutterButton.recordProgressProperty, 0.0f, 1.0f);
        animator.setDuration(duration);
        animator.start();
    }

    public void setRecording(boolean recording, boolean needAnim, final Runnable endListener) {
        if (needAnim) {
            // With a single value the animator starts from the current recordScale read through
            // the property, so a reversal mid-animation continues from where the scale is.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, ShutterButton.recordScaleProperty, recording ? 1.0f : 0.0f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(150);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The caller's callback runs before progress is cleared.
                    if (endListener != null) {
                        endListener.run();
                    }
                    setRecordProgress(0.0f);
                }
            });
            animator.start();
        } else {
            if (recording) {
                setRecordScale(1.0f);
            } else {
                setRecordScale(0.0f);
            }
            // Both paths end with progress back at 0.
            setRecordProgress(0.0f);
        }
    }

    public float getRecordProgress() {
        return recordProgress;
    }

    public float getRecordScale() {
        return recordScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int centerX = canvas.getWidth() / 2;
        final int centerY = canvas.getHeight() / 2;

        final int ringRadius = (int) lerp(recordScale, ringRadiusMin, ringRadiusMax);

        // Order sets the layering: ring, then progress wedge over it, then the button over the
        // wedge's centre, then both shadows on top.
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
        progressRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
        // The sweep starts at 12 o'clock (-90 degrees) and runs clockwise; useCenter makes it a
        // pie wedge, so progress 0.25 fills the top-right quarter.
        canvas.drawArc(progressRect, -90.0f, recordProgress * 360.0f, true, progressPaint);

        final int buttonRadius = (int) lerp(recordScale, buttonRadiusMin, buttonRadiusMax);
        // The fill color is chosen on each draw from the pressed flag that onTouchEvent sets.
        fillPaint.setColor(pressed ? 0xFFEEEEEE : 0xFFFFFFFF);
        canvas.drawCircle(centerX, centerY, buttonRadius, fillPaint);

        final int smallShadowRadius = buttonRadius + smallShadowInset;
        smallShadow.setBounds(
                centerX - smallShadowRadius,
                centerY - smallShadowRadius,
                centerX + smallShadowRadius,
                centerY + smallShadowRadius
        );
        smallShadow.draw(canvas);

        final int bigShadowRadius = ringRadius + bigShadowInset;
        bigShadow.setBounds(
                centerX - bigShadowRadius,
                centerY - bigShadowRadius,
                centerX + bigShadowRadius,
                centerY + bigShadowRadius
        );
        bigShadow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Any other action, such as up or cancel, clears the pressed tint.
        pressed = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);

        invalidate();

        // Passing the event on keeps the platform's click and long-click handling.
        return super.onTouchEvent(event);
    }

    public void setRecordProgress(float recordProgress) {
        this.recordProgress = recordProgress;

        invalidate();
    }

    public void setRecordScale(float recordScale) {
        this.recordScale = recordScale;

        invalidate();
    }
}
