/*
 * Drives the image view's matrix from a CropMatrix so the bitmap keeps covering the crop rectangle
 * supplied by CropBounds. Pan and pinch callbacks from the touch handler and rotation from the
 * adjuster change the transform directly; releasing the touch calls fitImage, which works out a
 * minimum scale and a corrective offset and applies them at once or through ZoomAnimator. Every
 * change reaches the screen through applyMatrix. The scratch arrays points, imageCorners and
 * cropCorners are shared between fitsCrop and the fit loop, so fitsCrop must run before
 * computeOffset reads imageCorners.
 */
package io.vinci.android.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import io.vinci.android.ui.view.AdjusterView;

import java.lang.ref.WeakReference;

public class CropController implements TouchHandler.TouchCallback, AdjusterView.ScrollListener {

    private final CropBounds cropBounds;

    private final CropScaleCalculator scaleLimiter;

    private final CropMatrix cropTransform;

    /**
     * Held weakly so the controller does not keep the view alive; every later use checks for null.
     */
    private final WeakReference<ImageView> imageView;

    private final Matrix drawMatrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();

    /**
     * Scratch buffer for the four bitmap corners as x,y pairs, reused by fitsCrop on each call.
     */
    private final float[] points = new float[8];

    /**
     * Latest zoom animation, kept so a new touch can cancel it; null when none was started or
     * after cancelZoomAnimation.
     */
    private ZoomAnimator animator;

    private final CropOffsetCalculator translationCalculator = new CropOffsetCalculator();

    private final PointF[] cropCorners =
            new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    private final PointF[] imageCorners =
            new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};

    private volatile boolean touchLocked;

    public CropController(ImageView imageView, CropBounds cropBounds, float bitmapWidth, float bitmapHeight) {
        this.scaleLimiter = new CropScaleCalculator();
        this.cropBounds = cropBounds;
        this.cropTransform = new CropMatrix(bitmapWidth, bitmapHeight);
        this.imageView = new WeakReference<>(imageView);
        // The MATRIX scale type makes the view draw with the matrix set in applyMatrix instead of
        // its own fitting.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Shrinks a scroll step while the image does not cover the crop: the magnitude is
     * 0.43*|value|*max/(max + 0.43*|value|), which approaches max for large steps, and the sign is
     * kept. Example: value -100, max 1000 gives about -41.2.
     */
    private static float dampen(float value, float max) {
        float result = Math.abs(value) * .43f * max / (max + Math.abs(value) * .43f);
        if (value < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Tells whether the bitmap, transformed by the current matrix plus an extra scale about the
     * crop center, contains the whole crop rectangle. As a side effect it leaves the mapped bitmap
     * corners in imageCorners and the crop corners in cropCorners, both in the same corner order
     * starting at the top-left.
     */
    private boolean fitsCrop(float additionalScale) {
        // A zero base ratio makes the check report no fit.
        if (cropTransform.getBaseAspectRatio() == 0) {
            return false;
        }
        //Reset corners
        points[0] = 0;
        points[1] = 0;

        points[2] = cropTransform.getWidth();
        points[3] = 0;

        points[4] = cropTransform.getWidth();
        points[5] = cropTransform.getHeight();

        points[6] = 0;
        points[7] = cropTransform.getHeight();

        // Works on a copy so the trial scale never touches the real transform.
        cropTransform.copyTo(tempMatrix);
        tempMatrix.postScale(additionalScale, additionalScale, cropBounds.getCenterX(), cropBounds.getCenterY());
        tempMatrix.mapPoints(points);

        imageCorners[0].x = points[0];
        imageCorners[0].y = points[1];

        imageCorners[1].x = points[2];
        imageCorners[1].y = points[3];

        imageCorners[2].x = points[4];
        imageCorners[2].y = points[5];

        imageCorners[3].x = points[6];
        imageCorners[3].y = points[7];

        updateCropCorners();

        return CropGeometry.containsPolygon(imageCorners, cropCorners);
    }

    private void updateCropCorners() {
        float x0 = cropBounds.getX0();
        float x1 = cropBounds.getX1();
        float y0 = cropBounds.getY0();
        float y1 = cropBounds.getY1();

        cropCorners[0].set(x0, y0);
        cropCorners[1].set(x1, y0);
        cropCorners[2].set(x1, y1);
        cropCorners[3].set(x0, y1);
    }

    public Bitmap cropBitmap(Bitmap bitmap, int cropSize) {
        System.gc();
        System.gc();
        return CropUtils.cropBitmap(bitmap, cropBounds, cropTransform.getMatrix(), cropSize);
    }

    /**
     * Every transform change reaches the screen only through this method; once the view has been
     * collected it does nothing.
     */
    public void applyMatrix() {
        cropTransform.copyTo(drawMatrix);
        ImageView imageView = this.imageView.get();
        if (imageView != null) {
            imageView.setImageMatrix(drawMatrix);
        }
    }

    /**
     * degrees is the wanted fine rotation, so only the difference from the current rotation delta
     * is applied, about the crop center. The minimum covering scale is computed before and after:
     * if the image sat exactly at the old minimum it moves to the new one, otherwise it only grows
     * when the new minimum exceeds it. Example: scale 1.5 with minimums 1.2 then 1.35 leaves the
     * scale alone.
     */
    @Override
    public void onRotate(float degrees) {
        float startDeltaRotation = cropTransform.getRotationDelta();
        float startMinScale = scaleLimiter.calculateScale(startDeltaRotation,
                cropTransform.getWidth(), cropTransform.getHeight(),
                cropTransform.getBaseRotation() % 180 != 0, cropBounds.getCropWidth(), cropBounds.getCropHeight());
        float startScale = cropTransform.getScale();
        cropTransform.rotate(degrees - startDeltaRotation, cropBounds.getCenterX(), cropBounds.getCenterY());
        //Scale up when the rotated image needs more, or stay at the minimum scale if it was already there
        float minScale = scaleLimiter.calculateScale(degrees, cropTransform.getWidth(), cropTransform.getHeight(),
                cropTransform.getBaseRotation() % 180 != 0, cropBounds.getCropWidth(), cropBounds.getCropHeight());
        if (minScale > cropTransform.getScale() || startMinScale == startScale) {
            // scale takes a factor relative to the current scale, so dividing makes the result
            // equal minScale.
            float scale = minScale / cropTransform.getScale();
            cropTransform.scale(scale, cropBounds.getCenterX(), cropBounds.getCenterY());
        }

        // The immediate fit then adds any translation still needed to cover the crop.
        fitImage(false);
    }

    /**
     * Pinch zoom is applied directly about the gesture focus; limits are enforced only by the fit
     * on release.
     */
    @Override
    public void onScale(float scale, float centerX, float centerY) {
        cropTransform.scale(scale, centerX, centerY);
        applyMatrix();
    }

    /**
     * Resets the transform to the given base rotation for the current bounds and shows it at once.
     */
    public void rotateTo(int rotation) {
        cropTransform.reset(cropBounds, scaleLimiter, rotation);
        applyMatrix();
    }

    public void fitImage(boolean animate) {
        fitImageToCrop(animate, false);
    }

    /**
     * Computes a relative scale factor and an offset, then applies them directly or through
     * ZoomAnimator. The factor raises the scale to the minimum needed at the current rotation when
     * it is below it or the transform has no translation, or lowers it to the maximum when above.
     * Example: scale 0.8 with minimum 1.0 gives 1.25.
     */
    public void fitImageToCrop(boolean animate, boolean centerOnly) {
        View v = imageView.get();
        if (v == null) {
            return;
        }
        // Syncs the transform's ratio with the crop before the minimum scale is worked out.
        cropTransform.setAspectRatio(cropBounds.getCropAspectRatio());
        float minScale = scaleLimiter.calculateScale(cropTransform.getRotationDelta(), cropTransform.getWidth(),
                cropTransform.getHeight(),
                cropTransform.getBaseRotation() % 180 != 0, cropBounds.getCropWidth(),
                cropBounds.getCropHeight());
        float targetScale = 1;
        if (cropTransform.hasNoTranslation() || cropTransform.getScale() < minScale) {
            targetScale = minScale / cropTransform.getScale();
        } else if (cropTransform.getScale() > cropTransform.getMaxScale()) {
            targetScale = cropTransform.getMaxScale() / cropTransform.getScale();
        }

        float xOffset = 0;
        float yOffset = 0;

        // The loop stops once the scaled image covers the crop or the offset calculator returns a
        // shift of 0.001 or more on either axis; while the shift stays negligible the scale grows
        // by 1% per pass. fitsCrop runs first on each pass because computeOffset reads the
        // imageCorners it fills.
        while (!fitsCrop(targetScale) && Math.abs(xOffset) < 0.001f && Math.abs(yOffset) < 0.001f) {
            PointF offset = translationCalculator.computeOffset(imageCorners, cropBounds.getCropWidth(),
                    cropBounds.getCropHeight(), cropBounds.getX0(), cropBounds.getY0(), cropTransform.getRotationDelta());
            xOffset = offset.x;
            yOffset = offset.y;
            if (Math.abs(xOffset) < 0.001f && Math.abs(yOffset) < 0.001f) {
                targetScale *= 1.01f;
            }
        }

        if (targetScale != 1 || xOffset != 0 || yOffset != 0) {
            if (animate) {
                // Offsets are applied negated, as in the immediate branch; the animator calls
                // applyMatrix on each frame itself, hence the early return.
                animator = new ZoomAnimator(targetScale, -xOffset, -yOffset);
                v.post(animator);
                return;
            } else {
                // Scale comes first, matching how the offset was found: imageCorners came from the
                // trial matrix that already held targetScale.
                cropTransform.scale(targetScale, cropBounds.getCenterX(), cropBounds.getCenterY());
                cropTransform.translate(-xOffset, -yOffset);
            }
        }

        applyMatrix();
    }

    /**
     * Pans the image by the drag; once it no longer covers the crop each axis is damped against
     * the crop size, so pulling further meets growing resistance. Always reports the event as
     * handled.
     */
    @Override
    public boolean onScroll(float dx, float dy) {
        //Dampen the scroll while the image doesn't cover the crop
        boolean fitsCrop = fitsCrop(1);
        if (!fitsCrop) {
            dx = dampen(dx, cropBounds.getCropWidth());
            dy = dampen(dy, cropBounds.getCropHeight());
        }

        cropTransform.translate(dx, dy);
        applyMatrix();
        return true;
    }

    public CropMatrix getCropTransform() {
        return cropTransform;
    }

    /**
     * Set while a zoom animation runs and cleared when it ends or is cancelled.
     */
    public void lockTouch() {
        this.touchLocked = true;
    }

    public void unlockTouch() {
        this.touchLocked = false;
    }

    /**
     * Cancelling a running animation goes through its end handling, which unlocks touch.
     */
    public void cancelZoomAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onTouchDown() {
        cancelZoomAnimation();
    }

    /**
     * Lifting the finger starts the animated fit that settles the image back over the crop.
     */
    @Override
    public void onTouchUp() {
        fitImage(true);
    }

    /**
     * Animates a relative scale about the crop center and a pan from the fit result, applying
     * per-frame increments to the shared transform. Created in fitImageToCrop and posted to the
     * view; run starts the 600 ms decelerating animation.
     */
    private class ZoomAnimator implements Runnable {

        private final ValueAnimator animator;

        private float lastPanX = 0f;
        private float lastPanY = 0f;
        private float currentScale = 1f;
        /**
         * Absolute scale expected when the animation completes.
         */
        private final float baseScale;

        public ZoomAnimator(final float scale, final float panX, final float panY) {
            baseScale = cropTransform.getScale() * scale;

            animator = ObjectAnimator.ofFloat(0, 1);
            animator.setDuration(600);
            animator.setInterpolator(new DecelerateInterpolator(3));

            // Touch stays locked from construction until the animation ends or is cancelled;
            // cancel forwards to the end handler.
            lockTouch();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    unlockTouch();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator value) {
                    if (cropTransform == null) {
                        return;
                    }
                    final float currentValue = (float) value.getAnimatedValue();
                    // The wanted cumulative factor at progress t is (scale-1)*t+1; dividing by
                    // what was already applied gives this frame's increment. Example with scale 2:
                    // t=0.5 applies 1.5, then t=1 applies 2/1.5.
                    float pendingScale = ((scale - 1) * currentValue + 1) / currentScale;
                    currentScale *= pendingScale;
                    cropTransform.scale(pendingScale, cropBounds.getCenterX(), cropBounds.getCenterY());
                    float panXDelta = currentValue * panX - lastPanX;
                    float panYDelta = currentValue * panY - lastPanY;
                    // Pan increments are weighted by the current scale over the final scale, a
                    // ratio that reaches 1 on the last frame.
                    panXDelta = panXDelta * cropTransform.getScale() / baseScale;
                    panYDelta = panYDelta * cropTransform.getScale() / baseScale;
                    cropTransform.translate(panXDelta, panYDelta);
                    lastPanX = currentValue * panX;
                    lastPanY = currentValue * panY;
                    applyMatrix();
                }
            });
        }

        public void cancel() {
            if (animator != null) {
                animator.cancel();
            }
        }

        @Override
        public void run() {
            if (animator != null) {
                animator.start();
            }
        }
    }
}
