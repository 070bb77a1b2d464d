/*
 * Draws the unreadable-file tile with two paints built once in the constructor. draw fills the
 * bounds and strokes an X scaled to the tile's shorter side. Alpha and colour-filter changes are
 * applied to both paints so the fill and the cross change together.
 */
package io.vinci.android.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The tile shown for a file that can't be read: a grey tile crossed out.
 */
public class CorruptedFileDrawable extends Drawable {
    private final Paint fill = new Paint();
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CorruptedFileDrawable() {
        fill.setColor(0xFFD9DBDE);
        cross.setColor(0xFF9EA3A8);
        cross.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, fill);
        // The X spans a third of the shorter side, centred. For bounds of 90×60, inset is 20, so
        // each stroke runs from centre −10 to centre +10 on both axes.
        float inset = Math.min(bounds.width(), bounds.height()) / 3f;
        canvas.drawLine(bounds.centerX() - inset / 2, bounds.centerY() - inset / 2, bounds.centerX() + inset / 2, bounds.centerY() + inset / 2, cross);
        canvas.drawLine(bounds.centerX() + inset / 2, bounds.centerY() - inset / 2, bounds.centerX() - inset / 2, bounds.centerY() + inset / 2, cross);
    }

    @Override
    public void setAlpha(int alpha) {
        // Setting alpha on a Paint replaces the alpha of its colour, so both opaque colours from
        // the constructor take the new value.
        fill.setAlpha(alpha);
        cross.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        cross.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
