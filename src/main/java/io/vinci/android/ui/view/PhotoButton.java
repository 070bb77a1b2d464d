/*
 * A frame that fills itself with a single ImageView showing the photo icon, centred and unscaled.
 * Every constructor adds it, so it exists whether the button is built in code or inflated from
 * XML.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.vinci.android.R;

public class PhotoButton extends FrameLayout {

    private final int SIZE = 72;

    private ImageView inner;

    public PhotoButton(Context context) {
        super(context);
        initStyles();
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyles();
    }

    public PhotoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyles();
    }

    private void initStyles() {
        // Match-parent sizing lets the icon area cover the whole frame, so the icon stays centred
        // at any frame size.
        inner = new ImageView(getContext());

        inner.setImageResource(R.drawable.ic_photo);
        inner.setScaleType(ImageView.ScaleType.CENTER);

        inner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        addView(inner);
    }
}
