/*
 * Frame layout whose height always follows its measured width, with the width spec passed through
 * unchanged.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SberbankPromoContainer extends FrameLayout {

    public SberbankPromoContainer(Context context) {
        super(context);
    }

    public SberbankPromoContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SberbankPromoContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Height follows the width at a fixed aspect ratio
        float aspect = 1.115f;
        // A width of 1115 px gives a height of 1000 px. The size is read whatever the width mode
        // is, and the height is forced EXACTLY, overriding the parent's height spec.
        int measuredHeight = (int) (widthSize / aspect);
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        );
    }
}
