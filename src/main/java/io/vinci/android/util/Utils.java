/*
 * Static helpers for random integers, the device language code, checking whether a package is
 * installed, and converting colours between RGB (integers 0–255) and HSV (components 0–1).
 */
package io.vinci.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.Random;

public class Utils {

    public static int randomInt(int min, int max) {
        Random random = new Random();
        // Both bounds are inclusive: nextInt(max - min + 1) gives 0..max-min, then min is added.
        // For example, (1, 3) yields 1, 2 or 3. A new Random is made on every call.
        return random.nextInt((max - min) + 1) + min;
    }

    public static int randomId() {
        // The resulting IDs lie between 9999 and 999999 inclusive.
        return randomInt(9999, 999999);
    }

    public static String getLanguageCode() {
        try {
            // Maps the locale's language code to the code used here: "uk" becomes "ua" and "kk"
            // becomes "kz". A code shorter than two characters, or any exception, yields "en".
            String languageCode = Locale.getDefault().getLanguage();
            if ("uk".equals(languageCode)) {
                languageCode = "ua";
            }
            if ("kk".equals(languageCode)) {
                languageCode = "kz";
            }
            if (languageCode.length() < 2) {
                languageCode = "en";
            }
            return languageCode;
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return "en";
    }

    public static boolean isPackageInstalled(Context ctx, String name) {
        PackageManager pm = ctx.getPackageManager();
        try {
            assert pm != null;
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Converts RGB color to HSV
     *
     * @param r red color value
     * @param g green color value
     * @param b blue color value
     * @return array of three doubles that correspond to H, S, and V values
     */
    public static double[] rgbToHsv(int r, int g, int b) {
        double h;
        double s;
        double v;

        double dr = (double) r / 255;
        double dg = (double) g / 255;
        double db = (double) b / 255;
        // When red ties with another channel for the maximum or minimum, the nested tests fall
        // through to green or blue, which holds the same value.
        double max = dr > dg && dr > db ? dr : dg > db ? dg : db;
        double min = dr < dg && dr < db ? dr : dg < db ? dg : db;

        v = max;

        double d = max - min;

        // Saturation is the spread relative to the maximum; black (max 0) gets 0, which avoids
        // dividing by zero.
        s = max == 0 ? 0 : d / max;

        if (max == min) {
            h = 0; // achromatic
        } else {

            // The branch follows whichever channel is the maximum and gives a hue in sixths
            // (0..6), which the division below maps to 0..1. Pure green (0,255,0) gives (0-0)/1+2
            // = 2, so 2/6 ≈ 0.333. The +6 keeps red-sector hues non-negative: (255,0,128) gives
            // -0.502+6 = 5.498, so ≈ 0.916.
            if (dr > dg && dr > db) {
                h = (dg - db) / d + (dg < db ? 6 : 0);
            } else if (dg > db) {
                h = (db - dr) / d + 2;
            } else {
                h = (dr - dg) / d + 4;
            }

            h /= 6;
        }

        return new double[]{h, s, v};
    }

    /**
     * Converts HSV color to RGB
     *
     * @param h hue value
     * @param s saturation value
     * @param v value value
     * @return array of 3 integers that correspond to RGB values
     */
    public static int[] hsvToRgb(double h, double s, double v) {
        double r;
        double g;
        double b;

        // i is the sextant of the hue circle and f the fraction within it; p, q and t are the
        // possible in-between channel values. h = 1.0 gives i = 6, which the % 6 below wraps to
        // sector 0. A negative i leaves a negative remainder unless it is a multiple of 6, and
        // that reaches the default branch, giving black.
        int i = (int) Math.floor(h * 6);
        double f = h * 6 - i;
        double p = v * (1 - s);
        double q = v * (1 - f * s);
        double t = v * (1 - (1 - f) * s);

        switch (i % 6) {
            case 0:
                r = v;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = v;
                b = p;
                break;
            case 2:
                r = p;
                g = v;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = v;
                break;
            case 4:
                r = t;
                g = p;
                b = v;
                break;
            case 5:
                r = v;
                g = p;
                b = q;
                break;
            default:
                r = g = b = 0.0;
                break;
        }

        // Results are truncated rather than rounded: 0.999 * 255 = 254.7 becomes 254.
        return new int[]{(int) (r * 255), (int) (g * 255), (int) (b * 255)};
    }

}
