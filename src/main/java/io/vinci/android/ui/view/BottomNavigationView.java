/*
 * A white bar, inflated from a layout, that holds a left label, a right label and a center image.
 * Each setter assigns a child's content and its click listener in one call, and setEnabled
 * switches all three children together.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.vinci.android.R;

public class BottomNavigationView extends FrameLayout {
    private TextView leftText;
    private TextView rightText;
    private ImageView centerImage;

    public BottomNavigationView(Context context) {
        super(context);
        init();
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The child lookups must come after inflating into this frame, and every setter below relies
     * on the layout containing these three ids.
     */
    private void init() {
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_navigation, this);
        leftText = findViewById(R.id.tv_left);
        rightText = findViewById(R.id.tv_right);
        centerImage = findViewById(R.id.iv_center);
    }

    /**
     * resId is a string resource; passing a null listener leaves the label without a click
     * handler.
     */
    public void setLeftText(int resId, OnClickListener l) {
        leftText.setText(resId);
        leftText.setOnClickListener(l);
    }

    public void setRightText(int resId, OnClickListener l) {
        rightText.setText(resId);
        rightText.setOnClickListener(l);
    }

    public void setCenterImage(int resId, OnClickListener l) {
        centerImage.setImageResource(resId);
        centerImage.setOnClickListener(l);
    }

    public ImageView getCenterImage() {
        return centerImage;
    }

    /**
     * GONE also frees the image's layout space, rather than only hiding it.
     */
    public void setCenterImageVisibible(boolean visible) {
        centerImage.setVisibility(visible? View.VISIBLE:View.GONE);
    }

    /**
     * super.setEnabled is not called, so this view's own enabled state does not change; only the
     * three children are enabled or disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        leftText.setEnabled(enabled);
        centerImage.setEnabled(enabled);
        rightText.setEnabled(enabled);
    }
}
