/*
 * Runs the style screen: it shows the cropped image, a strip of filters, the filtered result for
 * the selected filter, and share and save buttons. Selecting a filter looks up that filter's
 * FilterProcessResult in FileService's map. If none exists, it adds one, asks FilterService to
 * process the photo and shows the loader. FilterService then calls onFilterProcessed, whose
 * background task writes a plain and a watermarked file and marks the entry done; the main thread
 * shows the result if that filter is still selected, otherwise it only prefetches it. Share
 * actions use the watermarked URI of the selected filter's result. onDestroy clears FilterService
 * and the whole results map.
 */
package io.vinci.android.ui.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.camera.cameraapi.CameraUtils;
import io.vinci.android.media.GalleryUtils;
import io.vinci.android.media.PermissionHelper;
import io.vinci.android.util.ShareHelper;
import io.vinci.android.model.FileService;
import io.vinci.android.model.FilterService;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.ui.view.FiltersView;
import io.vinci.android.ui.view.ProgressUploadView;
import io.vinci.android.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImageFragment extends BaseFragment implements View.OnClickListener {
    private ImageView imageView, filteredImageView;
    private RelativeLayout imageBox;
    /**
     * Filled in initImage and used to size both image views and their box as squares of the screen
     * width.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private FiltersView filtersView;
    private TextView filterLabel;
    private ProgressUploadView loader;
    private View hashLabel;
    private View shareBox;
    private FilterService filterService;
    private FileService fileService;
    private LinearLayout sharePanel;
    /**
     * Made visible once a processed result is drawn over the original.
     */
    private View watermark;

    /**
     * Handles three cases. With no entry, it registers a new one before processPhoto so repeated
     * taps find it and do not start a second job. With an entry still processing, it just shows
     * the loader. With a finished entry, it loads the stored result into the overlay view.
     */
    private FiltersView.OnSelectFilterListener selectFilterListener = new FiltersView.OnSelectFilterListener() {
        @Override
        public void onSelectFilter(VinciFilter item) {
            trackAction("ui_action", "select_style", String.valueOf(item.getId()));
            FileService.FilterProcessResult processResult = fileService.getFilterProcessResults().get(item);
            if(processResult == null) {
                processResult = new FileService.FilterProcessResult();
                fileService.getFilterProcessResults().put(item, processResult);
                // If FilterService holds no preload token yet, the current image URI is handed to
                // it before processing is requested.
                if(filterService.getPreloadToken() == null) {
                    filterService.setPreloadImageUri(fileService.getImageUri());
                }
                filterService.processPhoto(item);
                showLoader();
            } else if(processResult.isProcessing()) showLoader();
            else if(!processResult.isProcessing()) {
                hideLoader(item);
                // fit() sizes the decode to filteredImageView, and noFade() swaps the image
                // without a crossfade.
                Picasso.with(getActivity()).load(processResult.getResultUri()).fit().noFade().into(filteredImageView);
            }
        }
    };


    /**
     * Services are fetched at construction so initImage can use them during onCreateView.
     */
    public ImageFragment() {
        super("StyleScreen");
        filterService = ApiHelper.getFilterService();
        fileService = ApiHelper.getFileService();
    }

    /**
     * This method creates a new instance of this Fragment.
     * @return A new instance of this fragment.
     */
    public static ImageFragment newInstance() {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the map means a later ImageFragment starts with no cached results. An in-flight
        // job whose entry is gone returns null from onFilterProcessed's background task and is not
        // shown.
        filterService.clear();
        fileService.getFilterProcessResults().clear();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);
        imageView = v.findViewById(R.id.image);
        filteredImageView = v.findViewById(R.id.filteredImage);
        imageBox = v.findViewById(R.id.imageBox);
        filtersView = v.findViewById(R.id.filters);
        filterLabel = v.findViewById(R.id.filter_label);
        loader = v.findViewById(R.id.loader);
        hashLabel = v.findViewById(R.id.hashLabel);
        shareBox = v.findViewById(R.id.shareBox);
        sharePanel = v.findViewById(R.id.ll_share_panel);
        watermark = v.findViewById(R.id.watermark);
		// Needs the views found above, since it sets their layout params and listeners.
		initImage();
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.shareFb).setOnClickListener(this);
        view.findViewById(R.id.shareInsta).setOnClickListener(this);
        view.findViewById(R.id.shareLocal).setOnClickListener(this);
        view.findViewById(R.id.shareStandart).setOnClickListener(this);
        view.findViewById(R.id.shareVk).setOnClickListener(this);
        initFilters();
    }

    /**
     * Wires FilterService callbacks to this fragment, then fades in the filter strip over 300 ms.
     */
    private void initFilters() {
        filterService.setFiltersLoadListener(new FilterService.OnFiltersLoadListener() {
            @Override
            public void onFiltersLoaded(List<VinciFilter> filters) {
                // Updates are dropped once the fragment is leaving, so filtersView is not touched.
                if (isDetached() || isRemoving()) return;
                filtersView.updateFilters(filters);
            }
        });
        filterService.setFiltersProcessListener(new FilterService.OnFiltersProcessListener() {
            @Override
            public void onFilterProcessed(final VinciFilter filter, final Bitmap bm, final Bitmap bmWatermark) {
                // Because the log at the end runs right after execute() returns, it measures only
                // the time to start the background task, not the file writing.
                long start = System.currentTimeMillis();
                if(isDetached() || isRemoving()) return;
                new BackgroundTask<Void, Void, FileService.FilterProcessResult>() {
                    @Override
                    protected FileService.FilterProcessResult doInBackground(final Void... args) throws  Throwable {
                        // The plain file is always written, even if the entry below turns out not
                        // to be processing.
                        File resultFile = GalleryUtils.bitmapConvertToFileWithFilter(bm, filter, false);
                        final Uri resultUri = Uri.fromFile(resultFile);
                        FileService.FilterProcessResult processResult = fileService.getFilterProcessResults().get(filter);
                        // The watermarked file is written only for an entry still marked
                        // processing. If the entry was set to null by onFailed or removed by
                        // onDestroy, null is returned and nothing is shown. An entry already done
                        // is returned unchanged and shown again.
                        if(processResult != null && processResult.isProcessing()) {
                            resultFile = GalleryUtils.bitmapConvertToFileWithFilter(bmWatermark, filter, true);
                            processResult.setResultUriWithWatermark(Uri.fromFile(resultFile));
                            // Set last: once the result shows as done, the watermarked file that
                            // shares and saves use exists too.
                            processResult.setResultUri(resultUri);
                            processResult.setProcessing(false);
                            fileService.getFilterProcessResults().put(filter, processResult);
                        }
                        return processResult;
                    }

                    @Override
                    protected void onPostExecute(final FileService.FilterProcessResult result) {
                        if (isDetached() || isRemoving()) return;
                        // The result is drawn when no filter is selected or this filter is
                        // selected. Otherwise Picasso only fetches it at the image size into its
                        // cache, so a later tap on this filter can load it quickly.
                        if(result != null &&
                                (filtersView.getSelectedFilter() == null || filtersView.getSelectedFilter().equals(filter))) {
                            Picasso.with(VinciApp.getInstance()).load(result.getResultUri())
                                    .resize(imageView.getWidth(), imageView.getHeight())
                                    .noFade().into(filteredImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    hideLoader(filter);
                                }

                                @Override
                                public void onError() {
                                    hideLoader(filter);
                                }
                            });
                            watermark.setVisibility(View.VISIBLE);
                        } else if(result != null) Picasso.with(VinciApp.getInstance()).load(result.getResultUri())
                                .resize(imageView.getWidth(), imageView.getHeight()).fetch();
                        // Both source bitmaps are recycled here, after the background task has
                        // finished writing them to files.
                        bm.recycle();
                        bmWatermark.recycle();
                    }
                }.execute();
                Log.d("tmp", System.currentTimeMillis() - start + "ms");
            }

            @Override
            public void onFailed(VinciFilter filter) {
                if (isDetached() || isRemoving()) return;
                fileService.getFilterProcessResults().put(filter, null);
                hideLoader(filter);
                if(filtersView.getSelectedFilter() != null && filtersView.getSelectedFilter().equals(filter)) {
                    filtersView.setSelectedFilter(null);
                    filtersView.notifyDataSetChanged();
                }
            }
        });
        filtersView.setSelectFilterListener(selectFilterListener);
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        animation.setDuration(300);
        filtersView.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running the selection after returning to the screen shows the finished result again,
        // or the loader if it is still processing.
        if(filtersView.getSelectedFilter() != null) {
            selectFilterListener.onSelectFilter(filtersView.getSelectedFilter());
        }
    }

    private void initImage() {

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Both image views share the same square params, so the filtered image lies exactly over
        // the original.
        imageParams.width = metrics.widthPixels;
        imageParams.height = metrics.widthPixels;
        imageView.setLayoutParams(imageParams);
        filteredImageView.setLayoutParams(imageParams);

        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxParams.width = metrics.widthPixels;
        boxParams.height = metrics.widthPixels;
        imageBox.setLayoutParams(boxParams);

        // Holding a finger on the filtered image reveals the original underneath
        filteredImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                FileService.FilterProcessResult processResult = fileService.getFilterProcessResults().get(filtersView.getSelectedFilter());
                if(filtersView.getSelectedFilter() == null || processResult.getResultUri() == null)
                    return result;

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ViewUtils.setVisibilityAnimated(filteredImageView, View.INVISIBLE, 200);
                        result = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        ViewUtils.setVisibilityAnimated(filteredImageView, View.VISIBLE, 200);
                        break;
                    }
                }
                return result;
            }
        });

        // The bitmap comes from FileService, which CropFragment sets before opening this screen.
        // preloadPhoto is given the image URI as soon as the screen opens, before any filter is
        // picked.
        imageView.setImageBitmap(fileService.getImageBitmap());
        filterService.preloadPhoto(fileService.getImageUri());
        loader.setBlurBackground(fileService.getImageBitmap());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                trackAction("ui_action", "back_button_tapped");
                break;
            // Each share case follows the same pattern. It does nothing unless the selected filter
            // has an entry with a result URI, then passes the watermarked URI. In
            // onFilterProcessed that URI is set before the result URI, so it is present whenever
            // this check passes.
            case R.id.shareVk:
                if (fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()) == null ||
                        fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUri() == null) {
                } else {
                    trackAction("share", "share_to_vk_tapped");
                    ShareHelper.shareImageToVk(getActivity(), fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUriWithWatermark());
                }
                break;
            case R.id.shareInsta:
                if (fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()) == null ||
                        fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUri() == null) {
                } else {
                    trackAction("share", "share_to_instagram_tapped");
                    ShareHelper.shareImageToInstagram(getActivity(), fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUriWithWatermark());
                }
                break;
            case R.id.shareFb:
                if(fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()) == null ||
                        fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUri() == null) {
                } else {
                    trackAction("share", "share_to_fb_tapped");
                    ShareHelper.shareToFacebookPhoto(getActivity(), fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUriWithWatermark());
                }
                break;
            case R.id.shareLocal:
                if (fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()) == null ||
                        fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUri() == null) {
                } else {
                    // Without write permission, the app only requests it, and the user must tap
                    // again after granting it. With permission, the watermarked file is copied to
                    // a new photo file and handed to the media scanner. A copy failure is ignored
                    // without a message, and the toast is skipped once detached.
                    if (PermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            getActivity())) {
                        trackAction("share", "save_to_device");
                        File fileInGallery = FileStorage.getPhotoFile();
                        try {
                            FileStorage.copyFile(new File(fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUriWithWatermark().getPath()), fileInGallery);
                            CameraUtils.addPhotoToGallery(
                                    VinciApp.getInstance().getApplicationContext(), fileInGallery,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                            if (getActivity() != null) {
                                Toast toast = Toast.makeText(getActivity(), R.string.label_file_save_in_gallery,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (IOException e) {
                        }
                    } else {
                        PermissionHelper.requestWriteExternalStorage(getActivity());
                    }
                }
                break;
            case R.id.shareStandart:
                if (fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()) == null ||
                        fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUri() == null) {
                } else {
                    trackAction("share", "share_to_standart_tapped");
                    ShareHelper.shareImageChooser(getActivity(), fileService.getFilterProcessResults().get(filtersView.getSelectedFilter()).getResultUriWithWatermark());
                }
                break;
        }
    }

    /**
     * The share panel is hidden while any filter is loading, so sharing a stale result is not
     * offered during processing.
     */
    private void showLoader() {
        filterLabel.setText(R.string.filter_loading);
        ViewUtils.setVisibilityAnimated(sharePanel, View.GONE, 200);
        loader.setVisibility(View.VISIBLE);
        loader.start();
    }

    /**
     * There are three outcomes. For the selected filter with a null entry (failed), the label
     * resets, sharing is hidden and the overlay shows the original bitmap. For the selected filter
     * with an entry, the share panel appears. For any other filter, only the loader changes. The
     * loader stops in every case, whichever filter the call is for.
     */
    private void hideLoader(VinciFilter filter) {
        if(filter.equals(filtersView.getSelectedFilter()) && fileService.getFilterProcessResults().get(filter) == null) {
            filterLabel.setText(R.string.select_filter_label);
            sharePanel.setVisibility(View.GONE);
            filteredImageView.setImageBitmap(fileService.getImageBitmap());
        } else if(filter.equals(filtersView.getSelectedFilter()))
            ViewUtils.setVisibilityAnimated(sharePanel, View.VISIBLE, 200);
        loader.stop();
        loader.setVisibility(View.GONE);
    }
}
