/*
 * Channel-wise interpolation of packed ARGB colors for property animators, served from one shared
 * instance.
 */
package io.vinci.android.util;

import android.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator {
    private static final ArgbEvaluator INSTANCE = new ArgbEvaluator();

    public static ArgbEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be boxed Integers; any other type fails the cast.
        int startInt = (Integer) startValue;
        int a = (startInt >> 24) & 255;
        int r = (startInt >> 16) & 255;
        int g = (startInt >> 8) & 255;
        int b = startInt & 255;

        int endInt = (Integer) endValue;
        // Each channel moves by its difference times fraction, truncated toward zero. Red going
        // from 200 to 100 at 0.5 gives 200 + (int) -50 = 150, and alpha going from 0 to 255 at 0.5
        // gives 127.
        int a2 = a + ((int) ((((endInt >> 24) & 255) - a) * fraction));
        int r2 = r + ((int) ((((endInt >> 16) & 255) - r) * fraction));
        int g2 = g + ((int) ((((endInt >> 8) & 255) - g) * fraction));
        int b2 = b + ((int) (((endInt & 255) - b) * fraction));
        return (a2 << 24) | (r2 << 16) | (g2 << 8) | b2;
    }
}
