/*
 * Wraps the Fresco image pipeline behind static helpers. init builds the pipeline configuration
 * (OkHttp fetching, the custom executors, memory and disk cache limits) and starts Fresco. The
 * other helpers reach the pipeline through Fresco.getImagePipeline(), so init must run first.
 * decodeBitmap turns the asynchronous fetch into a blocking call that returns a private bitmap.
 * The prefetch helpers warm the disk or bitmap cache, and isAppHostUrl lets views send certain
 * URLs to the small-image disk cache.
 */
package io.vinci.android.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Supplier;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import io.vinci.android.util.HttpClientFactory;
import io.vinci.android.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ImageLoader {
    /**
     * A null uri returns null without touching the pipeline; otherwise a fresh builder is passed
     * to the blocking overload below.
     */
    public static Bitmap decodeBitmap(Uri uri, int width, int height, int rotation,
                                      Postprocessor postprocessor) {
        if (uri == null) {
            return null;
        }
        return decodeBitmap(ImageRequestBuilder.newBuilderWithSource(uri), width, height, rotation, postprocessor);
    }

    @Deprecated
    public static Bitmap decodeBitmap(Uri uri, int rotation,
                                      Postprocessor postprocessor) {
        // Uses the VERY_BIG size for both dimensions, so the decode is bounded by a square box.
        return decodeBitmap(uri, ImageSize.VERY_BIG.getSize(), ImageSize.VERY_BIG.getSize(), rotation, postprocessor);
    }

    /**
     * Blocks the calling thread until one of the two subscriber callbacks clears the loading flag.
     * With rotation 0 it returns a mutable ARGB_8888 copy, otherwise BitmapProcessor's result.
     * It returns null if the request is null, the load fails, processing throws, or the wait is
     * interrupted.
     */
    @Deprecated
    public static Bitmap decodeBitmap(final ImageRequestBuilder request, final int width, final int height, final int rotation,
                                      Postprocessor postprocessor) {
        if (request == null) {
            return null;
        }
        if (postprocessor != null) {
            request.setPostprocessor(postprocessor);
        }
        // Resizing applies only when both sides are positive; for example, width 0 skips
        // ResizeOptions and decodes at the pipeline's own size.
        if (width > 0 && height > 0) {
            request.setResizeOptions(new ResizeOptions(width, height));
        }
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request.build(), null);
        final AtomicReference<Bitmap> ref = new AtomicReference<>();
        final Object lock = new Object();
        final AtomicBoolean loading = new AtomicBoolean(true);
        // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, which
        // can be this thread inside subscribe if the image is already cached; the check below
        // handles that case.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                try {
                    if (rotation == 0) {
                        // The pipeline's bitmap is only guaranteed valid during this callback, so
                        // a mutable copy is kept instead of the original.
                        ref.set(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    } else {
                        ref.set(BitmapProcessor.process(bitmap, rotation));
                    }
                } catch (Throwable th) {
                    Logger.logException(th);
                }
                // Clearing the flag under the same lock the waiter holds means the change cannot
                // slip in between the waiter's check and its wait().
                synchronized (lock) {
                    loading.set(false);
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                synchronized (lock) {
                    loading.set(false);
                    lock.notifyAll();
                }
            }
        }, CallerThreadExecutor.getInstance());
        // Skips waiting when a callback already ran synchronously during subscribe.
        if (loading.get()) {
            try {
                // Block until the subscriber reports a result or a failure
                synchronized (lock) {
                    // Waits in a loop so that a spurious wakeup does not return before a callback
                    // has run.
                    while (loading.get()) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Holds null after a failure, a caught exception or an interrupt that came before any
        // result.
        return ref.get();
    }

    public static void init(final Context context) {
        ImagePipelineConfig.Builder imagePipelineBuilder = ImagePipelineConfig.newBuilder(context);
        imagePipelineBuilder.setDownsampleEnabled(true);
        imagePipelineBuilder.setNetworkFetcher(
                new OkHttpNetworkFetcher(HttpClientFactory.create()));
        // The reported processor count sets the size of the decode and background pools.
        int numberOfThreads = Runtime.getRuntime().availableProcessors();
        imagePipelineBuilder.setExecutorSupplier(new ExecutorSupplier(numberOfThreads));
        // If cache configuration throws, the error is swallowed and Fresco still starts, using its
        // default cache settings.
        try {
            configurePipeline(imagePipelineBuilder, context);
        } catch (Throwable ignored) {
        }
        Fresco.initialize(context, imagePipelineBuilder.build());
    }

    private static void configurePipeline(ImagePipelineConfig.Builder imagePipelineBuilder, final Context context) {
        // Memory cache budget is 70% of the app's memory class; for example, a class of 256 MB
        // gives 268435456 bytes, times 0.7, which is 187904819 bytes.
        final int maxMemory = (int) (computeMemoryCacheSize(context) * 0.7f);
        final int maxLargeItemSize = maxMemory;
        final int maxAvailable = Integer.MAX_VALUE;
        final int maxItems = Integer.MAX_VALUE;
        final MemoryCacheParams memoryCacheParams = new MemoryCacheParams(maxMemory, 60, maxLargeItemSize,
                maxAvailable, maxItems);
        // The supplier returns the same params object on every call, so the limits stay fixed for
        // the app's lifetime.
        imagePipelineBuilder.setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
            public MemoryCacheParams getMemoryCacheParams() {
                return memoryCacheParams;
            }

            @Override
            public MemoryCacheParams get() {
                return getMemoryCacheParams();
            }
        }).setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("fresco_cache")
                .setMaxCacheSize(100L * 1024 * 1024)
                .build()).setSmallImageDiskCacheConfig(DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("fresco_sticker_cache")
                .setMaxCacheSize(250L * 1024 * 1024)
                .build());
    }

    /**
     * A null url is ignored; the image is downloaded to the disk cache without being decoded.
     */
    public static void prefetchUrl(String url) {
        if (url != null) {
            ImageRequest request = ImageRequest.fromUri(Uri.parse(url));
            Fresco.getImagePipeline().prefetchToDiskCache(request, null);
        }
    }

    /**
     * Decodes the file at BIG size into the bitmap memory cache, so a later request with the same
     * resize can be served from memory.
     */
    public static void prefetchFile(File file) {
        if (file == null) {
            return;
        }
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file));
        request.setResizeOptions(new ResizeOptions(ImageSize.BIG.getSize(), ImageSize.BIG.getSize()));
        request.setProgressiveRenderingEnabled(true);
        Fresco.getImagePipeline().prefetchToBitmapCache(request.build(), null);
    }

    /**
     * Returns the memory class converted from megabytes to bytes; with the large-heap flag set,
     * the large class is used, for example 512 becomes 536870912.
     */
    private static int computeMemoryCacheSize(Context ctx) {
        ActivityManager activityManager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = activityManager.getMemoryClass();
        if (largeHeap) {
            memoryClass = activityManager.getLargeMemoryClass();
        }
        return 1024 * 1024 * memoryClass;
    }

    private static final String[] APP_URL_PREFIXES = new String[]{
            "https://images.example",
            "http://images.example",
    };

    /**
     * Returns false for null; otherwise it does a case-sensitive prefix match against each entry,
     * so both the https and http forms count.
     */
    public static boolean isAppHostUrl(String url) {
        if (url == null) { return false; }
        for (int i = 0; i < APP_URL_PREFIXES.length; i++) {
            if (url.startsWith(APP_URL_PREFIXES[i])) {
                return true;
            }
        }
        return false;
    }
}
