/*
 * A FrameLayout that remembers the last color passed to setBackgroundColor, so that
 * getBackgroundColor can return it.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ColoredFrameLayout extends FrameLayout
{
    /**
     * This is 0 until setBackgroundColor is called, and other setters such as setBackground do not
     * update it.
     */
    private int backgroundColor;

    public ColoredFrameLayout(Context context)
    {
        super(context);
    }

    public ColoredFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ColoredFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        super.setBackgroundColor(color);
    }
}
