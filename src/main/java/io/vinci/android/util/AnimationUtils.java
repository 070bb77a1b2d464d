/*
 * Shared interpolators and small helpers for animating values and colors. The apply methods set
 * one of the shared interpolators on the given animator and return that same animator, so calls
 * can be chained. Colors are animated either through ArgbEvaluator on an ObjectAnimator, or
 * computed directly by blendColors, which interpolates each ARGB channel with lerpInt.
 */
package io.vinci.android.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationUtils {
    /**
     * Single shared instances. The 2x variants use factor 2.0, which gives a stronger curve than
     * the default factor of 1.
     */
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator2x = new DecelerateInterpolator(2.0f);
    public static final AccelerateInterpolator accelerateInterpolator2x = new AccelerateInterpolator(2.0f);

    public static ValueAnimator applyDecelerate(ValueAnimator animator) {
        animator.setInterpolator(decelerateInterpolator);
        return animator;
    }

    public static ValueAnimator applyAccelerate(ValueAnimator animator) {
        animator.setInterpolator(accelerateInterpolator);
        return animator;
    }

    public static ValueAnimator applyAccelerateDecelerate(ValueAnimator animator) {
        animator.setInterpolator(accelerateDecelerateInterpolator);
        return animator;
    }

    /**
     * ofInt alone would interpolate the packed int as a plain number and pass through unrelated
     * colors. The ARGB evaluator interpolates each channel separately instead.
     */
    public static ObjectAnimator createColorAnimator(Object target, String propertyName, int... values) {
        ObjectAnimator animator = ObjectAnimator.ofInt(target, propertyName, values);
        animator.setEvaluator(ArgbEvaluator.getInstance());
        return animator;
    }

    /**
     * Each channel is blended separately: ratio 0 gives color1 and ratio 1 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        return Color.argb(lerpInt(Color.alpha(color1), Color.alpha(color2), ratio),
                lerpInt(Color.red(color1), Color.red(color2), ratio),
                lerpInt(Color.green(color1), Color.green(color2), ratio),
                lerpInt(Color.blue(color1), Color.blue(color2), ratio)
        );
    }

    /**
     * Rounds the step to the nearest int: lerpInt(10, 20, 0.25) is 10 + round(2.5) = 13.
     */
    public static int lerpInt(int firstValue, int secondValue, float progress) {
        return firstValue + Math.round(progress * (secondValue - firstValue));
    }
}
