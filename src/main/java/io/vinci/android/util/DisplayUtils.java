/*
 * Screen measurements taken from the app's display metrics: dp-to-pixel conversion, the short and
 * long screen sides, and the aspect left over once the bottom panel's height is removed from the
 * long side. getShortSide and getLongSide each read the default display's metrics twice, into
 * fresh DisplayMetrics objects.
 */
package io.vinci.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.vinci.android.R;
import io.vinci.android.VinciApp;

public class DisplayUtils {
    public static int dpToPx(float dp) {
        Context ctx = VinciApp.getInstance();
        if (ctx != null) {
            // Adds 0.5 before truncating so the result rounds: 5 dp at density 2.75 gives 13.75 +
            // 0.5, so 14 px. Without an app instance it returns 0.
            return (int) ((dp * ctx.getResources().getDisplayMetrics().density) + 0.5f);
        }
        return 0;
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) VinciApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    public static int getShortSide() {
        return Math.min(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels);
    }

    public static int getLongSide() {
        return Math.max(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels);
    }

    /**
     * For rot 0 or 180, this is the long side minus the bottom_panel dimension, divided by the
     * short side; other rotations invert it. A 1080x1920 screen with a 300 px panel gives 1620 /
     * 1080 = 1.5, or about 0.667 when rotated.
     */
    public static float getAvailableAspect(int rot) {
        float shortSide = getShortSide();
        float bottomPanelSpace = getLongSide();
        bottomPanelSpace -= VinciApp.getInstance().getResources().getDimension(R.dimen.bottom_panel);
        if (rot % 180 == 0) {
            return bottomPanelSpace / shortSide;
        }
        return shortSide / bottomPanelSpace;
    }
}
