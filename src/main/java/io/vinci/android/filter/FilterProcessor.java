/*
 * Runs server filters on one target image. setTarget wraps the image as a FilterSource, clears all
 * state and uploads it in a preload request; the token that comes back identifies the image in
 * later process requests, and failed uploads are retried every two seconds. processFilter answers
 * from the target or the per-filter cache, queues the filter until the token arrives, or sends a
 * process request. That request's response is written to a file, then off the main thread blended
 * with the base image, composited with the mask and rotated into a FilterResult. Results are
 * cached by filter id only while their source is still the target.
 */
package io.vinci.android.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import io.vinci.android.AppLog;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.VinciClient;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.api.model.VinciResponses;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.util.BitmapUtils;
import io.vinci.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilterProcessor {
    /**
     * Null when no upload is in flight, and processFilter starts one only then; it is not cleared
     * after a success.
     */
    private Call<VinciResponses.PreloadResponse> preloadCall;
    /**
     * Main-thread handler that posts the delayed preload retries.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Server token sent with every process request; null before an upload succeeds, during each
     * attempt and after reset.
     */
    private String preloadToken;
    /**
     * Results by filter id for the current target only; emptied by reset.
     */
    private final ArrayMap<Integer, FilterResult> resultCache = new ArrayMap<>();
    private FilterSource target;
    /**
     * At most one filter waits for the preload; a later call replaces the earlier one without
     * reporting it.
     */
    private VinciFilter pendingFilter;
    private boolean maskEnabled;
    private int retryCount = 0;


    public interface Listener {
        void onFilterFailed(VinciFilter filter);

        void onFilterDone(VinciFilter filter, FilterResult result);
    }

    private Listener listener;
    /**
     * Mask image used for the composites of later results; replaced by every non-null setTarget.
     */
    private File maskFile = null;

    /**
     * A null filter or id Integer.MAX_VALUE gives the target's own result; another id gives its
     * cached result, or null until processed. Null while there is no target.
     */
    public FilterResult getResult(VinciFilter filter) {
        if (getTarget() == null) {
            return null;
        }
        FilterResult result;
        if (filter == null || filter.getId() == Integer.MAX_VALUE) {
            result = getTarget().getResult();
        } else {
            result = resultCache.get(filter.getId());
        }
        return result;
    }

    public FilterSource getTarget() {
        return target;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTarget(FilterResult target, boolean maskEnabled, File file, int rotation) {
        // A null target resets state but keeps the old mask file and flag.
        if (target == null) {
            reset("public setTarget");
            return;
        }
        Log.d("FilterSegmentLog", "maskSegmentFile: " + file);
        Log.d("FilterSegmentLog", "target: " + target.baseFile + "; size: " + target.baseFile.length());
        maskFile = file;
        this.maskEnabled = maskEnabled;
        // bmg targets become a FileFilterSource, which builds a new FilterResult from the base
        // file on each call; other targets keep the given instance.
        FilterSource source = target.isBmgFile() ? new FileFilterSource(target.baseFile) : new BitmapFilterSource(target);
        applyTarget(source, rotation);
    }

    private void applyTarget(FilterSource target, int rotation) {
        // reset clears target, so it must run before the new source is assigned.
        reset("private setTarget");
        Log.d("FilterSegmentLog", "private setTarget: " + target.getResult().baseFile + "; size: " + target.getResult().baseFile.length());
        this.target = target;
        startPreload(rotation);
    }

    public void startPreload(int rotation) {
        if (target == null) {
            Log.d("FilterSegmentLog", "not found rawFile");
            return;
        }
        Log.d("FilterSegmentLog", "start preload: file = " + target.getResult().baseFile + "; size: " + target.getResult().baseFile.length());
        // Cleared on each attempt, retries included, so processFilter queues filters until this
        // upload answers.
        preloadToken = null;
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        target.getResult().baseFile
                );

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("photo", isBmg() ? "photo.bmg" : "Photo.jpeg", requestFile);

        preloadCall = VinciClient.getApi()
                .preload(body, Utils.getLanguageCode(), null);
        preloadCall.enqueue(new Callback<VinciResponses.PreloadResponse>() {

            private void handleFailure(Throwable t) {
                Log.e("FilterSegmentLog", "fail preload request", t);
                // retryCount only rises in the posted retry, so the failure seen at count 3 ends
                // the chain.
                if (retryCount >= 3) {
                    Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();
                    preloadCall = null;
                    // The next preload of this target gets its four attempts again.
                    retryCount = 0;
                    // The queued filter is reported failed once and dropped; because preloadCall
                    // is now null, a later processFilter starts a new upload.
                    if (pendingFilter != null) {
                        if (listener != null) {
                            listener.onFilterFailed(pendingFilter);
                        }
                        pendingFilter = null;
                    }
                    return;
                }

                // startPreload reads target again when the retry runs: after reset it only logs,
                // and after a new setTarget it uploads that target, using the rotation captured by
                // this call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        startPreload(rotation);
                    }
                }, 2000);
            }

            @Override
            public void onFailure(Call<VinciResponses.PreloadResponse> call, Throwable t) {
                // A call cancelled by reset belongs to a target that is gone, and is not retried.
                if (call.isCanceled()) return;
                handleFailure(t);
            }

            @Override
            public void onResponse(Call<VinciResponses.PreloadResponse> call, Response<VinciResponses.PreloadResponse> response) {
                if (response.isSuccessful()) {
                    // A queued filter runs as soon as the token arrives, with this upload's
                    // rotation.
                    preloadToken = response.body().getPreload();
                    Log.d("FilterSegmentLog", "Response preload: " + preloadToken);
                    if (pendingFilter != null) {
                        processFilter(pendingFilter, rotation);
                        pendingFilter = null;
                    }
                } else {
                    handleFailure(null);
                }
                AppLog.logDebug("success preload request");
            }
        });
    }

    /**
     * pendingFilter is not touched here; the preload retries start again.
     */
    public void reset(String info) {
        // A retry posted before this reset still runs later and increments the count again.
        retryCount = 0;
        preloadToken = null;
        preloadCall = null;
        target = null;
        resultCache.clear();

        VinciClient.cancelRequests();
    }

    /**
     * Returns true only when the listener got the result before returning; false means the result
     * or a failure arrives later, or the filter was queued. Example: with a listener and a target,
     * id Integer.MAX_VALUE delivers the target's own result at once and returns true.
     */
    public boolean processFilter(final VinciFilter filter, int rotation) {
        FilterResult result;
        if (listener == null || filter.getId() != Integer.MAX_VALUE || getTarget() == null) {
            // With no token yet, this starts an upload unless one is in flight, then queues the
            // filter; onResponse runs it again.
            if (preloadToken == null) {
                if (preloadCall == null) {
                    startPreload(rotation);
                }
                pendingFilter = filter;
                return false;
            }

            // Without a listener the cache is skipped and a new request is sent each time, though
            // the result is still cached.
            if (listener == null || !resultCache.containsKey(filter.getId())) {
                // Read now, since target may change before the background step runs.
                final boolean bmg = isBmg();
                // The target asked for; the background step works on it even if the target
                // changes meanwhile, and its result is kept only while it is still the target.
                final FilterSource source = getTarget();
                VinciClient.getApi()
                        .process(filter.getId(), preloadToken, this.maskEnabled ? 1 : 0, Utils.getLanguageCode())
                        .enqueue(new Callback<ResponseBody>() {

                            private void handleFailure(Throwable t) {
                                Log.e("FilterSegmentLog", "error get filter result", t);
                                Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();

                                if (listener != null) {
                                    listener.onFilterFailed(filter);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                handleFailure(t);
                            }

                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                if (!response.isSuccessful() || response.body() == null) {
                                    Log.d("FilterSegmentLog", "Not good result filter");
                                    handleFailure(null);
                                    return;
                                }

                                new BackgroundTask<Void, Void, FilterResult>() {
                                    @Override
                                    protected FilterResult doInBackground(Void... voids) throws Throwable {

                                        // Filters with a non-zero extra wait one second before
                                        // their file is written.
                                        if (filter.getExtra() != 0) {
                                            Thread.sleep(1000);
                                        }

                                        File resultFile = bmg ? FileStorage.newBmgFile() : FileStorage.newJpegFile();

                                        // Closes both the body and the output file; an exception
                                        // here is not caught by the try below.
                                        try (ResponseBody body = response.body();
                                             FileOutputStream tempOutputStream = new FileOutputStream(resultFile)) {
                                            copyStream(body.byteStream(), tempOutputStream);
                                        }

                                        // bmg responses are used as they are: ofFile puts the
                                        // response file in every slot, with no blending, mask or
                                        // rotation.
                                        if (bmg) {
                                            return FilterResult.ofFile(resultFile);
                                        }

                                        File resultJpegFile = FileStorage.newJpegFile();
                                        FilterResult filterResult = null;
                                        try {
                                            Bitmap resultBitmap = BitmapFactory.decodeFile(resultFile.getAbsolutePath());
                                            // For a FileFilterSource this builds a fresh result,
                                            // but its baseFile is the same file.
                                            Bitmap baseBitmap = BitmapFactory.decodeFile(source.getResult().baseFile.getAbsolutePath());
                                            Bitmap filteredBitmap = BitmapUtils
                                                    .applyColorTransformDefault(resultBitmap, baseBitmap, false);

                                            // If the base image cannot be decoded, the raw
                                            // response file fills every slot, with no composites
                                            // or rotation.
                                            if (baseBitmap == null) {
                                                return FilterResult.ofFile(resultFile);
                                            }

                                            // Without a filtered bitmap, the filtered slot is
                                            // passed as null.
                                            if (filteredBitmap != null) {
                                                BitmapUtils.saveAsJpeg(resultJpegFile, filteredBitmap, false);
                                            } else {
                                                resultJpegFile = null;
                                            }

                                            File overlayFile = null,
                                                    maskedFile = null,
                                                    overlayMaskFile = null,
                                                    maskedOverlay = null;

                                            // A mask of 100 bytes or less skips all four
                                            // composites, leaving those slots null; the
                                            // FilterResult constructor uses the same threshold.
                                            if (maskFile != null && maskFile.length() > 100) {
                                                overlayFile = FileStorage.newTempFile();
                                                Bitmap maskBitmap = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                                                try {
                                                    // Each composite is saved on its own and any failure
                                                    // is swallowed; a temp file left at 100 bytes or
                                                    // less is then dropped by the FilterResult
                                                    // constructor.
                                                    BitmapUtils.savePng(overlayFile, BitmapUtils.composite(resultBitmap, maskBitmap, false), false);
                                                } catch (Throwable e) {
                                                }

                                                if (filteredBitmap != null) {
                                                    // The two composites of the filtered image exist
                                                    // only when that bitmap was made.
                                                    maskedFile = FileStorage.newTempFile();
                                                    try {
                                                        BitmapUtils.savePng(maskedFile, BitmapUtils.composite(filteredBitmap, maskBitmap, false), false);
                                                    } catch (Throwable e) {
                                                    }
                                                }

                                                // The overlayMask and maskedOverlay variants pass
                                                // true to composite; the overlay and masked variants
                                                // pass false.
                                                overlayMaskFile = FileStorage.newTempFile();
                                                try {
                                                    BitmapUtils.savePng(overlayMaskFile, BitmapUtils.composite(resultBitmap, maskBitmap, true), false);
                                                } catch (Throwable e) {
                                                }

                                                if (filteredBitmap != null) {
                                                    maskedOverlay = FileStorage.newTempFile();
                                                    try {
                                                        BitmapUtils.savePng(maskedOverlay, BitmapUtils.composite(filteredBitmap, maskBitmap, true), false);
                                                    } catch (Throwable e) {
                                                    }
                                                }
                                                // Recycled once all four composites have been
                                                // attempted.
                                                BitmapUtils.recycleSafely(maskBitmap);
                                            }

                                            // Order matters: the response file is rawFile, the
                                            // jpeg is filteredFile, and the mask file comes last.
                                            filterResult = new FilterResult(
                                                    source.getResult().baseFile,
                                                    resultFile,
                                                    resultJpegFile,
                                                    overlayFile,
                                                    maskedFile,
                                                    overlayMaskFile,
                                                    maskedOverlay,
                                                    maskFile);

                                            // Rotation happens after filterResult is assigned. If
                                            // it throws, the catch below still returns the
                                            // unrotated filterResult.
                                            filterResult.rotate(rotation);
                                            // Bitmaps are recycled only after the result is built
                                            // and rotated.
                                            BitmapUtils.recycleSafely(baseBitmap);
                                            BitmapUtils.recycleSafely(resultBitmap);
                                            BitmapUtils.recycleSafely(filteredBitmap);
                                        } catch (Throwable e) {
                                            // Any failure before filterResult is assigned returns
                                            // null, which reports onFilterFailed.
                                            Log.e("FilterSegmentLog", "error filter all", e);
                                        }
                                        return filterResult;
                                    }

                                    @Override
                                    protected void onPostExecute(FilterResult filterResult) {
                                        // Null here means a decode or save failed before the
                                        // result was built.
                                        if (filterResult == null) {
                                            Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();

                                            if (listener != null) {
                                                listener.onFilterFailed(filter);
                                            }
                                        } else if (source == target) {
                                            // For non-bmg results, prefetchFiles passes each file to
                                            // ImageLoader.prefetchFile.
                                            if (!filterResult.isBmgFile()) {
                                                filterResult.prefetchFiles();
                                            }
                                            resultCache.put(filter.getId(), filterResult);
                                            if (listener != null) {
                                                listener.onFilterDone(filter, filterResult);
                                            }
                                        }
                                    }
                                }.execute();
                            }
                        });
                return false;
            }

            result = resultCache.get(filter.getId());
        } else {
            result = getTarget().getResult();
        }
        // listener is non-null here, because a null listener always takes the request path, which
        // returns false.
        listener.onFilterDone(filter, result);
        return true;
    }

    public boolean isBmg() {
        // False while no target is set.
        return target != null && target.getResult().isBmgFile();
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024 * 8];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }
}
