/*
 * Computes per-item offsets for a grid from the item's adapter position alone. It assumes each
 * item takes one span, so the column is the position modulo spanCount. Horizontal gaps are split
 * between neighbours so that every column gets the same total width. Vertical gaps give the first
 * row its own top margin and the last row its own bottom margin. spanCount must be non-zero, or
 * the modulo throws.
 */
package io.vinci.android.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid: spacing between columns and rows, extra space above the
 * first row and below the last, and the outer edges too when includeEdge is set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;
    private final int topSpacing;
    private final int bottomSpacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spacing, int spanCount, int topSpacing, int bottomSpacing, boolean includeEdge) {
        this.spacing = spacing;
        this.spanCount = spanCount;
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed or not yet bound have no adapter position, and they get no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        if (includeEdge) {
            // With edges, the left insets shrink and the right insets grow by spacing/spanCount
            // per column. For spacing 12 and 3 columns, the (left, right) pairs are (12,4), (8,8)
            // and (4,12), so each inner gap is 4+8=12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
        } else {
            // Without edges, the outer sides are 0. For spacing 12 and 3 columns, the pairs are
            // (0,8), (4,4) and (8,0), and every inner gap is still 12.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }
        int count = state.getItemCount();
        // Every row after the first gets spacing above it. Only the first row gets topSpacing,
        // plus spacing when edges are included.
        outRect.top = position < spanCount ? topSpacing + (includeEdge ? spacing : 0) : spacing;
        // The threshold is the first index of the last row. For 7 items in 3 columns, (7−1)%3=0
        // gives 6, so only item 6 qualifies. For 9 items, 8%3=2 gives 6, so items 6 to 8 get the
        // bottom margin.
        if (position >= count - (count - 1) % spanCount - 1) {
            outRect.bottom = bottomSpacing + (includeEdge ? spacing : 0);
        }
    }
}
