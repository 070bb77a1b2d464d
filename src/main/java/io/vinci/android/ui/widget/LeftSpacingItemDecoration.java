/*
 * Gives every item in a list the same left offset and no other, so items are separated by a fixed
 * gap.
 */
package io.vinci.android.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Space before every item of a horizontal strip.
 */
public class LeftSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public LeftSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item is also offset, so the strip starts indented. No gap is added after the
        // last item.
        outRect.left = spacing;
    }
}
