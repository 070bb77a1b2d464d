/*
 * Immutable pairing of a width-to-height ratio with a string resource for its label and a numeric
 * id; the constants cover no ratio (0), square, 3:4 and 4:3.
 */
package io.vinci.android.crop;

import io.vinci.android.R;

public class AspectRatio {
    /**
     * A ratio of 0 stands for no selected ratio.
     */
    public static final AspectRatio NONE = new AspectRatio(0, R.string.not_selected, 0);
    public static final AspectRatio SQUARE = new AspectRatio(1, R.string.square, 1);
    public static final AspectRatio PORTRAIT_3X4 = new AspectRatio(3.0f / 4.0f, R.string.ar_3x4, 2);
    public static final AspectRatio LANDSCAPE_4X3 = new AspectRatio(4.0f / 3.0f, R.string.ar_4x3, 3);

    public final int nameRes;
    public final float ratio;
    public final int id;

    public AspectRatio(float ratio, int nameRes, int id) {
        this.ratio = ratio;
        this.nameRes = nameRes;
        this.id = id;
    }
}
