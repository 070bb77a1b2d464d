/*
 * Lets the user browse a list of ImageEntry as full-size pages in a ViewPager, with a horizontal
 * thumbnail strip kept in step. From there the user either opens FilterScreen for the chosen entry
 * or decodes it in the background and opens CropScreen once a shrink animation ends. The thumbnail
 * adapter's selectedPosition is the single record of the chosen entry. A page change updates it
 * through scrollToPosition, and a thumbnail tap moves the pager through selectPage, whose
 * page-selected callback then updates the strip. onAttach undoes the crop transition and the
 * disabled bar each time the view is attached again.
 */
package io.vinci.android.ui.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluelinelabs.conductor.RouterTransaction;

import io.vinci.android.AppServices;
import io.vinci.android.R;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.crop.CropOverlayView;
import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.view.ZoomImageView;
import io.vinci.android.model.ImageEntry;
import io.vinci.android.ui.view.BottomNavigationView;
import io.vinci.android.ui.view.LocalImageView;
import io.vinci.android.ui.widget.CenterLayoutManager;
import io.vinci.android.ui.widget.LeftSpacingItemDecoration;
import io.vinci.android.ui.widget.PageViewAdapter;
import io.vinci.android.util.AnimationUtils;
import io.vinci.android.util.Debouncer;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.ParamBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickerScreen extends BaseFragment {
    /**
     * Holds the entries shown by both the pager and the strip; both adapters copy from it, and the
     * select and crop actions index into it with the selected position.
     */
    private final ArrayList<ImageEntry> items;
    private final int startIndex;
    private PreviewAdapter previewAdapter;
    private PreviewPagerAdapter pagerAdapter;
    private RecyclerView previewList;
    private View bottomPanel;
    private BottomNavigationView bottomNavigation;
    /**
     * Stays non-null only while the crop transition is running; onPostExecute checks it to decide
     * whether to wait before pushing CropScreen.
     */
    private AnimatorSet transitionAnimator;
    private FrameLayout contentLayout;
    private ViewPager previewPager;

    /**
     * Crop taps check isPending and then schedule, so a tap arriving while a previous schedule is
     * still pending is dropped.
     */
    private final Debouncer clickThrottle = new Debouncer(500L);

    /**
     * With null items, both setItems calls return early, so the pager and the strip start empty.
     */
    public PickerScreen() {
        startIndex = 0;
        items = null;
    }

    public PickerScreen(ArrayList<ImageEntry> items, int startIndex) {
        // Under Conductor's RETAIN_DETACH mode the view is kept while another screen is pushed on
        // top, which is why onAttach must reset the animated properties.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
        this.items = items;
        this.startIndex = startIndex;
    }

    private void scrollToPosition(final int position, boolean animate) {
        // The selection is stored first so that the rebind moves the highlight overlay even when
        // no scroll is needed.
        previewAdapter.setSelectedPosition(position);
        if (animate) {
            previewList.smoothScrollToPosition(position);
        } else {
            // At setup the list is not measured yet and its width is zero, so the offset scroll
            // waits for the first pre-draw, when getMeasuredWidth is valid.
            previewList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so it runs once; returning false cancels that
                    // one frame, which is drawn again at the new scroll position.
                    previewList.getViewTreeObserver().removeOnPreDrawListener(this);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) previewList.getLayoutManager();
                    // The offset places the item's left edge 52 dp left of the centre. For
                    // example, if dpToPx(52) gives 156, a list 1080 px wide scrolls the item to
                    // start 540 - 156 = 384 px from the left.
                    layoutManager.scrollToPositionWithOffset(position, previewList.getMeasuredWidth() / 2 - DisplayUtils.dpToPx(52));
                    return false;
                }
            });
        }
    }

    private void selectPage(int position) {
        // No smooth scroll, so the pager jumps straight to the page; onPageSelected still fires
        // when the page actually changes.
        previewPager.setCurrentItem(position, false);
    }

    private void animateToCrop() {
        // The scale shrinks the pager so the image fits inside the crop overlay's padding on both
        // sides. For example, width 1080 with padding 40 gives (1080 - 80) / 1080 ≈ 0.926.
        float scale = (float) (previewPager.getWidth() - CropOverlayView.padding * 2) / previewPager.getWidth();

        transitionAnimator = new AnimatorSet();
        // The animations run together: the pager scales down, the bottom panel slides down by its
        // own height, and the background fades from the picker colour to white.
        transitionAnimator.playTogether(
                ObjectAnimator.ofFloat(previewPager, View.SCALE_X, scale),
                ObjectAnimator.ofFloat(previewPager, View.SCALE_Y, scale),
                ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, 0F, bottomPanel.getHeight()),
                AnimationUtils.createColorAnimator(contentLayout, "backgroundColor", ContextCompat.getColor(getActivity(), R.color.picker_bg_color), Color.WHITE)
        );
        transitionAnimator.setInterpolator(AnimationUtils.decelerateInterpolator);
        transitionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field on end tells a late onPostExecute that no animation is
                // running, so it pushes CropScreen at once.
                transitionAnimator = null;
            }
        });
        transitionAnimator.setDuration(200);
        transitionAnimator.start();
    }

    @Override
    protected void onAttach(View rootView) {
        super.onAttach(rootView);
        // Passes a null target with false and 0 to the filter processor each time the picker is
        // attached again.
        AppServices.getFilterProcessor().setTarget(null, false, null, 0);
        // Re-enables the bar that the select action disabled before pushing FilterScreen.
        bottomNavigation.setEnabled(true);
        contentLayout.setBackgroundResource(R.color.picker_bg_color);
        // These resets undo the scale, slide and colour change left by animateToCrop when the user
        // comes back from the crop screen.
        previewPager.setScaleX(1F);
        previewPager.setScaleY(1F);
        bottomPanel.setTranslationY(0F);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_picker;
    }

    @Override
    public void setupViews() {
        contentLayout = findView(R.id.fl_content);
        previewList = findView(R.id.rv_previews);
        bottomNavigation = findView(R.id.bnv_bottom_navigation);
        previewPager = findView(R.id.vp_preview);
        bottomPanel = findView(R.id.ll_bottom_panel);

        pagerAdapter = new PreviewPagerAdapter();
        pagerAdapter.setItems(items);
        previewPager.setAdapter(pagerAdapter);
        previewPager.setPageMargin(DisplayUtils.dpToPx(10));

        previewList.setLayoutManager(new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        previewList.addItemDecoration(new LeftSpacingItemDecoration(DisplayUtils.dpToPx(8)));
        previewAdapter = new PreviewAdapter(previewList);
        // The selection is set before the items so that the first bind already highlights the
        // start entry.
        previewAdapter.setSelectedPosition(startIndex);
        previewAdapter.setItems(items);
        previewList.setAdapter(previewAdapter);

        bottomNavigation.setLeftText(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().popCurrentController();
            }
        });
        bottomNavigation.setRightText(R.string.select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs ParamBuilders' builder named "gallery_photo" before the navigation.
                ParamBuilders.newBuilder("gallery_photo").apply();
                try {
                    // Opens the filter screen with the selected entry's file and EXIF orientation.
                    // If this throws, the error is ignored and the bar is still disabled.
                    getRouter().pushController(RouterTransaction.with(new FilterScreen(new File(items.get(previewAdapter.getSelectedPosition()).path.getPath()), items.get(previewAdapter.getSelectedPosition()).exifOrientation)));
                } catch (Throwable e) {/*IGNORE*/}
                // Disabling the bar blocks repeat taps until onAttach turns it on again, even if
                // the push threw.
                bottomNavigation.setEnabled(false);
            }
        });
        bottomNavigation.setCenterImage(R.drawable.ic_toolbar_crop, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap within the Debouncer window would start a second decode and another
                // animation, so it is dropped here.
                if (clickThrottle.isPending()) { return; }
                clickThrottle.schedule();

                // The decode runs off the main thread; onPreExecute starts the shrink animation
                // first, so the animation and the decode overlap.
                new BackgroundTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) throws Throwable {
                        // The selected position is read when the task runs; if the decode throws,
                        // this code has no handler for it.
                        return ImageLoader.decodeBitmap(items.get(previewAdapter.getSelectedPosition()).path, items.get(previewAdapter.getSelectedPosition()).exifOrientation, null);
                    }

                    @Override
                    protected void onPreExecute() {
                        animateToCrop();
                    }

                    @Override
                    protected void onPostExecute(final Bitmap bitmap) {
                        ParamBuilders.newBuilder("gallery_crop_open").apply();
                        // If the 200 ms animation is still running, the push is deferred to its
                        // end so the transition is not cut off; otherwise it happens at once.
                        if (transitionAnimator != null) {
                            transitionAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    getRouter().pushController(RouterTransaction.with(new CropScreen(bitmap)));
                                }
                            });
                        } else {
                            getRouter().pushController(RouterTransaction.with(new CropScreen(bitmap)));
                        }
                    }
                }.execute();
            }
        });

        // select positions
        selectPage(previewAdapter.getSelectedPosition());
        // The page-change listener is added only after this call, so the start selection is passed
        // to the strip directly and without animation.
        scrollToPosition(previewAdapter.getSelectedPosition(), false);

        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) { scrollToPosition(position, true); }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    private class PreviewAdapter extends RecyclerView.Adapter {
        private final ArrayList<ImageEntry> items = new ArrayList<>();
        private final RecyclerView recyclerView;
        private int selectedPosition;

        public PreviewAdapter(RecyclerView recyclerView) {
            // Item ids come from imageId, which RecyclerView uses to match views across the full
            // rebinds that setSelectedPosition triggers.
            setHasStableIds(true);
            this.recyclerView = recyclerView;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public PreviewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflates against the stored RecyclerView instead of the parent argument.
            return new PreviewHolder(recyclerView);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            // Rebinds every item, because both the old and the new highlighted rows must change.
            notifyDataSetChanged();
        }

        public void bindHolder(PreviewHolder holder, final int position) {
            holder.bind(items.get(position), position == selectedPosition);
        }

        public void setItems(List<ImageEntry> items) {
            // A null or empty list is ignored, so the previous items stay.
            if (items != null && items.size() > 0) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).imageId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PreviewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class PreviewHolder extends RecyclerView.ViewHolder {
        private LocalImageView imageView;
        private View selectedOverlay;

        public PreviewHolder(RecyclerView parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_previews, parent, false));
            imageView = itemView.findViewById(R.id.iv_image);
            selectedOverlay = itemView.findViewById(R.id.iv_selected_overlay);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; the pager's page-selected callback then updates the
                    // strip's selection and scroll.
                    selectPage(getAdapterPosition());
                }
            });
        }

        public void bind(ImageEntry entry, boolean selected) {
            imageView.bindEntry(entry, false);
            if (selected) {
                selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the overlay's space, so the item size does not
                // change with the selection.
                selectedOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class PreviewPagerAdapter extends PageViewAdapter {
        private final ArrayList<ImageEntry> pages = new ArrayList<>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and recreate every page on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public View createPageView(int position, ViewPager container) {
            ZoomImageView imageView = new ZoomImageView(container.getContext());
            // A fade duration of zero makes the image appear at once when a page is created.
            imageView.getHierarchy().setFadeDuration(0);
            // Reads the screen's items list rather than pages; setItems copies the same entries
            // into pages, so the same index refers to the same entry in both.
            imageView.setImageUri(items.get(position).path, ImageSize.BIG);
            // Zoom is off because this pager only previews the image.
            imageView.setZoomable(false);
            return imageView;
        }

        public void setItems(List<ImageEntry> items) {
            // Like the strip's adapter, it ignores a null or empty list and keeps the previous
            // pages.
            if (items != null && items.size() > 0) {
                this.pages.clear();
                this.pages.addAll(items);
                notifyDataSetChanged();
            }
        }
    }
}
