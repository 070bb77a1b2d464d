/*
 * Plays a set of still frames as a looping back-and-forth animation inside one custom view.
 * setImages hands one file per frame to a Fresco drawee holder through loadFrame, and the last
 * requested frame's listener starts the cycle through restart once its image is set. A main-thread
 * Handler then carries the frame index in each message's what field; each message draws that frame
 * and posts the next one 50 ms later. Attach, detach, temporary detach, visibility changes and
 * stop all cancel or restart that same message chain, and the loaded flag decides whether
 * reattaching resumes playback.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.MultiDraweeHolder;

import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.postprocessor.WatermarkPostprocessor;

import java.io.File;
import java.util.ArrayList;

public class ImageCycleView extends View {

    /**
     * One holder per frame, all created in initHolders, so its size equals
     * BoomerangProcessor.getFrameCount() and a frame index addresses it directly.
     */
    protected final MultiDraweeHolder<GenericDraweeHierarchy> holders = new MultiDraweeHolder<>();
    /**
     * One builder per frame, reset and reused on each load instead of being created anew.
     */
    protected final PipelineDraweeControllerBuilder[] controllers = new PipelineDraweeControllerBuilder[BoomerangProcessor.getFrameCount()];

    /**
     * Set by setImages and cleared by the next onDraw once every frame drawable has been sized to
     * the canvas.
     */
    protected boolean needsBoundsUpdate;

    /**
     * Can be negative while the sequence plays backwards; onDraw uses its absolute value.
     */
    private int currentFrame;

    /**
     * True only after the tracked frame has loaded; the attach callbacks read it to decide whether
     * to resume the cycle.
     */
    private boolean loaded;
    private boolean watermarkEnabled;

    private final Handler frameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // what carries the frame index that scheduleNextFrame chose.
            currentFrame = msg.what;

            invalidate();

            scheduleNextFrame();
        }
    };

    public ImageCycleView(Context context) {
        super(context);
        initHolders();
    }

    /**
     * A null url clears the holder's controller, so the frame no longer shows an image from an
     * earlier set. Requests are resized to a BIG square and optionally watermarked;
     * watermarkEnabled is read here, so it must be set before setImages to take effect.
     */
    private void loadFrame(Uri url, int index, final LoadListener loadListener) {
        if (url != null) {
            final ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(url);
            request.setResizeOptions(new ResizeOptions(ImageSize.BIG.getSize(), ImageSize.BIG.getSize()));
            if (watermarkEnabled) {
                request.setPostprocessor(new WatermarkPostprocessor());
            }

            final PipelineDraweeControllerBuilder controller = controllers[index].reset();
            controller.setImageRequest(request.build());
            // Passing the current controller lets the builder reuse it instead of making a fresh
            // one.
            controller.setOldController(holders.get(index).getController());
            controller.setCallerContext(null);
            if (loadListener != null) {
                controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        loadListener.onLoaded();

                        // Playback starts only from this callback, so frames loaded without a
                        // listener never start it.
                        restart();
                        loaded = true;
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        loadListener.onFailed();
                        loaded = false;
                    }
                });
            }
            holders.get(index).setController(controller.build());
        } else {
            holders.get(index).setController(null);
        }
    }

    // Negative frame indices play the sequence backwards
    private void scheduleNextFrame() {
        // Past the last index the sign flips to step back. Example with holders.size() of 5:
        // 0,1,2,3,4, then -3,-2,-1,0,1 and so on, drawn as 3,2,1,0,1, so the end frames are not
        // shown twice.
        int nextFrame = currentFrame + 1;
        if (nextFrame >= holders.size()) {
            nextFrame = -(holders.size() - 2);
        }

        // At 50 ms a tick, a 5-frame sequence takes 8 ticks per round trip (0 through 4, then -3
        // through -1), which is 400 ms.
        frameHandler.sendMessageDelayed(Message.obtain(frameHandler, nextFrame), 50);
    }

    private void cancelFrames() {
        // A null token removes every pending frame message, which ends the chain.
        frameHandler.removeCallbacksAndMessages(null);
    }

    private void initHolders() {
        for (int i = 0; i < BoomerangProcessor.getFrameCount(); i++) {
            controllers[i] = Fresco.newDraweeControllerBuilder();

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getContext().getResources());
            // A transparent placeholder and zero fade mean a frame shows nothing while pending and
            // appears without a fade-in.
            builder.setPlaceholderImage(new ColorDrawable(Color.TRANSPARENT));
            builder.setFadeDuration(0);
            builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            DraweeHolder holder = new DraweeHolder<>(builder.build());
            if (holder.getTopLevelDrawable() != null) {
                // Routes this drawable's invalidations to invalidateDrawable, which redraws the
                // view; verifyDrawable below must accept the same drawables.
                holder.getTopLevelDrawable().setCallback(this);
            }
            holders.add(holder);
        }
    }

    public void stop() {
        cancelFrames();
    }

    public void setImages(ArrayList<File> fileUrls, LoadListener loadListener) {
        // Halts the current chain so old frames stop cycling while the new set loads.
        stop();

        loaded = false;
        needsBoundsUpdate = true;

        if (fileUrls == null) {
            for (int i = 0; i < holders.size(); i++) {
                loadFrame(null, i, null);
            }
            return;
        }

        for (int i = 0; i < holders.size(); i++) {
            if (i >= fileUrls.size()) {
                loadFrame(null, i, null);
            } else {
                // Only the last frame requested gets the listener; with 5 holders and 3 files it
                // goes to index 2, and indices 3 and 4 are cleared.
                loadFrame(Uri.fromFile(fileUrls.get(i)), i, i == Math.min(holders.size(), fileUrls.size()) - 1 ? loadListener : null);
            }
        }
    }

    public void restart() {
        // One frame chain at a time, whichever of the load and the attach starts it.
        cancelFrames();
        currentFrame = 0;

        invalidate();

        scheduleNextFrame();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Holders must be attached for their drawables to load and show; playback resumes only if
        // a set has already loaded.
        holders.onAttach();

        if (loaded) {
            restart();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        holders.onDetach();

        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsBoundsUpdate) {
            for (int i = 0; i < holders.size(); i++) {
                DraweeHolder<GenericDraweeHierarchy> frameHolder = holders.get(i);
                if (frameHolder != null) {
                    if (frameHolder.getTopLevelDrawable() != null) {
                        // Every frame gets the full canvas as bounds, and FIT_CENTER scales the
                        // image inside them.
                        frameHolder.getTopLevelDrawable().setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    }
                }
            }
            needsBoundsUpdate = false;
        }

        // A negative index reads the matching holder; a currentFrame of -3 draws holder 3.
        Drawable frameDrawable = holders.get(currentFrame < 0 ? -currentFrame : currentFrame).getTopLevelDrawable();
        if (frameDrawable != null) {
            frameDrawable.draw(canvas);
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();

        // Handled like a full reattach: holders attach again and a loaded set restarts from frame
        // 0.
        holders.onAttach();

        if (loaded) {
            restart();
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        holders.onDetach();

        stop();
    }

    public void setEnableWatermark(boolean enabled) {
        watermarkEnabled = enabled;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility != View.VISIBLE) {
            // Only stops the chain; becoming visible again does not resume it, so restart or a
            // reattach is needed.
            cancelFrames();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts the holders' drawables so their invalidations reach this view.
        return holders.verifyDrawable(who);
    }

    /**
     * Reports on the last requested frame only; onLoaded is called before playback starts.
     */
    public interface LoadListener {

        void onLoaded();

        void onFailed();

    }

}
