/*
 * Shows a filtered image as two stacked layers, a filter layer under a colorization layer, and
 * lets taps cycle between the whole image, only its background and only its object as cut out by a
 * mask file. setFilterResponse resets all state and stores up to three filter/colorization URI
 * pairs from a FilterResult. refreshDisplay picks the pair for the current tap count; a missing
 * pair is composited from the mask on a background task, stored in fields and shown through
 * applyResults. currentFilterType records which pair is on screen, and generateFile reads it to
 * blend that same pair over the source image into a JPEG gallery file, retrying on failure. A
 * first-use hint shakes the segment button until a tap records use in preferences, and
 * layoutWatermark places the watermark and button inside the fitted image's corners.
 */
package io.vinci.android.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;

import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.filter.FilterResult;
import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.ImageSizeListener;
import io.vinci.android.imageloader.view.VKImageView;
import io.vinci.android.util.BitmapUtils;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.FileCache;
import io.vinci.android.util.PreferencesStore;
import io.vinci.android.util.TapTouchListener;
import io.vinci.android.util.WatermarkSettings;

import java.io.File;
import java.io.FileOutputStream;

public class FilterSegmentView extends FrameLayout {

    /**
     * Static, so every instance shares it. Keys are built in generateWithRetry from the input
     * path, current filter type, both alphas and the watermark flag, and a hit hands the stored
     * file straight to onReady with no compositing.
     */
    private static final ArrayMap<String, File> resultCache = new ArrayMap<>();
    /**
     * Size passed with every URI set on either layer.
     */
    public static final ImageSize defaultImageSize = ImageSize.BIG;

    /**
     * Which stored pair is on screen. It decides what getLastFilterImageURI and
     * getLastColorizationImageURI return, enters the save cache key and picks the getSegmentName
     * label.
     */
    public enum FilterType {
        ALL_FILTER,
        BACKGROUND_FILTER,
        OBJECT_FILTER,
    }

    /**
     * Told true when a segment pair has to be composited, and false once that fails or both layers
     * of the result report a size.
     */
    public interface LoadingListener {
        void toggleLoading(boolean shown);
    }

    /**
     * Result of generateFile: onReady gets the saved JPEG or a cached one; onFailed comes at once
     * when there is no filter URI, or after the retries run out.
     */
    public interface SegmentListener {
        void onReady(File file);

        void onFailed();
    }

    /**
     * Listener for application loading progress
     */
    public LoadingListener loadingListener = null;
    private VKImageView filterView;
    private VKImageView colorizationView;
    private ImageView segmentButton;
    private ImageView watermarkView;
    /**
     * The one segment compositing job tracked; a new request or reset cancels it while it is
     * running.
     */
    private BackgroundTask<Void, Void, Pair<Uri, Uri>> pendingTask;

    /**
     * Shared by the shake hint; shakeButton, reset and the first recorded segment tap cancel it
     * before it is replaced or dropped.
     */
    private ObjectAnimator pulseAnimator = null;
    /**
     * Set when compositing the background or object pair yields nothing; once both flags are set,
     * isSegmentMissing turns true and taps only show the whole image. Cleared only by reset.
     */
    private boolean backgroundFailed = false;
    private boolean objectFailed = false;
    // state
    private int tapCount = 0;
    private FilterType currentFilterType = FilterType.ALL_FILTER;
    /**
     * Whole-image pair from the last filter response. The object and background pairs are either
     * given with it or filled in by generateSegments, and refreshDisplay uses one of them only
     * when both its URIs are set.
     */
    private Uri colorizationUri;
    private Uri filterUri;
    private Uri objectFilterUri;
    private Uri objectColorizationUri;
    private Uri backgroundFilterUri;
    private Uri backgroundColorizationUri;
    /**
     * Segment mask; a file of under 100 bytes counts as no mask.
     */
    private File maskFile;
    /**
     * Kept as one instance so cancelDelayed receives the very object that runDelayed scheduled.
     */
    private final Runnable shakeRunnable = this::shakeButton;

    /**
     * Only a Context constructor is given; all children are created in initViews.
     */
    public FilterSegmentView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Add order sets drawing order: filterView at the bottom, colorizationView over it, then the
     * button and the watermark on top. The button starts GONE and appears through
     * showSegmentButton.
     */
    private void initViews(Context context) {
        filterView = new VKImageView(context);
        setDefaultParams(filterView);
        addView(filterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        colorizationView = new VKImageView(context);
        setDefaultParams(colorizationView);
        addView(colorizationView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        segmentButton = new ImageView(context);
        segmentButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        segmentButton.setBackgroundResource(R.drawable.white_bg);
        segmentButton.setImageResource(R.drawable.ic_filter_segment);
        segmentButton.setOnClickListener(this::onSegmentButtonClick);
        segmentButton.setVisibility(GONE);
        var segmentParams = new LayoutParams(
                DisplayUtils.dpToPx(48),
                DisplayUtils.dpToPx(48),
                Gravity.BOTTOM | Gravity.START);
        // These 16dp margins hold until layoutWatermark replaces them with 14dp plus the image
        // offset, which it does only while the button is visible.
        segmentParams.setMargins(DisplayUtils.dpToPx(16), 0, 0, DisplayUtils.dpToPx(16));
        addView(segmentButton, segmentParams);

        watermarkView = new ImageView(context);
        watermarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        watermarkView.setVisibility(GONE);
        // If the asset cannot be decoded the error is swallowed and watermarkView is never added,
        // so no watermark appears in the view.
        try {
            var watermark = BitmapUtils.decodeAsset("watermark_gallery.png", VinciApp.getInstance());
            watermarkView.setImageBitmap(watermark);
            var watermarkParams = new LayoutParams(
                    watermark.getWidth(),
                    watermark.getHeight(),
                    Gravity.BOTTOM | Gravity.END);
            addView(watermarkView, watermarkParams);
        } catch (Throwable ignore) {
        }

        // A press fades the whole view out over 150ms and the release fades it back; a tap runs
        // the same segment cycling as the button.
        setOnTouchListener(new TapTouchListener(new TapTouchListener.TapCallback() {
            @Override
            public void onPress() {
                fadeOut();
            }

            @Override
            public void onRelease() {
                fadeIn();
            }

            @Override
            public void onTap() {
                FilterSegmentView.this.onSegmentTap();
            }
        }));
    }

    /**
     * A null URI clears the layer instead of loading one.
     */
    private void setFilterImage(Uri uri) {
        if (uri == null) {
            filterView.clearImage();
        } else {
            filterView.setImageUri(uri, defaultImageSize);
        }
    }

    /**
     * The wait for both image sizes is registered first, then the new images are set; stopLoading
     * and the watermark alignment run once both views report a size.
     */
    private void applyResults(Uri filter, Uri colorization) {
        runWhenLoaded(this::stopLoading);
        setColorizationImage(colorization);
        setFilterImage(filter);
    }

    private void onSegmentButtonClick(View ignore) {
        onSegmentTap();
    }

    /**
     * Composites the shown pair onto the input image off the main thread. recursionLevel counts
     * attempts: a null result or a file of 100 bytes or less starts another run at level+1, and
     * onFailed comes only when an attempt above level 5 fails, so from level 0 up to seven
     * attempts run. Each attempt rechecks filterUri and the cache.
     */
    private void generateWithRetry(File inputFile, int rotation, float alphaFilter, float alphaDrawableColorization, boolean applyWatermark, SegmentListener listener, int recursionLevel) {
        if (filterUri == null) {
            listener.onFailed();
            return;
        }
        // The filter type is part of the key, so one image saved with the whole, background or
        // object pair gives three keys, e.g. /a.jpg_OBJECT_FILTER_0.8_0.5_true.
        var cacheKey = inputFile.getAbsolutePath() + "_" + currentFilterType + "_" + alphaFilter + "_" + alphaDrawableColorization + "_" + applyWatermark;
        if (resultCache.containsKey(cacheKey)) {
            listener.onReady(resultCache.get(cacheKey));
            return;
        }
        new BackgroundTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    var result = FileStorage.createGalleryFile();
                    // Base, filter and colorization are all decoded with the same rotation; the
                    // result is turned back only after blending.
                    var bitmap = ImageLoader.decodeBitmap(Uri.fromFile(inputFile), rotation, null);

                    // The URIs follow currentFilterType, so the saved file uses the pair that is
                    // on screen.
                    var lastFilterImageUri = getLastFilterImageURI();
                    var filterBitmap = ImageLoader.decodeBitmap(lastFilterImageUri, rotation, null);

                    var lastColorizationImageUri = getLastColorizationImageURI();
                    var resourceBitmap = ImageLoader.decodeBitmap(lastColorizationImageUri, rotation, null);
                    // Empty ARGB_8888 layer the colorization is copied into before blending; none
                    // is made when no colorization decodes.
                    var alphaBitmap = resourceBitmap == null ? null : Bitmap.createBitmap(resourceBitmap.getWidth(), resourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    var watermarkBitmap = applyWatermark
                            ? BitmapUtils.decodeAsset("watermark_gallery.png", VinciApp.getInstance())
                            : null;
                    // Filter and colorization layers are stretched to the base bitmap's full size,
                    // whatever their own dimensions.
                    var filterSource = new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
                    var dest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    var watermarkSource = watermarkBitmap == null
                            ? new Rect()
                            : new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());

                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

                    Canvas canvas = new Canvas(bitmap);
                    // Filter layer is blended at alphaFilter*255, truncated: 0.5 gives 127.
                    alphaPaint.setAlpha((int) (alphaFilter * 255.0F));
                    canvas.drawBitmap(filterBitmap, filterSource, dest, alphaPaint);

                    if (resourceBitmap != null) {
                        var colorizationSource = new Rect(0, 0, resourceBitmap.getWidth(), resourceBitmap.getHeight());
                        // alphaPaint still carries the filter alpha at this point, so the copy in
                        // alphaBitmap is already scaled by alphaFilter before the colorization
                        // alpha is applied.
                        var alphaCanvas = new Canvas(alphaBitmap);
                        alphaCanvas.drawBitmap(resourceBitmap, colorizationSource, colorizationSource, alphaPaint);
                        // Colorization alpha is inverted: alphaDrawableColorization 0.3 gives
                        // (int)(0.7*255) = 178 here, where the preview's ceil in
                        // setAlphaDrawableColorization gives 179.
                        alphaPaint.setAlpha((int) ((1.0F - alphaDrawableColorization) * 255.0F));
                        canvas.drawBitmap(alphaBitmap, colorizationSource, dest, alphaPaint);
                    }

                    // Rotation 0 keeps the bitmap; any other is turned back by its inverse.
                    var trueSizeBitmap = rotation == 0 ? bitmap : BitmapUtils.rotate(bitmap, (360 - rotation) % 360, false);
                    if (watermarkBitmap != null) {
                        // watermark is laid out for a 1080px short side and scaled to the image
                        float multiply = Math.min(trueSizeBitmap.getWidth(), trueSizeBitmap.getHeight()) / 1080.0F;
                        // For a 2160x3840 result multiply is 2.0, giving a 380x138 watermark inset
                        // 69px from the right and bottom edges: dest (1711, 3633) to (2091, 3771).
                        float watermarkMultiply = multiply * 69.0F;
                        int offsetEnd = (int) (watermarkMultiply / 2.0f);
                        int offsetBottom = (int) (watermarkMultiply / 2.0f);
                        int widthWatermark = (int) (190.0F * multiply);
                        int heightWatermark = (int) watermarkMultiply;
                        var watermarkDest = new Rect(trueSizeBitmap.getWidth() - widthWatermark - offsetEnd, trueSizeBitmap.getHeight() - heightWatermark - offsetBottom, trueSizeBitmap.getWidth() - offsetEnd, trueSizeBitmap.getHeight() - offsetBottom);
                        new Canvas(trueSizeBitmap).drawBitmap(watermarkBitmap, watermarkSource, watermarkDest, paint);
                    }

                    // Written as JPEG at quality 80 into the file made by createGalleryFile, then
                    // passed to scanMedia.
                    try (var fos = new FileOutputStream(result)) {
                        trueSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    }
                    FileCache.scanMedia(result);

                    BitmapUtils.recycleSafely(bitmap);
                    BitmapUtils.recycleSafely(trueSizeBitmap);
                    BitmapUtils.recycleSafely(filterBitmap);
                    BitmapUtils.recycleSafely(resourceBitmap);
                    BitmapUtils.recycleSafely(alphaBitmap);
                    BitmapUtils.recycleSafely(watermarkBitmap);
                    return result;
                } catch (Throwable th) {
                    // Any failure, running out of memory included, clears Fresco's image caches
                    // and returns null, which onPostExecute treats as a failed attempt.
                    Fresco.getImagePipeline().clearCaches();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // Files of 100 bytes or less count as failed, the same threshold isSegmentMissing
                // applies to the mask.
                if (file == null || file.length() <= 100) {
                    if (recursionLevel > 5) {
                        listener.onFailed();
                    } else {
                        generateWithRetry(inputFile, rotation, alphaFilter, alphaDrawableColorization, applyWatermark, listener, recursionLevel + 1);
                    }
                } else {
                    listener.onReady(file);
                }
            }
        }.execute();
    }

    /**
     * Does nothing when no listener is set.
     */
    private void setLoading(boolean shown) {
        if (loadingListener != null) {
            loadingListener.toggleLoading(shown);
        }
    }

    /**
     * alignViews runs 100ms later on the view's handler, not inside the size callback; width and
     * height are the image dimensions reported by that callback.
     */
    private void alignAfterDelay(int width, int height) {
        postDelayed(() -> alignViews(width, height), 100);
    }

    private void setColorizationImage(Uri imageUri) {
        // This always makes the layer visible again, undoing hideColorization.
        colorizationView.setVisibility(VISIBLE);
        if (imageUri == null) {
            colorizationView.clearImage();
        } else {
            colorizationView.setImageUri(imageUri, defaultImageSize);
        }
    }

    /**
     * isObject picks which pair to make. A running earlier task is cancelled and replaced, so
     * pendingTask tracks only the newest request.
     */
    private void generateSegments(boolean isObject) {
        if (isSegmentMissing()) {
            return;
        }
        if (pendingTask != null && pendingTask.isRunning()) {
            pendingTask.cancel();
            pendingTask = null;
        }
        pendingTask = new BackgroundTask<Void, Void, Pair<Uri, Uri>>() {
            @Override
            protected Pair<Uri, Uri> doInBackground(Void... voids) throws Throwable {
                // Checked again off the main thread because the mask or failure flags may have
                // changed since the task was queued.
                if (isSegmentMissing()) {
                    return null;
                }
                var objectMask = BitmapUtils.decodeUri(Uri.fromFile(maskFile));
                var filterBit = BitmapUtils.decodeUri(filterUri);
                // A missing mask or filter image ends the task with null, which marks this side as
                // failed.
                if (filterBit == null || objectMask == null) {
                    BitmapUtils.recycleSafely(objectMask);
                    BitmapUtils.recycleSafely(filterBit);
                    return null;
                }

                var colorizationBit = BitmapUtils.decodeUri(colorizationUri);
                if (colorizationBit == null) {
                    BitmapUtils.recycleSafely(objectMask);
                    BitmapUtils.recycleSafely(filterBit);
                    return null;
                }

                Pair<Uri, Uri> uriResult = null;
                try {
                    // Object and background use the same mask and differ only in the last
                    // composite flag, false for the object and true for the background; both
                    // layers are saved as PNG temp files.
                    if (isObject) {
                        var objectFilterFile = FileStorage.createTempFile();
                        var objectColorizationFile = FileStorage.createTempFile();

                        var maskedFilter = BitmapUtils.composite(filterBit, objectMask, false);
                        BitmapUtils.savePng(objectFilterFile, maskedFilter, true);
                        var maskedColorization = BitmapUtils.composite(colorizationBit, objectMask, false);
                        BitmapUtils.savePng(objectColorizationFile, maskedColorization, true);

                        uriResult = new Pair<>(Uri.fromFile(objectFilterFile), Uri.fromFile(objectColorizationFile));
                    } else {
                        var backgroundFilterFile = FileStorage.createTempFile();
                        var backgroundColorizationFile = FileStorage.createTempFile();

                        var maskedFilter = BitmapUtils.composite(filterBit, objectMask, true);
                        BitmapUtils.savePng(backgroundFilterFile, maskedFilter, true);
                        var maskedColorization = BitmapUtils.composite(colorizationBit, objectMask, true);
                        BitmapUtils.savePng(backgroundColorizationFile, maskedColorization, true);

                        uriResult = new Pair<>(Uri.fromFile(backgroundFilterFile), Uri.fromFile(backgroundColorizationFile));
                    }
                } catch (Throwable ignore) {
                }

                BitmapUtils.recycleSafely(objectMask);
                BitmapUtils.recycleSafely(filterBit);
                BitmapUtils.recycleSafely(colorizationBit);
                return uriResult;
            }

            @Override
            protected void onPostExecute(Pair<Uri, Uri> result) {
                super.onPostExecute(result);
                // Null marks only this side as failed; refreshDisplay then falls back for that
                // step on later taps.
                if (result == null) {
                    if (isObject) {
                        objectFailed = true;
                    } else {
                        backgroundFailed = true;
                    }
                    setLoading(false);
                } else {
                    // URIs are kept in fields so later taps reuse the stored PNGs instead of
                    // compositing again. They are set here, so a task cancelled by reset sets none.
                    if (isObject) {
                        objectFilterUri = result.first;
                        objectColorizationUri = result.second;
                    } else {
                        backgroundFilterUri = result.first;
                        backgroundColorizationUri = result.second;
                    }
                    // currentFilterType changes only when a pair arrives, so a save started while
                    // compositing runs still uses the previous pair.
                    currentFilterType = isObject ? FilterType.OBJECT_FILTER : FilterType.BACKGROUND_FILTER;
                    applyResults(result.first, result.second);
                }
            }
        }.execute();
    }

    private void alignViews(int width, int height) {
        layoutWatermark(width, height);
    }

    /**
     * Scales the button to 0.6 and back on both axes over 220ms on every counted tap.
     */
    private void pulseButtonAnimation() {
        var animator = new AnimatorSet();
        var animator1 = ObjectAnimator.ofFloat(segmentButton, "scaleX", 1, 0.6f, 1);
        var animator2 = ObjectAnimator.ofFloat(segmentButton, "scaleY", 1, 0.6f, 1);
        animator.playTogether(animator1, animator2);
        animator.setDuration(220);
        animator.start();
    }

    /**
     * True when the mask is absent or under 100 bytes, or when both background and object
     * compositing have failed; then only the whole-image pair is shown.
     */
    private boolean isSegmentMissing() {
        return maskFile == null || 100L > maskFile.length() || (objectFailed && backgroundFailed);
    }

    /**
     * Without a usable segment, the whole-image pair is always shown. Otherwise both layers are
     * cleared, and tapCount % 3 selects 0 = whole image, 1 = background, 2 = object.
     */
    private void refreshDisplay() {
        if (isSegmentMissing()) {
            setColorizationImage(colorizationUri);
            setFilterImage(filterUri);
        } else {
            // Both layers are cleared first, so the old images are not left up while a missing
            // pair is being composited.
            setColorizationImage(null);
            setFilterImage(null);
            switch (tapCount % 3) {
                // Shares case 0: tapCount only grows, so any other remainder could only follow an
                // int overflow.
                default:
                case 0: {
                    setColorizationImage(colorizationUri);
                    setFilterImage(filterUri);
                    currentFilterType = FilterType.ALL_FILTER;
                    break;
                }
                case 1: {
                    // With the background failed and the object not, this step shows the object
                    // pair, compositing it first if its URIs are not set. E.g. tapCount 4 gives 4
                    // % 3 = 1 and lands in this case.
                    if (backgroundFailed) {
                        if (!objectFailed) {
                            if (objectColorizationUri != null && objectFilterUri != null) {
                                setColorizationImage(objectColorizationUri);
                                setFilterImage(objectFilterUri);
                                currentFilterType = FilterType.OBJECT_FILTER;
                                return;
                            }
                            generateSegments(true);
                            setLoading(true);
                            return;
                        }
                        setColorizationImage(colorizationUri);
                        setFilterImage(filterUri);
                        currentFilterType = FilterType.ALL_FILTER;
                        return;
                    }
                    // Stored background URIs are used when both are set; otherwise loading is
                    // shown and the background pair is composited.
                    if (backgroundColorizationUri != null && backgroundFilterUri != null) {
                        setColorizationImage(backgroundColorizationUri);
                        setFilterImage(backgroundFilterUri);
                        currentFilterType = FilterType.BACKGROUND_FILTER;
                        return;
                    }
                    setLoading(true);
                    generateSegments(false);
                    return;
                }
                case 2: {
                    // A failed object shows the whole image for this step.
                    if (objectFailed) {
                        setColorizationImage(colorizationUri);
                        setFilterImage(filterUri);
                        currentFilterType = FilterType.ALL_FILTER;
                        return;
                    }
                    if (objectColorizationUri != null && objectFilterUri != null) {
                        setColorizationImage(objectColorizationUri);
                        setFilterImage(objectFilterUri);
                        currentFilterType = FilterType.OBJECT_FILTER;
                        return;
                    }
                    generateSegments(true);
                    setLoading(true);
                    return;
                }
            }
        }
    }

    /**
     * Falls back to the whole-image URI when the type is ALL_FILTER or the chosen pair's URI is
     * unset.
     */
    private Uri getLastColorizationImageURI() {
        if (currentFilterType == FilterType.BACKGROUND_FILTER && backgroundColorizationUri != null) {
            return backgroundColorizationUri;
        }
        if (currentFilterType == FilterType.OBJECT_FILTER && objectColorizationUri != null) {
            return objectColorizationUri;
        }
        return colorizationUri;
    }

    /**
     * Same choice as getLastColorizationImageURI, for the filter layer; both feed
     * generateWithRetry.
     */
    private Uri getLastFilterImageURI() {
        if (currentFilterType == FilterType.BACKGROUND_FILTER && backgroundFilterUri != null) {
            return backgroundFilterUri;
        }
        if (currentFilterType == FilterType.OBJECT_FILTER && objectFilterUri != null) {
            return objectFilterUri;
        }
        return filterUri;
    }

    /**
     * 0 means no segment use is stored yet. onSegmentTap writes it only while it is 0, so through
     * this class it goes from 0 to 1 and stays there.
     */
    private static int getUsedSegmentCount() {
        return PreferencesStore.getDefault().getInt("image.used_segment_count.v3", 0);
    }

    /**
     * Fades the button in over 320ms from alpha 0; while no segment use is stored, the shake hint
     * starts 500ms later.
     */
    private void showSegmentButton() {
        segmentButton.setAlpha(0f);
        segmentButton.setVisibility(VISIBLE);
        var animator = ObjectAnimator.ofFloat(segmentButton, "alpha", 0, 1);
        animator.setDuration(320);
        animator.start();

        if (getUsedSegmentCount() == 0) {
            VinciApp.runDelayed(shakeRunnable, 500);
        }
    }

    /**
     * Reschedules itself every 3000 ms. It stops only when reset, the first tap or leaving the
     * window cancels shakeRunnable.
     */
    private void shakeButton() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Moves 5dp right and left twice and back to 0 over 260ms.
        pulseAnimator = ObjectAnimator.ofFloat(segmentButton, "translationX", 0, DisplayUtils.dpToPx(5), -DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), -DisplayUtils.dpToPx(5), 0);
        pulseAnimator.setDuration(260);
        pulseAnimator.start();
        // Schedules the next shake, which forms the 3000ms loop.
        VinciApp.runDelayed(shakeRunnable, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels only the scheduled shake; an animator already running plays to its end.
        VinciApp.cancelDelayed(shakeRunnable);
    }

    /**
     * Called by setFilterResponse before new URIs are stored. maskFile and watermark visibility
     * are left alone; alpha goes back to 1 in case a press left the view faded.
     */
    private void reset() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        VinciApp.cancelDelayed(shakeRunnable);
        segmentButton.setVisibility(GONE);
        currentFilterType = FilterType.ALL_FILTER;
        colorizationUri = null;
        filterUri = null;
        objectFilterUri = null;
        objectColorizationUri = null;
        backgroundFilterUri = null;
        backgroundColorizationUri = null;
        tapCount = 0;
        if (pendingTask != null && pendingTask.isRunning()) {
            pendingTask.cancel();
            pendingTask = null;
        }
        backgroundFailed = false;
        objectFailed = false;
        filterView.clearImage();
        colorizationView.clearImage();
        setAlpha(1);
    }

    private void stopLoading() {
        setLoading(false);
    }

    /**
     * FIT_CENTER is the same fit layoutWatermark assumes when it works out the image rectangle; a
     * zero fade makes layer switches immediate.
     */
    private static void setDefaultParams(VKImageView vkImageView) {
        vkImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        vkImageView.getHierarchy().setFadeDuration(0);
    }

    /**
     * Called by both the tap and the segment button. Without a usable segment tapCount goes back
     * to 0 and the whole image is shown; otherwise tapCount advances and refreshDisplay shows the
     * next step of the cycle.
     */
    public void onSegmentTap() {
        if (isSegmentMissing()) {
            tapCount = 0;

            setColorizationImage(colorizationUri);
            setFilterImage(filterUri);
        } else {
            tapCount++;
            // First recorded use: stores 1 and stops the shake hint for good, both the scheduled
            // repeat and any running shake.
            if (getUsedSegmentCount() == 0) {
                PreferencesStore.getDefault().edit().putInt("image.used_segment_count.v3", getUsedSegmentCount() + 1).apply();
                VinciApp.cancelDelayed(shakeRunnable);
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                    pulseAnimator = null;
                }
            }
            pulseButtonAnimation();
            refreshDisplay();
        }
    }

    /**
     * Example: view 1080x1920 and image 3000x2000 give scale min(0.36, 0.96) = 0.36, a fitted
     * 1080x720 image, offsetX 0 and offsetY 600. The watermark then sits 14dp in from the fitted
     * image's bottom-right corner and the button 14dp in from its bottom-left.
     */
    public void layoutWatermark(int imageWidth, int imageHeight) {
        // size of the image when fitted into this view, and its offset from the view edges
        float viewWidth = getMeasuredWidth();
        float width = imageWidth;
        float viewHeight = getMeasuredHeight();
        float height = imageHeight;
        float scale = Math.min(viewWidth / width, viewHeight / height);
        int scaledWidth = Math.min((int) (width * scale), getMeasuredWidth());
        int scaledHeight = Math.min((int) (height * scale), getMeasuredHeight());
        int offsetX = (int) (getMeasuredWidth() / 2.0F - scaledWidth / 2.0F);
        int offsetY = (int) (getMeasuredHeight() / 2.0F - scaledHeight / 2.0F);
        ((LayoutParams) watermarkView.getLayoutParams()).setMargins(0, 0, DisplayUtils.dpToPx(14) + offsetX, DisplayUtils.dpToPx(14) + offsetY);
        // Shown only if enabled; this method never hides it.
        if (WatermarkSettings.isWatermarkEnabled()) {
            watermarkView.setVisibility(VISIBLE);
        }
        // The button is moved only while visible, so a button shown later keeps its earlier
        // margins until this method runs again.
        if (segmentButton.getVisibility() == VISIBLE) {
            ((LayoutParams) segmentButton.getLayoutParams()).setMargins(offsetX + DisplayUtils.dpToPx(14), 0, 0, offsetY + DisplayUtils.dpToPx(14));
        }
    }

    /**
     * Saves the current display as a JPEG, starting the attempt count at 0. The alphas come in as
     * arguments rather than from the views, so callers pass the values they set through
     * setAlphaFilter and setAlphaDrawableColorization.
     */
    public void generateFile(File file, int rotation, float alphaFilter, float alphaDrawableColorization,
                             boolean applyWatermark, SegmentListener listener) {
        generateWithRetry(file, rotation, alphaFilter, alphaDrawableColorization, applyWatermark, listener, 0);
    }

    /**
     * Adds a one-shot size listener to each layer. A callback runs the runnable only if both views
     * already report an image size, then aligns using that view's size; each listener removes
     * itself after its first callback either way. onFailure does nothing, so a failed load never
     * runs the runnable.
     */
    public void runWhenLoaded(Runnable runnable) {
        colorizationView.addSizeListener(new ImageSizeListener() {
            @Override
            public void onSizeReady(int width, int height) {
                if (colorizationView.hasImageSize() && filterView.hasImageSize()) {
                    runnable.run();
                    alignAfterDelay(width, height);
                }
                colorizationView.removeSizeListener(this);
            }

            @Override
            public void onFailure() {

            }
        });
        filterView.addSizeListener(new ImageSizeListener() {
            @Override
            public void onSizeReady(int width, int height) {
                if (colorizationView.hasImageSize() && filterView.hasImageSize()) {
                    runnable.run();
                    alignAfterDelay(width, height);
                }
                filterView.removeSizeListener(this);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Animates the view's alpha from its current value to 0 in 150ms; fadeIn animates it back to
     * 1.
     */
    public void fadeOut() {
        var animator = ObjectAnimator.ofFloat(this, "alpha", 0);
        animator.setDuration(150L);
        animator.start();
    }

    public void fadeIn() {
        var animator = ObjectAnimator.ofFloat(this, "alpha", 1);
        animator.setDuration(150L);
        animator.start();
    }

    public void hideColorization() {
        colorizationView.setVisibility(GONE);
    }

    /**
     * Returns one of three fixed labels using the same type-and-URI test as getLastFilterImageURI;
     * ALL_FILTER or an unset URI gives segment_not.
     */
    public String getSegmentName() {
        if (currentFilterType == FilterType.BACKGROUND_FILTER && backgroundFilterUri != null) {
            return "segment_object";
        }
        if (currentFilterType == FilterType.OBJECT_FILTER && objectFilterUri != null) {
            return "segment_background";
        }
        return "segment_not";
    }

    public void setAlphaColorization(float alpha) {
        colorizationView.setAlpha(alpha);
    }

    /**
     * Inverted for the drawable: alpha 0.3 gives ceil(0.7*255) = 179, 1 hides the colorization and
     * 0 shows it fully. Does nothing while no drawable is loaded.
     */
    public void setAlphaDrawableColorization(float alpha) {
        if (colorizationView.getDrawable() != null) {
            colorizationView.getDrawable().setAlpha((int) Math.ceil((1.0F - alpha) * 255.0F));
        }
    }

    /**
     * View alpha only; it does not change what generateFile blends.
     */
    public void setAlphaFilter(float alpha) {
        filterView.setAlpha(alpha);
    }

    /**
     * reset comes first so no URI, flag or running task from the previous result survives. A
     * background or object pair is taken only when both of its files exist; otherwise it stays
     * null and is composited on demand. The segment button appears only for a complete result.
     */
    public void setFilterResponse(FilterResult filterResult) {
        reset();
        filterUri = Uri.fromFile(filterResult.rawFile);
        colorizationUri = filterResult.filteredFile == null ? null : Uri.fromFile(filterResult.filteredFile);
        if (!(filterResult.overlayFile == null || filterResult.maskedFile == null)) {
            objectFilterUri = Uri.fromFile(filterResult.overlayFile);
            objectColorizationUri = Uri.fromFile(filterResult.maskedFile);
        }

        if (!(filterResult.overlayMaskFile == null || filterResult.maskedOverlayFile == null)) {
            backgroundFilterUri = Uri.fromFile(filterResult.overlayMaskFile);
            backgroundColorizationUri = Uri.fromFile(filterResult.maskedOverlayFile);
        }
        if (!filterResult.hasFilteredFile()) {
            hideColorization();
        }
        refreshDisplay();
        if (filterResult.isComplete()) {
            showSegmentButton();
        }
    }

    /**
     * The old mask is only marked for deletion at VM exit, with any error ignored. Stored pairs
     * and failure flags stay as they are, so the new mask is used only by later generateSegments
     * calls.
     */
    public void setMaskSegmentFile(File segment) {
        try {
            if (maskFile != null) {
                maskFile.deleteOnExit();
            }
        } catch (Throwable th) {
        }
        maskFile = segment;
    }

}
