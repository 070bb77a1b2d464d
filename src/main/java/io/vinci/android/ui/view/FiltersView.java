/*
 * Horizontal list of filters that tracks which one the user has picked. init() fills an inner
 * adapter from the filter service, and each bound item gets a touch listener that turns a short,
 * nearly still touch into a selection. A selection stores the filter, notifies the listener,
 * rebinds every item so only the new one looks selected, and scrolls to it. Callers can replace
 * the list with updateFilters(), or change the selection quietly with setSelectedFilter() followed
 * by notifyDataSetChanged().
 */
package io.vinci.android.ui.view;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.model.FilterService;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.ui.widget.CenterLayoutManager;

import java.util.List;

public class FiltersView extends RecyclerView {

    private FilterService filterService;
    private LinearLayoutManager layoutManager;

    /**
     * Shared by the view and every bound item: each FilterView compares its filter with this value
     * during bind, and a click replaces it.
     */
    private VinciFilter selectedFilter;

    private FilterAdapter filterAdapter;

    private OnSelectFilterListener selectFilterListener;

    public FiltersView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FiltersView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        filterService = ApiHelper.getFilterService();

        layoutManager = new CenterLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        setItemAnimator(new DefaultItemAnimator());

        // 16 dp side padding with clipToPadding off lets the first and last items scroll through
        // the padding instead of being cut off at its edge.
        setPadding(DisplayUtils.dpToPx(16), 0, DisplayUtils.dpToPx(16), 0);
        setClipToPadding(false);

        // The adapter keeps this list by reference until updateFilters() swaps in another one.
        filterAdapter = new FilterAdapter(filterService.getFilters());
        setAdapter(filterAdapter);
    }

    /**
     * Only stores the value; items show the new selection once notifyDataSetChanged() rebinds
     * them.
     */
    public void setSelectedFilter(VinciFilter selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    public void notifyDataSetChanged() {
        filterAdapter.notifyDataSetChanged();
    }

    public VinciFilter getSelectedFilter() {
        return selectedFilter;
    }

    public void updateFilters(List<VinciFilter> filters) {
        filterAdapter.updateFilters(filters);
    }

    class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<VinciFilter> filters;

        class FilterViewHolder extends RecyclerView.ViewHolder {
            FilterView filterView;
            ImageView image;
            TextView title;

            public FilterViewHolder(View v) {
                super(v);
                filterView = (FilterView) v;
                image = v.findViewById(R.id.filter_thumb);
                title = v.findViewById(R.id.title);
            }
            public void bindView(final int position) {
                final VinciFilter filter = filters.get(position);

                // A new listener is set on each bind, so a recycled view always acts on the filter
                // and position it was last bound to.
                filterView.setOnTouchListener(new View.OnTouchListener() {
                    private static final int CLICK_ACTION_THRESHHOLD = 20;
                    private static final int TIME_ACTION_THRESHHOLD = 300;
                    private float startX;
                    private float startY;
                    private long startTime;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                filterView.pressed(true);
                                startX = event.getX();
                                startY = event.getY();
                                // startTime is set only while it is zero and is reset to zero on
                                // up or cancel, so it marks the first down of a gesture.
                                if (startTime == 0) {
                                    startTime = System.currentTimeMillis();
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                filterView.pressed(false);
                                startTime = 0;
                                break;
                            case MotionEvent.ACTION_UP:
                                filterView.pressed(false);
                                float endX = event.getX();
                                float endY = event.getY();
                                if (isClick(startX, endX, startY, endY, startTime)) {
                                    handleOnClick();
                                }
                                startTime = 0;
                                break;

                        }
                        // Returning true consumes every event, so this view receives the whole
                        // gesture, including ACTION_UP.
                        return true;
                    }

                    private boolean isClick(float startX, float endX, float startY, float endY, long startTime) {
                        float differenceX = Math.abs(startX - endX);
                        float differenceY = Math.abs(startY - endY);

                        Logger.d("time clicked: "+ (System.currentTimeMillis() - startTime));

                        // A click means each axis moved at most 20 px and the gesture lasted at
                        // most 300 ms. A 15 px drift over 200 ms counts, but a 25 px swipe or a
                        // 400 ms hold does not.
                        boolean isClickable = !(differenceX > CLICK_ACTION_THRESHHOLD);
                        isClickable = isClickable && !(differenceY > CLICK_ACTION_THRESHHOLD);
                        return isClickable && !(System.currentTimeMillis() - startTime > TIME_ACTION_THRESHHOLD);
                    }

                    private void handleOnClick() {
                        // Tapping the filter that is already selected does nothing, so the
                        // listener fires only on a real change.
                        if (selectedFilter == null || !selectedFilter.equals(filter)) {
                            Logger.d("Click on filter " + filter.toString());
                            selectedFilter = filter;
                            if (selectFilterListener != null) {
                                selectFilterListener.onSelectFilter(filter);
                            }
                            filterView.setSelected(true);
                            // The full rebind clears the previous item's selected look, because
                            // only the tapped view is updated directly.
                            filterAdapter.notifyDataSetChanged();
                            // Uses the position captured at bind time, which is current because
                            // every rebind installs a fresh listener.
                            smoothScrollToPosition(position);
                        }
                    }
                });

                filterView.bind(filter, selectedFilter, position);
            }
        }

        FilterAdapter(List<VinciFilter> filters) {
            this.filters = filters;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
            FilterViewHolder vh = new FilterViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if(holder instanceof FilterViewHolder) {
                FilterViewHolder vh = (FilterViewHolder) holder;
                vh.bindView(position);
            }
        }

        public void updateFilters(List<VinciFilter> filters) {
            this.filters = filters;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }
    }

    public void setSelectFilterListener(OnSelectFilterListener selectFilterListener) {
        this.selectFilterListener = selectFilterListener;
    }

    public interface OnSelectFilterListener {
        void onSelectFilter(VinciFilter filter);
    }

}
