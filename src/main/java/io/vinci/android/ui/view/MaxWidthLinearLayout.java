/*
 * A LinearLayout whose width is capped at 300 dp; it is always measured to the smaller of that cap
 * and the size the parent offers.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import io.vinci.android.util.DisplayUtils;

public class MaxWidthLinearLayout extends LinearLayout {

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = DisplayUtils.dpToPx(300);
        // The mode is always forced to EXACTLY. Example: at 3 px per dp the cap is 900 px, so a
        // parent offering 1080 px gets 900, and a parent offering 600 px gets exactly 600.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(maxWidth, View.MeasureSpec.getSize(widthMeasureSpec)), View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
