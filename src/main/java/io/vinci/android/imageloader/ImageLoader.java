package io.vinci.android.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.d.l;
import com.facebook.imagepipeline.d.q;
import com.facebook.imagepipeline.f.i;

import io.vinci.android.util.HttpClientFactory;
import io.vinci.android.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry points for pipeline setup, prefetching and synchronous bitmap decoding.
 */
public class ImageLoader {
    /**
     * A null uri returns null without starting a request.
     */
    public static Bitmap decodeBitmap(Uri uri, int width, int height, int blurRadius,
                                      com.facebook.imagepipeline.n.d requestListener) {
        if (uri == null) {
            return null;
        }
        return decodeBitmap(com.facebook.imagepipeline.n.c_2.a(uri), width, height, blurRadius, requestListener);
    }

    @Deprecated
    public static Bitmap decodeBitmap(Uri uri, int blurRadius,
                                      com.facebook.imagepipeline.n.d requestListener) {
        // Asks for ImageSize.VERY_BIG on both sides.
        return decodeBitmap(uri, ImageSize.VERY_BIG.getSize(), ImageSize.VERY_BIG.getSize(), blurRadius, requestListener);
    }

    /**
     * Blocks the calling thread until one of the two subscriber callbacks clears the loading flag.
     * With blurRadius 0 it returns a mutable ARGB_8888 copy, otherwise BitmapProcessor's result.
     * It returns null if the request is null, the load fails, processing throws, or the wait is
     * interrupted.
     */
    @Deprecated
    public static Bitmap decodeBitmap(final com.facebook.imagepipeline.n.c_2 request, final int width, final int height, final int blurRadius,
                                      com.facebook.imagepipeline.n.d requestListener) {
        if (request == null) {
            return null;
        }
        if (requestListener != null) {
            request.a(requestListener);
        }
        // Size is set only when both dimensions are positive; otherwise the request keeps its own.
        if (width > 0 && height > 0) {
            request.a(new com.facebook.imagepipeline.e.e(width, height));
        }
        com.facebook.f.c_2<com.facebook.common.h.a_2<com.facebook.imagepipeline.k.b>> dataSource =
                com.facebook.h.a.a.c_2.c().a(request.o(), (Object) null);
        final AtomicReference<Bitmap> ref = new AtomicReference<>();
        final Object lock = new Object();
        final AtomicBoolean loading = new AtomicBoolean(true);
        dataSource.a(new com.facebook.imagepipeline.g.b() {
            @Override
            public void a(Bitmap bitmap) {
                try {
                    if (blurRadius == 0) {
                        // A copy is stored so the result does not share the delivered bitmap.
                        ref.set(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    } else {
                        ref.set(BitmapProcessor.process(bitmap, blurRadius));
                    }
                } catch (Throwable th) {
                    // Failures are only logged. ref stays empty and the waiter below is still
                    // released.
                    Logger.logException(th);
                }
                // The flag is cleared under the lock so the waiter cannot miss the notify between
                // its check and its wait.
                synchronized (lock) {
                    loading.set(false);
                    lock.notifyAll();
                }
            }

            @Override
            public void f(com.facebook.f.c_2<com.facebook.common.h.a_2<com.facebook.imagepipeline.k.b>> dataSource) {
                synchronized (lock) {
                    loading.set(false);
                    lock.notifyAll();
                }
            }
        }, com.facebook.common.b.a_2.a());
        // Skips locking when a callback has already run.
        if (loading.get()) {
            // An interrupt ends the wait early, and the method returns whatever ref holds at that
            // moment, possibly null.
            try {
                // Block until the subscriber reports a result or a failure
                synchronized (lock) {
                    // Re-checks in a loop because wait() can return without a notify.
                    while (loading.get()) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
        return ref.get();
    }

    public static void init(final Context context) {
        i.a_2 imagePipelineBuilder = i.a(context);
        imagePipelineBuilder.a(true);
        imagePipelineBuilder.a(
                new com.facebook.imagepipeline.b.a.a_2(HttpClientFactory.create()));
        // One decode thread and one background thread per available processor; see
        // ExecutorSupplier.
        int numberOfThreads = Runtime.getRuntime().availableProcessors();
        imagePipelineBuilder.a(new ExecutorSupplier(numberOfThreads));
        // A failure while sizing the caches is swallowed, so the pipeline is still initialized
        // with the other settings.
        try {
            configurePipeline(imagePipelineBuilder, context);
        } catch (Throwable ignored) {
        }

        com.facebook.h.a.a.c_2.a(context, imagePipelineBuilder.a());
    }

    private static void configurePipeline(i.a_2 imagePipelineBuilder, final Context context) {
        // 70% of the heap class in bytes. For example, a 256 MB class gives 268,435,456 bytes,
        // which becomes roughly 179 MiB.
        final int maxMemory = (int) (computeMemoryCacheSize(context) * 0.7f);
        // A single entry may fill the whole memory cache, and available space and entry count are
        // not capped.
        final int maxLargeItemSize = maxMemory;
        final int maxAvailable = Integer.MAX_VALUE;
        final int maxItems = Integer.MAX_VALUE;
        final q memoryCacheParams = new q(maxMemory, 60, maxLargeItemSize,
                maxAvailable, maxItems);
        // Two disk caches live in the app cache directory: fresco_cache capped at 100 MiB and
        // fresco_sticker_cache at 250 MiB.
        imagePipelineBuilder.a(new l() {
            public q getMemoryCacheParams() {
                return memoryCacheParams;
            }

            @Override
            public Object b() {
                return getMemoryCacheParams();
            }
        }).a(com.facebook.d.b.c_2.a(context)
                .a(context.getApplicationContext().getCacheDir())
                .a("fresco_cache")
                .a(100L * 1024 * 1024)
                .a()).b(com.facebook.d.b.c_2.a(context)
                .a(context.getApplicationContext().getCacheDir())
                .a("fresco_sticker_cache")
                .a(250L * 1024 * 1024)
                .a());
    }

    public static void prefetchUrl(String url) {
        // A null url is ignored. No target size is set.
        if (url != null) {
            com.facebook.imagepipeline.n.b request = com.facebook.imagepipeline.n.b.a(Uri.parse(url));
            com.facebook.h.a.a.c_2.c().c(request, null);
        }
    }

    public static void prefetchFile(File file) {
        if (file == null) {
            return;
        }
        com.facebook.imagepipeline.n.c_2 request = com.facebook.imagepipeline.n.c_2.a(Uri.fromFile(file));
        // File prefetches are sized to ImageSize.BIG on both sides.
        request.a(new com.facebook.imagepipeline.e.e(ImageSize.BIG.getSize(), ImageSize.BIG.getSize()));
        request.a(true);
        com.facebook.h.a.a.c_2.c().b(request.o(), null);
    }

    /**
     * Returns bytes. The large memory class is used only when the manifest requests a large heap.
     * For example, a class of 192 gives 201,326,592.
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
     * Case-sensitive prefix match against APP_URL_PREFIXES. Null gives false.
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
