/*
 * Stacks an ImageView under a CropOverlayView and joins them through a CropController that uses
 * the overlay as its crop bounds. The controller and touch wiring are built on the first pre-draw
 * after setBitmap, once the views have sizes. Finishing a crop drag schedules a delayed message;
 * when it fires, animateToCrop grows the overlay to the largest rectangle of its ratio while
 * scaling and moving the image along, and touch or rotation during the wait pushes it back.
 * setControlsEnabled routes enable flags to the delegate, the image touch handler and the overlay.
 */
package io.vinci.android.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.vinci.android.util.AnimationUtils;

public class CropImageView extends FrameLayout {

    /**
     * Single message type, used for the delayed crop animation.
     */
    private final int messageCode = 0;
    private Bitmap bitmap;
    private CropController cropController;
    private CropOverlayView overlay;
    private ImageView imageView;
    private TouchHandler touchHandler;

    private Delegate delegate;

    /**
     * Runs on the main looper so animateToCrop can touch views and start animators.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageCode) {
                animateToCrop();
            }
        }
    };

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Builds an animator that scales the image by a relative factor about a fixed pivot and pans
     * it by xTrans, yTrans, applying per-frame increments to the controller's transform. The
     * one-element arrays hold running totals the listener can change, since the anonymous class
     * may only capture final locals.
     */
    private ValueAnimator createAnimator(final float scale, final float xPivot, final float yPivot, final float xTrans,
                                         final float yTrans) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

        final float defaultScale = cropController.getCropTransform().getScale();
        final float baseScale = defaultScale * scale;
        final float[] absoluteScale = {1};

        final float[] absoluteTransX = new float[1];
        final float[] absoluteTransY = new float[1];

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                //Apply scaling
                float currentScale = (scale - 1) * value + 1;
                // Dividing the wanted cumulative factor by what was already applied yields this
                // frame's increment; the increments multiply back to scale on the last frame.
                float deltaScale = currentScale / absoluteScale[0];
                absoluteScale[0] = absoluteScale[0] * deltaScale;
                cropController.getCropTransform().scale(deltaScale, xPivot, yPivot);

                //Apply translation
                float currentTransX = xTrans * value;
                float currentTransY = yTrans * value;

                float deltaTransX = currentTransX - absoluteTransX[0];
                float deltaTransY = currentTransY - absoluteTransY[0];

                //Transform translation back to current scale
                deltaTransX = deltaTransX * cropController.getCropTransform().getScale() / baseScale;
                deltaTransY = deltaTransY * cropController.getCropTransform().getScale() / baseScale;
                cropController.getCropTransform().translate(deltaTransX, deltaTransY);

                absoluteTransX[0] = currentTransX;
                absoluteTransY[0] = currentTransY;

                cropController.applyMatrix();
            }
        });
        return valueAnimator;
    }

    /**
     * Adding the overlay second puts it above the image, so it draws on top and is offered touches
     * first.
     */
    private void initViews(Context context) {
        imageView = new ImageView(context);
        imageView.setDrawingCacheEnabled(true);
        overlay = new CropOverlayView(context);
        addView(imageView);
        addView(overlay);
    }

    /**
     * pinchPan and overlayPan go to the delegate, rotatePan switches the image touch handler and
     * overlayTouch the overlay's own touch. Null targets are skipped, so calls before the first
     * pre-draw do not reach the touch handler.
     */
    private void setControlsEnabled(boolean pinchPan, boolean rotatePan, boolean overlayTouch, boolean overlayPan) {
        if (delegate != null) {
            delegate.setImageTouchEnabled(pinchPan);
            delegate.setPanEnabled(overlayPan);
        }
        if (touchHandler != null) {
            touchHandler.setEnabled(rotatePan);
        }
        if (overlay != null) {
            overlay.setTouchEnabled(overlayTouch);
        }
    }

    /**
     * Grows the overlay to the largest rectangle of its current ratio and, over 300 ms, scales and
     * moves the image with it so the same part stays framed. The scale is the larger of the width
     * and height growth: a 400x300 crop becoming 800x600 scales by 2. The image moves by the shift
     * of the crop center, pivoting at the old center.
     */
    private void animateToCrop() {
        disableAllControls();
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);

        // End and cancel share one path: an animated fit of the image, then all controls back on.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onAnimationCancel(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cropController.fitImage(true);
                enableAllControls();
            }
        });

        final float ratio = overlay.getCropAspectRatio();

        RectF targetRect = overlay.computeCropRect(ratio);
        float x0 = targetRect.left;
        float y0 = targetRect.top;
        float x1 = targetRect.right;
        float y1 = targetRect.bottom;

        float targetWidth = x1 - x0;
        float targetHeight = y1 - y0;

        float scaleX = targetWidth / overlay.getCropWidth();
        float scaleY = targetHeight / overlay.getCropHeight();
        float targetScale = Math.max(scaleX, scaleY);

        float startX = overlay.getCenterX();
        float startY = overlay.getCenterY();

        float endX = x0 + targetWidth / 2;
        float endY = y0 + targetHeight / 2;

        float deltaX = endX - startX;
        float deltaY = endY - startY;

        ValueAnimator scaleAnimator = createAnimator(targetScale, overlay.getCenterX(), overlay.getCenterY(),
                deltaX, deltaY);

        // ObjectAnimator drives the overlay's x0, y0, x1 and y1 properties through their setters,
        // from the current values to the target edges.
        ValueAnimator x0Animator = ObjectAnimator.ofFloat(overlay, "x0", x0);
        ValueAnimator y0Animator = ObjectAnimator.ofFloat(overlay, "y0", y0);
        ValueAnimator x1Animator = ObjectAnimator.ofFloat(overlay, "x1", x1);
        ValueAnimator y1Animator = ObjectAnimator.ofFloat(overlay, "y1", y1);

        x0Animator = AnimationUtils.applyAccelerateDecelerate(x0Animator);
        y0Animator = AnimationUtils.applyAccelerateDecelerate(y0Animator);
        x1Animator = AnimationUtils.applyAccelerateDecelerate(x1Animator);
        y1Animator = AnimationUtils.applyAccelerateDecelerate(y1Animator);

        scaleAnimator = AnimationUtils.applyAccelerateDecelerate(scaleAnimator);

        // All five run together with one duration and easing, so overlay edges and image transform
        // stay in step.
        animatorSet.playTogether(x0Animator, y0Animator, x1Animator, y1Animator, scaleAnimator);
        animatorSet.start();
    }

    private boolean hasPendingMessage() {
        return handler.hasMessages(messageCode);
    }

    private void cancelPendingMessage() {
        handler.removeMessages(messageCode);
    }

    /**
     * Removing first keeps at most one pending message, so each call restarts the 800 ms wait.
     */
    private void schedulePendingMessage() {
        handler.removeMessages(messageCode);
        handler.sendMessageDelayed(Message.obtain(handler, messageCode), 800);
    }

    /**
     * Needs the controller, which exists only after the first pre-draw following setBitmap.
     */
    public Bitmap cropBitmap(int size) {
        return cropController.cropBitmap(bitmap, size);
    }

    /**
     * Drops a pending crop animation and snaps the image to a covering fit without animation.
     */
    public void stopCropAnimation() {
        cancelPendingMessage();
        if (cropController != null) {
            cropController.cancelZoomAnimation();
            cropController.fitImage(false);
        }
    }

    /**
     * A crop fit that is already pending is pushed back, but none is started here.
     */
    public void setRotationAngle(float angle) {
        if (cropController != null) {
            cropController.onRotate(angle);
        }
        // The user is changing the rotation value now, so postpone a pending crop fit
        if (hasPendingMessage()) {
            schedulePendingMessage();
        }
        notifyDelegate();
    }

    /**
     * Resizes the overlay to the transform's current ratio; requires the controller to exist.
     */
    public void updateCropOverlay(float x0y0Offset, boolean enableMinimumCrop) {
        overlay.updateCropBounds(cropController.getCropTransform().getAspectRatio(), x0y0Offset, enableMinimumCrop);
    }

    /**
     * Cancels any zoom first so it does not keep moving the transform after the reset.
     */
    public void resetRotation() {
        if (cropController != null) {
            cropController.cancelZoomAnimation();
            cropController.rotateTo(0);
            overlay.fitCropToAspectRatio(cropController.getCropTransform().getAspectRatio());
        }
    }

    public void rotateCounterClockwise() {
        if (cropController != null) {
            // Base rotation minus 90, truncated to an int: 0 becomes -90, -90 becomes -180.
            int rotateDegrees = (int) (cropController.getCropTransform().getBaseRotation() - 90);
            cropController.cancelZoomAnimation();
            cropController.rotateTo(rotateDegrees);
            overlay.fitCropToAspectRatio(cropController.getCropTransform().getAspectRatio());
        }
        notifyDelegate();
    }

    public void enableAllControls() {
        setControlsEnabled(true, true, true, true);
    }

    /**
     * Note that this also disables interaction with the crop overlay!
     */
    public void disableAllControls() {
        setControlsEnabled(false, false, false, false);
    }

    /**
     * Only the delegate's image touch flag is set; the touch handler and the overlay are turned
     * off.
     */
    public void enableImageTouch() {
        setControlsEnabled(true, false, false, false);
    }

    /**
     * Leaves only the image touch handler on; the delegate flags and overlay touch are off.
     */
    public void enableOverlayTouch() {
        setControlsEnabled(false, true, false, false);
    }

    /**
     * Returns 0 when there is no bitmap or it has been recycled.
     */
    public float getBitmapHeight() {
        int height = 0;
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            height = this.bitmap.getHeight();
        }
        return height;
    }

    public float getBitmapWidth() {
        int width = 0;
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            width = this.bitmap.getWidth();
        }
        return width;
    }

    public CropController getCropController() {
        return cropController;
    }

    public void enableCropTouch() {
        setControlsEnabled(false, false, true, false);
    }

    public void notifyDelegate() {
        if (delegate != null) {
            delegate.onCropChanged();
        }
    }

    /**
     * Refits the overlay to the new size and moves the image so it keeps its place relative to the
     * crop. The transform is scaled by new over old crop width about the old origin, then shifted
     * by how far the origin moved: a crop going from 400 wide at x0 50 to 600 wide at x0 30 scales
     * by 1.5 about x 50, then moves by -20. A zero width or origin, as before the first fit, skips
     * that step.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //Keep the image aligned with the crop bounds after the relayout
        float startCropWidth = overlay.getCropWidth();

        float startX0 = overlay.getX0();
        float startY0 = overlay.getY0();

        overlay.fitCropToAspectRatio(overlay.getCropAspectRatio());

        float cropWidth = overlay.getCropWidth();
        float x0 = overlay.getX0();
        float y0 = overlay.getY0();

        if (startCropWidth != 0 && cropController != null) {
            cropController.getCropTransform().scale(cropWidth / startCropWidth, startX0, startY0);
        }
        if (startX0 != 0 && cropController != null) {
            cropController.getCropTransform().translate(x0 - startX0, 0);
        }
        if (startY0 != 0 && cropController != null) {
            cropController.getCropTransform().translate(0, y0 - startY0);
        }
        if (cropController != null) {
            cropController.applyMatrix();
        }
        // Cancels any pending crop animation and applies an immediate fit for the new layout.
        stopCropAnimation();
    }

    /**
     * Null or recycled bitmaps are ignored. The controller is built in a one-shot pre-draw
     * listener, when the image view has been measured and the overlay laid out.
     */
    public void setBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap = bitmap;

            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed on its first call so the setup runs once per setBitmap.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    cropController = new CropController(imageView, overlay, getBitmapWidth(), getBitmapHeight());
                    // Wraps the handler so touches keep postponing a pending crop animation and
                    // update control flags and grid lines; events always go on to the base
                    // handler, which ignores them when disabled.
                    touchHandler = new TouchHandler(getContext(), cropController) {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (isEnabled()) {
                                if (hasPendingMessage()) {
                                    schedulePendingMessage();
                                }

                                //While moving only the image touch stays enabled and the grid lines are shown
                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    enableOverlayTouch();
                                    setLinesVisible(true);
                                } else {
                                    enableAllControls();
                                    setLinesVisible(false);
                                }
                                notifyDelegate();
                            }
                            return super.onTouch(v, event);
                        }
                    };
                    imageView.setOnTouchListener(touchHandler);
                    // Starting a crop drag cancels the pending animation and snaps the image to
                    // fit; ending it re-enables everything and schedules the animation 800 ms
                    // later.
                    overlay.setOnCropChangeListener(new CropOverlayView.OnCropChangeListener() {
                        @Override
                        public void onCropStarted() {
                            cancelPendingMessage();
                            if (cropController != null) {
                                cropController.fitImage(false);
                            }
                            enableCropTouch();
                            notifyDelegate();
                        }

                        @Override
                        public void onCropEnded() {
                            enableAllControls();
                            schedulePendingMessage();
                        }
                    });
                    // Initial state: no rotation, overlay fitted to the transform's ratio and the
                    // matrix applied before anything is drawn.
                    cropController.rotateTo(0);
                    overlay.fitCropToAspectRatio(cropController.getCropTransform().getAspectRatio());
                    cropController.applyMatrix();
                    // Returning false cancels this drawing pass, so no frame is drawn before the
                    // matrix was set.
                    return false;
                }
            });

            // The listener is registered before the bitmap is set, so it is in place for the next
            // pre-draw.
            imageView.setImageBitmap(bitmap);
        }
    }


    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setLinesVisible(boolean visible) {
        this.overlay.setLinesAndTransparentOverlayVisible(visible);
    }

    public interface Delegate {
        void onCropChanged();

        void setImageTouchEnabled(boolean enabled);

        void setPanEnabled(boolean enabled);
    }
}
