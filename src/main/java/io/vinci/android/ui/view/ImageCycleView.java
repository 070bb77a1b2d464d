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

import com.facebook.h.e.q;
import com.facebook.h.i.e;

import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.postprocessor.WatermarkPostprocessor;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the frame images as a boomerang loop, forward then backward, showing one frame every 50
 * ms.
 */
public class ImageCycleView extends View {

    protected final e<com.facebook.h.f.a_2> holders = new e<>();
    /**
     * One controller per frame. initHolders adds holders in the same order, so index i in
     * controllers matches holder i.
     */
    protected final com.facebook.h.a.a.e[] controllers = new com.facebook.h.a.a.e[BoomerangProcessor.getFrameCount()];

    protected boolean needsBoundsUpdate;

    private int currentFrame;

    private boolean loaded;
    private boolean watermarkEnabled;

    /**
     * Each message carries the frame to show in what, and handling it queues the next one, keeping
     * a single chain going until it is cancelled.
     */
    private final Handler frameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            currentFrame = msg.what;

            invalidate();

            scheduleNextFrame();
        }
    };

    public ImageCycleView(Context context) {
        super(context);
        initHolders();
    }

    private void loadFrame(Uri url, int index, final LoadListener loadListener) {
        if (url != null) {
            final com.facebook.imagepipeline.n.c_2 request = com.facebook.imagepipeline.n.c_2.a(url);
            request.a(new com.facebook.imagepipeline.e.e(ImageSize.BIG.getSize(), ImageSize.BIG.getSize()));
            // watermarkEnabled is read only here, so setEnableWatermark must be called before
            // setImages to take effect.
            if (watermarkEnabled) {
                request.a(new WatermarkPostprocessor());
            }

            final com.facebook.h.a.a.e controller = controllers[index].c();
            controller.b(request.o());
            controller.b(holders.a(index).d());
            controller.a((Object) null);
            // Only the last frame gets the listener. Its load starts playback and marks the view
            // loaded, and a failed load clears loaded.
            if (loadListener != null) {
                controller.a(new com.facebook.h.c.c_2<com.facebook.imagepipeline.k.e>() {
                    @Override
                    public void a(String id, com.facebook.imagepipeline.k.e imageInfo, Animatable animatable) {
                        loadListener.onLoaded();

                        restart();
                        loaded = true;
                    }

                    @Override
                    public void a(String id, Throwable throwable) {
                        loadListener.onFailed();
                        loaded = false;
                    }
                });
            }
            holders.a(index).a(controller.j());
        } else {
            holders.a(index).a((com.facebook.h.h.a_2) null);
        }
    }

    // Negative frame indices play the sequence backwards
    private void scheduleNextFrame() {
        // Past the last index the sign flips to step back. Example with holders.c() of 5:
        // 0,1,2,3,4, then -3,-2,-1,0,1 and so on, drawn as 3,2,1,0,1, so the end frames are not
        // shown twice.
        int nextFrame = currentFrame + 1;
        if (nextFrame >= holders.c()) {
            nextFrame = -(holders.c() - 2);
        }

        // 50 ms per frame gives 20 frames per second.
        frameHandler.sendMessageDelayed(Message.obtain(frameHandler, nextFrame), 50);
    }

    private void cancelFrames() {
        frameHandler.removeCallbacksAndMessages(null);
    }

    private void initHolders() {
        for (int i = 0; i < BoomerangProcessor.getFrameCount(); i++) {
            controllers[i] = com.facebook.h.a.a.c_2.a();

            com.facebook.h.f.b builder = new com.facebook.h.f.b(getContext().getResources());
            builder.a(new ColorDrawable(Color.TRANSPARENT));
            builder.a(0);
            builder.e(q.b.c);
            com.facebook.h.i.b hierarchy = new com.facebook.h.i.b<>(builder.s());
            if (hierarchy.f() != null) {
                hierarchy.f().setCallback(this);
            }
            holders.a(hierarchy);
        }
    }

    public void stop() {
        cancelFrames();
    }

    /**
     * Frames beyond the list get a null url, and a null list does the same for every frame.
     */
    public void setImages(ArrayList<File> fileUrls, LoadListener loadListener) {
        stop();

        loaded = false;
        // Bounds are applied on the next draw, when the canvas size is known.
        needsBoundsUpdate = true;

        if (fileUrls == null) {
            for (int i = 0; i < holders.c(); i++) {
                loadFrame(null, i, null);
            }
            return;
        }

        for (int i = 0; i < holders.c(); i++) {
            if (i >= fileUrls.size()) {
                loadFrame(null, i, null);
            } else {
                loadFrame(Uri.fromFile(fileUrls.get(i)), i, i == holders.c() - 1 ? loadListener : null);
            }
        }
    }

    public void restart() {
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

        holders.a();

        // Playback resumes on reattach only after a successful load.
        if (loaded) {
            restart();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        holders.b();

        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsBoundsUpdate) {
            for (int i = 0; i < holders.c(); i++) {
                com.facebook.h.i.b<com.facebook.h.f.a_2> frameHolder = holders.a(i);
                if (frameHolder != null) {
                    if (frameHolder.f() != null) {
                        frameHolder.f().setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    }
                }
            }
            needsBoundsUpdate = false;
        }

        // Negative indices mark the backward pass, and their magnitude is the frame to draw.
        Drawable frameDrawable = holders.a(currentFrame < 0 ? -currentFrame : currentFrame).f();
        if (frameDrawable != null) {
            frameDrawable.draw(canvas);
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();

        holders.a();

        if (loaded) {
            restart();
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        holders.b();

        stop();
    }

    public void setEnableWatermark(boolean enabled) {
        watermarkEnabled = enabled;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding the view stops the frame chain. Showing it again does not restart the chain.
        if (visibility != View.VISIBLE) {
            cancelFrames();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return holders.a(who);
    }

    public interface LoadListener {

        void onLoaded();

        void onFailed();

    }

}
