/*
 * Runs in one of two modes, chosen by the constructor: a photo file with a display rotation, or
 * boomerang camera frames with a preview. A non-null frames list selects the clip mode. setupViews
 * fills the filter strip, hooks up the filter repository and processor listeners, then starts
 * mode-specific work that ends in processor.setTarget. A tap selects a filter and calls
 * processFilter, and the processor's answer is shown only if that filter is still selected. Save
 * and every share button go through save, which writes a JPEG through the segment view or renders
 * the clip to an mp4.
 */
package io.vinci.android.ui.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;

import io.vinci.android.AppServices;
import io.vinci.android.R;
import io.vinci.android.TensorFlowInitService;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.boomerang.FileCache;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.filter.FilterProcessor;
import io.vinci.android.filter.FilterResult;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.view.VKImageView;
import io.vinci.android.segmentation.Segmenter;
import io.vinci.android.segmentation.SegmenterFactory;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.ui.view.BottomNavigationView;
import io.vinci.android.ui.view.ImageCycleView;
import io.vinci.android.ui.view.ProgressUploadView;
import io.vinci.android.ui.widget.CenterLayoutManager;
import io.vinci.android.ui.widget.FilterSegmentView;
import io.vinci.android.ui.widget.LeftSpacingItemDecoration;
import io.vinci.android.util.BitmapUtils;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.ShareHelper;
import io.vinci.android.util.WatermarkSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo, or a boomerang clip, with a strip of filters: a tap has the server apply the
 * filter and shows the result; the result can be saved to the gallery and shared.
 */
public class FilterScreen extends BaseFragment {
    /**
     * ORIGINAL is always the first strip item and is the selection before any tap, so selected is
     * never null.
     */
    private static final VinciFilter ORIGINAL = new VinciFilter(0, null, "Original", Integer.MAX_VALUE);

    private File photo;
    private int rotation;
    private Bitmap preview;
    private ArrayList<byte[]> frames;
    private int cameraWidth, cameraHeight, cameraOrientation;

    private ProgressUploadView loader;
    private FilterSegmentView segmentView;
    private ImageCycleView cycleView;
    private FilterAdapter adapter;
    private VinciFilter selected = ORIGINAL;
    /**
     * clip is the unfiltered clip from BoomerangProcessor. shownClip starts equal to it, follows
     * each filter result, and is the clip that saveClip renders.
     */
    private File clip;
    private File shownClip;

    public FilterScreen() {
    }

    public FilterScreen(File photo, int rotation) {
        this.photo = photo;
        this.rotation = rotation;
    }

    /**
     * Clip mode: frames is set and photo stays null, which isBoomerang and the adapter's thumbnail
     * check rely on.
     */
    public FilterScreen(Bitmap preview, ArrayList<byte[]> frames, int cameraWidth, int cameraHeight, int cameraOrientation) {
        this.preview = preview;
        this.frames = frames;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        this.cameraOrientation = cameraOrientation;
    }

    private boolean isBoomerang() {
        return frames != null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_filter;
    }

    @Override
    public void setupViews() {
        // The no-argument constructor leaves both null, so there is nothing to show. The pop is
        // posted so that it runs after setupViews returns.
        if (photo == null && frames == null) {
            post(() -> getRouter().popController(this));
            return;
        }
        FrameLayout content = findView(R.id.fl_filter_content);
        loader = findView(R.id.pv_loader);
        RecyclerView filterList = findView(R.id.rv_filters);
        BottomNavigationView bottomNavigation = findView(R.id.bnv_bottom_navigation);

        adapter = new FilterAdapter();
        filterList.setLayoutManager(new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        filterList.addItemDecoration(new LeftSpacingItemDecoration(DisplayUtils.dpToPx(8)));
        filterList.setAdapter(adapter);
        // The strip is filled at once and again each time the filter repository reports its init
        // response, so filters that arrive later appear; until then only ORIGINAL shows.
        refreshFilters();
        AppServices.getFilterRepository().setListener(initResponse -> refreshFilters());

        FilterProcessor processor = AppServices.getFilterProcessor();
        // The id check drops late answers. Tap A, then B: A's result arriving afterwards is
        // ignored because A's id differs from B's, and B's loader stays up. A failure only hides
        // the loader.
        processor.setListener(new FilterProcessor.Listener() {
            @Override
            public void onFilterFailed(VinciFilter filter) {
                hideLoader();
            }

            @Override
            public void onFilterDone(VinciFilter filter, FilterResult result) {
                if (filter.getId() == selected.getId()) {
                    showResult(result);
                }
            }
        });

        bottomNavigation.setLeftText(R.string.back, v -> getRouter().popController(this));
        // A null target means save to the gallery without sharing.
        bottomNavigation.setRightText(R.string.save, v -> save(null));
        bindShare(R.id.tv_share, ShareTarget.CHOOSER);
        bindShare(R.id.tv_share_instagram, ShareTarget.INSTAGRAM);
        bindShare(R.id.tv_share_instagram_story, ShareTarget.INSTAGRAM_STORY);
        bindShare(R.id.tv_share_facebook, ShareTarget.FACEBOOK);
        bindShare(R.id.tv_share_facebook_story, ShareTarget.FACEBOOK_STORY);
        bindShare(R.id.tv_share_vk, ShareTarget.VK);

        if (isBoomerang()) {
            setupBoomerang(content, processor);
        } else {
            setupPhoto(content, processor);
        }
    }

    /**
     * The original image sits underneath and the segment view on top, both filling the content.
     * The segment view hides the loader when its own loading ends. The photo is segmented off the
     * main thread, and the processor gets its target only when that finishes.
     */
    private void setupPhoto(FrameLayout content, final FilterProcessor processor) {
        VKImageView original = new VKImageView(getActivity());
        original.getHierarchy().setFadeDuration(0);
        original.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        original.setImageRotation(rotation);
        original.setImageUri(Uri.fromFile(photo), ImageSize.BIG);
        content.addView(original, match());
        segmentView = new FilterSegmentView(getActivity());
        segmentView.loadingListener = shown -> {
            if (!shown) {
                hideLoader();
            }
        };
        content.addView(segmentView, match());
        loader.setBlurBackground(photo);
        TensorFlowInitService.launch(getActivity());
        new BackgroundTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) throws Throwable {
                Segmenter segmenter = SegmenterFactory.getSegmenter();
                Bitmap picture = BitmapFactory.decodeFile(photo.getAbsolutePath());
                // The full-size decode is scaled into the segmenter's square input before segment
                // runs. A null mask means the photo is filtered without a mask.
                Bitmap mask = segmenter.segment(BitmapUtils.scaleToFit(picture, segmenter.getInputSize(), segmenter.getInputSize()));
                if (mask == null) {
                    return null;
                }
                File maskFile = FileStorage.newTempFile();
                BitmapUtils.savePng(maskFile, mask, true);
                return maskFile;
            }

            @Override
            protected void onPostExecute(File mask) {
                if (mask != null) {
                    segmentView.setMaskSegmentFile(mask);
                }
                // setTarget runs whether or not a mask was made, with the flag telling the
                // processor which; the photo's rotation goes with it.
                processor.setTarget(FilterResult.ofFile(photo), mask != null, mask, rotation);
            }
        }.execute();
    }

    /**
     * The loader stays over the blurred preview while the frames are turned into a clip file and
     * its frame files. On success both clip fields point at that clip, the frames start playing,
     * and the processor gets the clip as its target with no mask and rotation 0. On failure the
     * screen closes.
     */
    private void setupBoomerang(FrameLayout content, final FilterProcessor processor) {
        cycleView = new ImageCycleView(getActivity());
        content.addView(cycleView, match());
        loader.setBlurBackground(preview);
        showLoader();
        BoomerangProcessor.processAsync(frames, cameraWidth, cameraHeight, cameraOrientation, new BoomerangProcessor.ProcessListener() {
            @Override
            public void onProcessed(Pair<File, ArrayList<File>> result) {
                clip = result.first;
                shownClip = clip;
                play(result.second);
                processor.setTarget(FilterResult.ofFile(clip), false, null, 0);
            }

            @Override
            public void onFailed() {
                hideLoader();
                getRouter().popController(FilterScreen.this);
            }
        }).execute();
    }

    /**
     * The watermark setting is read on every play, and the loader is hidden whether the frames
     * load or fail.
     */
    private void play(ArrayList<File> clipFrames) {
        cycleView.setEnableWatermark(WatermarkSettings.isWatermarkEnabled());
        cycleView.setImages(clipFrames, new ImageCycleView.LoadListener() {
            @Override
            public void onLoaded() {
                hideLoader();
            }

            @Override
            public void onFailed() {
                hideLoader();
            }
        });
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
        loader.start();
    }

    private void hideLoader() {
        loader.stop();
        loader.setVisibility(View.GONE);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void refreshFilters() {
        // Clip mode lists the boomerang filters and photo mode the photo filters; a null list
        // leaves only ORIGINAL.
        List<VinciFilter> filters = isBoomerang() ? AppServices.getFilterRepository().getBmgFilters() : AppServices.getFilterRepository().getPhotoFilters();
        ArrayList<VinciFilter> items = new ArrayList<>();
        items.add(ORIGINAL);
        if (filters != null) {
            items.addAll(filters);
        }
        adapter.setItems(items);
    }

    private void onFilterTap(VinciFilter filter) {
        // A locked filter is neither selected nor processed: scheduleRefresh(true) runs and the
        // selection stays as it was.
        if (filter.getLocked() != 0) {
            scheduleRefresh(true);
            return;
        }
        selected = filter;
        // The whole strip is redrawn so that the highlight moves to the new selection.
        adapter.notifyDataSetChanged();
        // This screen treats a filter whose getId() is Integer.MAX_VALUE as the original. Tapping
        // it shows no loader, yet it still goes to processFilter. Clips always pass rotation 0.
        if (filter.getId() != Integer.MAX_VALUE) {
            loader.setMagicText(filter.getLoad_text());
            loader.setTitleAndSubtitle(filter.getExtra_title(), filter.getExtra_desc());
            showLoader();
        }
        AppServices.getFilterProcessor().processFilter(filter, isBoomerang() ? 0 : rotation);
    }

    private void showResult(final FilterResult result) {
        // A photo result goes straight into the segment view, and the loader is hidden at once.
        if (!isBoomerang()) {
            segmentView.setFilterResponse(result);
            hideLoader();
            return;
        }
        // For a clip, the result's frame files are read from FileCache off the main thread. When
        // none come back, the loader is hidden and the previous clip keeps playing. Otherwise
        // shownClip moves to this result so that saving picks it up, and play hides the loader
        // once the frames load.
        new BackgroundTask<Void, Void, ArrayList<File>>() {
            @Override
            protected ArrayList<File> doInBackground(Void... params) throws Throwable {
                return FileCache.getFrames(result.baseFile);
            }

            @Override
            protected void onPostExecute(ArrayList<File> clipFrames) {
                if (clipFrames == null) {
                    hideLoader();
                    return;
                }
                shownClip = result.baseFile;
                play(clipFrames);
            }
        }.execute();
    }

    private enum ShareTarget {CHOOSER, INSTAGRAM, INSTAGRAM_STORY, FACEBOOK, FACEBOOK_STORY, VK}

    private void bindShare(int id, final ShareTarget target) {
        findView(id).setOnClickListener(v -> save(target));
    }

    /**
     * Saves the shown result to the gallery (a JPEG, or for a clip an mp4), then shares it to the
     * target, if one is given.
     */
    private void save(final ShareTarget target) {
        if (isBoomerang()) {
            saveClip(target);
            return;
        }
        // The watermark is drawn only when the setting is on and the selected filter's no_logo is
        // 0.
        boolean watermark = WatermarkSettings.isWatermarkEnabled() && selected.getNo_logo() == 0;
        segmentView.generateFile(photo, rotation, 1f, 0f, watermark, new FilterSegmentView.SegmentListener() {
            @Override
            public void onReady(File file) {
                // Without a target, a toast confirms the save of the file the segment view wrote.
                if (target == null) {
                    Toast.makeText(getActivity(), R.string.label_file_save_in_gallery, Toast.LENGTH_SHORT).show();
                } else {
                    share(target, Uri.fromFile(file), false);
                }
            }

            @Override
            public void onFailed() {
                Toast.makeText(getActivity(), R.string.error_cannot_save_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveClip(final ShareTarget target) {
        // There is nothing to save until the clip has been processed and shownClip set.
        if (shownClip == null) {
            return;
        }
        // The source is captured before rendering, so the cache entry is stored under the clip
        // that was rendered even if a filter result changes shownClip meanwhile. A clip already
        // rendered is reused without rendering again.
        final File source = shownClip;
        File rendered = FileCache.getOutput(source);
        if (rendered != null) {
            onClipSaved(rendered, target);
            return;
        }
        showLoader();
        BoomerangProcessor.renderAsync(source, WatermarkSettings.isWatermarkEnabled(), new BoomerangProcessor.RenderCallback() {
            @Override
            public void onRendered(File file) {
                hideLoader();
                // The rendered file is cached for this source and then sent to the media scanner
                // through the util FileCache, a different class from the imported boomerang
                // FileCache.
                FileCache.putOutput(source, file);
                io.vinci.android.util.FileCache.scanMedia(file);
                onClipSaved(file, target);
            }

            @Override
            public void onFailed() {
                hideLoader();
                Toast.makeText(getActivity(), R.string.error_cannot_save_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onClipSaved(File file, ShareTarget target) {
        if (target == null) {
            Toast.makeText(getActivity(), R.string.label_file_save_in_gallery, Toast.LENGTH_SHORT).show();
        } else {
            share(target, Uri.fromFile(file), true);
        }
    }

    /**
     * Instagram and VK have separate image and video calls, while both Facebook targets use one
     * call for either kind. CHOOSER falls through to the default system chooser.
     */
    private void share(ShareTarget target, Uri uri, boolean video) {
        switch (target) {
            case INSTAGRAM:
                if (video) ShareHelper.shareVideoToInstagram(getActivity(), uri);
                else ShareHelper.shareImageToInstagram(getActivity(), uri);
                break;
            case INSTAGRAM_STORY:
                if (video) ShareHelper.shareVideoToInstagramStory(getActivity(), uri);
                else ShareHelper.shareImageToInstagramStory(getActivity(), uri);
                break;
            case FACEBOOK:
                ShareHelper.shareToFacebookPhoto(getActivity(), uri);
                break;
            case FACEBOOK_STORY:
                ShareHelper.shareToFacebookStory(getActivity(), uri);
                break;
            case VK:
                if (video) ShareHelper.shareVideoToVk(getActivity(), uri);
                else ShareHelper.shareImageToVk(getActivity(), uri);
                break;
            default:
                if (video) ShareHelper.shareVideoChooser(getActivity(), uri);
                else ShareHelper.shareImageChooser(getActivity(), uri);
        }
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
        // Both checks are needed: cycleView exists only in clip mode, and loader stays null when
        // setupViews returned early with nothing to show.
        if (cycleView != null) {
            cycleView.stop();
        }
        if (loader != null) {
            loader.stop();
        }
    }

    /**
     * Keeps its own copy of the list. Each bind sets the thumbnail, the label, the selected state
     * by id, and a click listener that calls onFilterTap for that item.
     */
    private class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<VinciFilter> items = new ArrayList<>();

        void setItems(List<VinciFilter> filters) {
            items.clear();
            items.addAll(filters);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout item = (LinearLayout) View.inflate(parent.getContext(), R.layout.item_filter_thumb, null);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final VinciFilter filter = items.get(position);
            VKImageView thumb = holder.itemView.findViewById(R.id.iv_thumb);
            TextView name = holder.itemView.findViewById(R.id.tv_name);
            if (filter.getId() == Integer.MAX_VALUE) {
                // In clip mode photo is null, so the original's thumbnail gets no image set.
                if (photo != null) thumb.setImageUri(Uri.fromFile(photo), ImageSize.VERY_SMALL);
                name.setText(R.string.original);
            } else {
                thumb.setImageUri(filter.getFile(), ImageSize.VERY_SMALL);
                name.setText(filter.getName());
            }
            holder.itemView.setSelected(filter.getId() == selected.getId());
            holder.itemView.setOnClickListener(v -> onFilterTap(filter));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
