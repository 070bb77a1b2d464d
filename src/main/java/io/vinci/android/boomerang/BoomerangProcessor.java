/*
 * Turns camera preview frames into a boomerang clip in two stages. processAsync thins the captured
 * frames to the configured count and draws each one through drawFrame into a bitmap sized by
 * fitSize. It writes the resulting JPEGs both to separate preview files and to one container via
 * BoomerangFile.BoomerangWriter. renderAsync later gets that container's frames through FileCache,
 * decodes each with Fresco, and feeds them forward then backward into a VideoEncoder several
 * times. The static maxSize and frameCount settings are shared by both stages and by
 * PreviewRecorder.
 */
package io.vinci.android.boomerang;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imageutils.BitmapUtil;
import com.vk.jni.Native;

import io.vinci.android.common.BackgroundTask;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.imageloader.postprocessor.WatermarkPostprocessor;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.Logger;
import io.vinci.android.util.TaskTimer;
import io.vinci.android.util.WatermarkSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoomerangProcessor {

    /**
     * Set through setEnabled, where any nonzero int means true; isEnabled also applies a platform
     * version check.
     */
    private static boolean enabled = true;

    /**
     * Bitmap filtering smooths the scaled and rotated draws in drawFrame and the plain copies in
     * decodeFrame; one Paint is shared by every draw in this class.
     */
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Scales the longer side to maxSize, then trims whichever side overshoots targetAspect. With
     * maxSize 720, a 640x480 frame and aspect 0.75, the scale is 1.125, giving 720x540; 720/540 is
     * wider than 0.75, so the width becomes (int)(540 * 0.75) = 405, for 405x540. Equal aspects
     * keep both sizes.
     */
    public static Pair<Integer, Integer> fitSize(int rotatedWidth, int rotatedHeight, float targetAspect) {
        int maxSize = getMaxSize();
        float scale = maxSize / (float) Math.max(rotatedWidth, rotatedHeight);
        int scaleWidth = (int) (rotatedWidth * scale);
        int scaleHeight = (int) (rotatedHeight * scale);

        float scaleAspect = scaleWidth / (float) scaleHeight;
        if (scaleAspect > targetAspect) {
            scaleWidth = (int) (scaleHeight * targetAspect);
        } else if (scaleAspect < targetAspect) {
            scaleHeight = (int) (scaleWidth / targetAspect);
        }
        return new Pair<>(scaleWidth, scaleHeight);
    }

    public static void setEnabled(int enabled) {
        BoomerangProcessor.enabled = enabled != 0;
    }

    public interface ProcessListener {
        void onProcessed(Pair<File, ArrayList<File>> result);

        void onFailed();
    }

    /**
     * Returns the task unstarted, so the caller must execute it; renderAsync, by contrast, starts
     * its own task. The listener receives the container file and the per-frame preview files, or
     * onFailed when doInBackground caught an error.
     */
    public static BackgroundTask<Void, Void, Pair<File, ArrayList<File>>> processAsync(final ArrayList<byte[]> frames, final int previewWidth, final int previewHeight, final int cropRotation, final ProcessListener listener) {
        return new BackgroundTask<Void, Void, Pair<File, ArrayList<File>>>() {
            @Override
            protected Pair<File, ArrayList<File>> doInBackground(Void... params) throws Throwable {
                try {
                    int frameCount = getFrameCount();
                    ArrayList<byte[]> selectedFrames;
                    if (frames.size() <= frameCount) {
                        selectedFrames = frames;
                    } else {
                        // Pick evenly spaced frames up to the configured count
                        selectedFrames = new ArrayList<>(frameCount);
                        // Float stepping spreads the picks across the whole capture. For 25 frames
                        // and a count of 10, the step is 2.5, so indices 0, 2, 5, 7, 10, 12, 15,
                        // 17, 20 and 22 are taken. The size check stops accumulated float error
                        // from adding an eleventh frame.
                        float step = frames.size() / (float) frameCount;
                        for (float i = 0; i < frames.size(); i += step) {
                            if (selectedFrames.size() >= frameCount) {
                                break;
                            }
                            selectedFrames.add(frames.get((int) i));
                        }
                    }
                    ArrayList<File> previews = new ArrayList<>();

                    File file = FileStorage.createBoomerangFile();

                    BoomerangFile.BoomerangWriter writer = new BoomerangFile.BoomerangWriter(file);
                    writer.open();

                    float aspect;
                    int w, h;
                    // For 90 and 270 degree crops the preview's width and height are swapped, so
                    // fitSize sizes the rotated frame. Both branches ask DisplayUtils for the
                    // aspect with the same rotation.
                    if (cropRotation % 180 == 0) {
                        w = previewWidth;
                        h = previewHeight;
                        aspect = DisplayUtils.getAvailableAspect(cropRotation);
                    } else {
                        w = previewHeight;
                        h = previewWidth;
                        aspect = DisplayUtils.getAvailableAspect(cropRotation);
                    }

                    Pair<Integer, Integer> fitSize = fitSize(w, h, aspect);

                    // Both bitmaps are allocated once, reused for every frame and recycled after
                    // the loop: image has the preview size and target has the fitted output size.
                    Bitmap image = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                    Bitmap target = Bitmap.createBitmap(fitSize.first, fitSize.second, Bitmap.Config.ARGB_8888);

                    for (byte[] frame : selectedFrames) {
                        drawFrame(frame, previewWidth, previewHeight, cropRotation, image, target);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Each frame is compressed once as JPEG at quality 65, and the same bytes
                        // go to a standalone preview file and into the container, so the two stay
                        // identical.
                        target.compress(Bitmap.CompressFormat.JPEG, 65, stream);
                        byte[] array = stream.toByteArray();
                        File preview = FileStorage.createFrameFile();
                        previews.add(preview);
                        FileOutputStream out = new FileOutputStream(preview);
                        out.write(array);
                        out.close();
                        writer.writeFrame(array);
                        stream.close();
                    }
                    target.recycle();
                    image.recycle();

                    writer.close();

                    return new Pair<>(file, previews);
                } catch (Throwable t) {
                    // Any failure, including one from the writer, is logged and turned into a null
                    // result, which onPostExecute reports as onFailed.
                    Log.e("BoomerangProcessor", "", t);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Pair<File, ArrayList<File>> result) {
                if (listener != null) {
                    if (result != null) {
                        listener.onProcessed(result);
                    } else {
                        listener.onFailed();
                    }
                }
            }
        };
    }

    /**
     * Renders four loops from frames supplied by FileCache, so a container is unpacked only once
     * per path. A null from renderBoomerang, as for an empty container, or any caught error leads
     * to callback.onFailed; both branches call callback, so it must not be null.
     */
    public static void renderAsync(final File file, final boolean needWatermark, final RenderCallback callback) {
        new BackgroundTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) throws Throwable {
                try {
                    return renderBoomerang(FileCache.getFrames(file), needWatermark, 4);
                } catch (Throwable t) {
                    Logger.logException("tmp", t);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File output) {
                if (output != null) {
                    callback.onRendered(output);
                } else {
                    callback.onFailed();
                }
            }
        }.execute();
    }

    /**
     * Convenience overload that allocates a preview-sized scratch bitmap for a single call and
     * recycles it afterwards.
     */
    public static void drawFrame(byte[] data, int previewWidth, int previewHeight, int rotation, Bitmap dst) {
        Bitmap src = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        drawFrame(data, previewWidth, previewHeight, rotation, src, dst);
        src.recycle();
    }

    /**
     * Passes the raw data and image to Native.a, then draws image onto target with rotation
     * applied. Example: a 640x480 preview at 90 degrees into a 405x540 target gives w=480 and
     * h=640, and the scale is max(405/480, 540/640) = 0.84375. Taking the larger ratio makes the
     * image cover the whole target, and any overflow is cropped.
     */
    public static void drawFrame(byte[] data, int previewWidth, int previewHeight, int rotation, Bitmap image, Bitmap target) {
        Native.a(data, previewWidth, previewHeight, image);
        int w = rotation % 180 == 0 ? image.getWidth() : image.getHeight();
        int h = rotation % 180 == 0 ? image.getHeight() : image.getWidth();

        int dstW = target.getWidth();
        int dstH = target.getHeight();

        Canvas canvas = new Canvas(target);

        Matrix matrix = new Matrix();
        // Order matters: translate first so the preview sits centred on the target, then scale and
        // rotate about the target's centre so the image stays centred. Integer division makes the
        // offset for 405 - 640 equal -117.
        matrix.postTranslate((dstW - previewWidth) / 2, (dstH - previewHeight) / 2);
        float scale = Math.max(dstW / (float) w, dstH / (float) h);
        matrix.postScale(scale, scale, dstW / 2, dstH / 2);
        matrix.postRotate(rotation, dstW / 2, dstH / 2);

        canvas.drawBitmap(image, matrix, paint);
    }

    /**
     * Requires both API level 18 (Jelly Bean MR2) or later and the enabled flag.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && enabled;
    }

    /**
     * Synchronous wrapper around Fresco's asynchronous pipeline. It draws the decoded, optionally
     * watermarked bitmap at 0,0 into frame. The watermark is added only when the caller asks for
     * it and WatermarkSettings has it enabled. On a decode failure frame keeps its previous
     * pixels.
     */
    private static void decodeFrame(File file, final Bitmap frame, boolean needWatermark) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file));
        if (needWatermark && WatermarkSettings.isWatermarkEnabled()) {
            builder.setPostprocessor(new WatermarkPostprocessor());
        }
        DataSource<CloseableReference<CloseableImage>> data = Fresco.getImagePipeline()
                .fetchDecodedImage(builder.build(), null);

        // Block the calling thread until the bitmap arrives or decoding fails
        final Object lock = new Object();
        final AtomicBoolean cont = new AtomicBoolean(true);
        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result, so
        // they signal the waiting thread directly.
        data.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap result) {
                new Canvas(frame).drawBitmap(result, 0, 0, paint);
                synchronized (lock) {
                    cont.set(false);
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                synchronized (lock) {
                    cont.set(false);
                    lock.notifyAll();
                }
            }
        }, CallerThreadExecutor.getInstance());
        // The flag is checked inside the loop, so a result that arrived before this point skips
        // the wait, and a wakeup that comes while the flag is still set goes back to waiting.
        try {
            synchronized (lock) {
                while (cont.get()) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Video dimensions come from the first frame only. For example, a 405x540 first frame produces
     * a 400x528 video after rounding down to multiples of 16.
     */
    private static File renderBoomerang(ArrayList<File> frames, boolean needWatermark, int loops) throws IOException {
        if (frames == null || frames.size() == 0) return null;

        TaskTimer timer = new TaskTimer();
        timer.start();
        File out = FileStorage.createOutputFile();
        Pair<Integer, Integer> size;
        try (FileInputStream first = new FileInputStream(frames.get(0))) {
            size = BitmapUtil.decodeDimensions(first);
        }
        int width = size.first;
        int height = size.second;
        // Round both dimensions down to a multiple of 16
        while (width % 16 != 0) {
            width--;
        }
        while (height % 16 != 0) {
            height--;
        }
        // Every frame is decoded into this one bitmap, so pixels beyond the rounded size are
        // cropped. A frame that fails to decode is encoded again with the previous frame's pixels.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        VideoEncoder encoder = new VideoEncoder(out, width, height);
        encoder.start();
        // Each loop yields n + (n - 2) frames: 10 frames and 4 loops give 72 encoded frames. The
        // next loop restarts at index 0, so the seams never show a frame twice. With one or two
        // frames the backward pass is empty.
        for (int j = 0; j < loops; j++) {
            // Forward pass, then backward without repeating the first and last frames
            for (int i = 0; i < frames.size(); i++) {
                decodeFrame(frames.get(i), frame, needWatermark);
                encoder.addFrame(frame);
            }
            for (int i = frames.size() - 2; i >= 1; i--) {
                decodeFrame(frames.get(i), frame, needWatermark);
                encoder.addFrame(frame);
            }
        }
        // finish must follow the last addFrame, since start, addFrame and finish are called on the
        // encoder in that order.
        encoder.finish();
        frame.recycle();
        timer.logElapsed("Render boomerang with " + loops + " loops");
        return out;
    }

    public static int getMaxSize() {
        return maxSize;
    }

    public static void setMaxSize(int maxSize) {
        // Values outside 360 to 1080 fall back to 720 rather than to the nearest bound, so 2000
        // becomes 720.
        BoomerangProcessor.maxSize = maxSize >= 360 && maxSize <= 1080 ? maxSize : 720;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static void setFrameCount(int frameCount) {
        // Values outside 5 to 30 fall back to 10, so 3 becomes 10.
        BoomerangProcessor.frameCount = frameCount >= 5 && frameCount <= 30 ? frameCount : 10;
    }

    public static long getDurationMs() {
        // Allows 80 ms per frame, so the default of 10 frames gives 800 ms; PreviewRecorder uses
        // this as its minimum recording time.
        return frameCount * 80;
    }

    public interface RenderCallback {
        void onRendered(File file);
        void onFailed();
    }

    /**
     * These defaults hold until the setters run, and the setters fall back to these same values
     * for out-of-range input.
     */
    private static int maxSize = 720;
    private static int frameCount = 10;
}
