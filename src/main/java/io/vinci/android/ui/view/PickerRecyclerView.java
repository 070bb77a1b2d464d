/*
 * A RecyclerView that, when it uses a GridLayoutManager, sets its column count from its measured
 * width and the picker_image_size dimension. Every measure pass runs onMeasure, then setSpanCount,
 * then updateDecoration, which swaps in a new GridSpacingItemDecoration built for the new column
 * count.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.vinci.android.R;
import io.vinci.android.ui.widget.GridSpacingItemDecoration;
import io.vinci.android.util.DisplayUtils;

public class PickerRecyclerView extends RecyclerView {
    private int spacing = DisplayUtils.dpToPx(2);
    /**
     * The one decoration this class owns, kept so it can be removed before its replacement is
     * added and spacing does not stack.
     */
    private ItemDecoration itemDecoration;

    public PickerRecyclerView(Context context) {
        super(context);
    }

    public PickerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateDecoration() {
        // Until an adapter is set, no spacing decoration is added, even though the column count is
        // still updated.
        if (getAdapter() != null && getLayoutManager() != null
                && getLayoutManager() instanceof GridLayoutManager) {
            setItemDecorator(new GridSpacingItemDecoration(
                    spacing, ((GridLayoutManager) getLayoutManager()).getSpanCount(), 0, 0, false));
        }
    }

    /**
     * Passing null only removes the current decoration.
     */
    private void setItemDecorator(RecyclerView.ItemDecoration decorator) {
        if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        if (decorator != null) {
            itemDecoration = decorator;
            addItemDecoration(itemDecoration);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measuring first makes getMeasuredWidth valid for the column count below.
        super.onMeasure(widthSpec, heightSpec);
        int maxWidth = (int) getResources().getDimension(R.dimen.picker_image_size);

        if (maxWidth > 0 && getLayoutManager() != null
                && getLayoutManager() instanceof GridLayoutManager) {
            // Example: a measured width of 1080 px and a dimension of 300 px give 3 columns; a
            // view narrower than the dimension still gets 1 column.
            int columns = Math.max(1, getMeasuredWidth() / maxWidth);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(columns);
            // This runs on every measure, so a new decoration object replaces the old one even
            // when the column count has not changed.
            updateDecoration();
        }
    }
}
