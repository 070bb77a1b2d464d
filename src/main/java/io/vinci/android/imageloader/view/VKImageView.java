/*
 * Drawee-based image view that loads URIs through Fresco, with an optional square resize and a
 * postprocessor applied to each load. Every load goes through loadImage, which resets the single
 * reused controller builder, replaces the old controller and installs a listener. That listener
 * records the final image size, swapping the sides for 90/270 rotations, and notifies the
 * registered size listeners. Size queries read those recorded values while a controller is set,
 * and otherwise fall back to the plain drawable's intrinsic size.
 */
package io.vinci.android.imageloader.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.ImageSizeListener;

import java.util.ArrayList;

public class VKImageView extends BaseImageView {
    /**
     * Stored already in displayed orientation; written only by the controller listener, and zero
     * after a failure.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Only affects loads started after it is set; the current image is not reprocessed.
     */
    private BasePostprocessor postprocessor;
    private PipelineDraweeControllerBuilder controllerBuilder;
    /**
     * Holds no duplicates; it is iterated by index when load callbacks arrive.
     */
    private final ArrayList<ImageSizeListener> sizeListeners = new ArrayList<>();

    public VKImageView(Context context) {
        this(context, null);
    }

    public VKImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VKImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initController();
    }

    /**
     * Builds a square bound; for example, size 512 caps the decode at 512x512.
     */
    private static void applyImageSize(ImageRequestBuilder request, ImageSize imageSize) {
        if (request != null && imageSize != null) {
            request.setResizeOptions(new ResizeOptions(imageSize.getSize(), imageSize.getSize()));
        }
    }

    private void initController() {
        controllerBuilder = Fresco.newDraweeControllerBuilder();
    }

    /**
     * Subclass hook applied just before the controller is built; by default it returns the builder
     * unchanged.
     */
    protected SimpleDraweeControllerBuilder transformRequest(SimpleDraweeControllerBuilder request) {
        return request;
    }

    public void setImageUri(Uri uri, ImageSize imageSize) {
        // A null uri leaves the current image in place.
        if (uri == null) { return; }
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri);
        applyImageSize(request, imageSize);
        loadImage(request, null);
    }

    @Override
    protected void configureHierarchy(GenericDraweeHierarchyBuilder build) {
        // do nothing
    }

    protected void loadImage(ImageRequestBuilder request, ImageRequestBuilder lowRequest) {
        // Progressive rendering is turned on for both the full and the low-res request.
        request.setProgressiveRenderingEnabled(true);
        if (lowRequest != null) {
            lowRequest.setProgressiveRenderingEnabled(true);
        }
        if (postprocessor != null) {
            request.setPostprocessor(postprocessor);
            if (lowRequest != null) {
                lowRequest.setPostprocessor(postprocessor);
            }
        }
        // The builder is shared across loads, so reset clears settings left over from the previous
        // request.
        PipelineDraweeControllerBuilder controllerBuilder = this.controllerBuilder.reset();
        controllerBuilder.setImageRequest(request.build());
        if (lowRequest != null) {
            controllerBuilder.setLowResImageRequest(lowRequest.build());
            // Keeps the low-res image on screen if the full request fails.
            controllerBuilder.setRetainImageOnFailure(true);
        }
        // Passing the current controller lets Fresco reuse it instead of building a new one.
        controllerBuilder.setOldController(getController());
        controllerBuilder.setCallerContext(null);
        controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                // For example, a 400x300 image rotated 90 degrees is recorded as 300 wide and 400
                // high.
                if (getImageRotation() % 180 == 0) {
                    imageWidth = imageInfo.getWidth();
                    imageHeight = imageInfo.getHeight();
                } else {
                    imageWidth = imageInfo.getHeight();
                    imageHeight = imageInfo.getWidth();
                }
                for (int i = 0; i < sizeListeners.size(); i++) {
                    sizeListeners.get(i).onSizeReady(imageWidth, imageHeight);
                }
            }

            @Override
            public void onFailure(String id, Throwable e) {
                // Zeroing makes hasImageSize report false after a failed load.
                imageWidth = 0;
                imageHeight = 0;
                for (int i = 0; i < sizeListeners.size(); i++) {
                    sizeListeners.get(i).onFailure();
                }
            }
        });
        setController(transformRequest(controllerBuilder).build());
    }

    public void addSizeListener(ImageSizeListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice keeps a single
        // entry.
        if (sizeListeners.indexOf(listener) == -1) {
            sizeListeners.add(listener);
        }
    }

    public void setImageUri(String uri) {
        setImageUri(uri, null);
    }

    public void setImageUri(String uri, ImageSize imageSize) {
        // A null or empty string is ignored, leaving the current image in place.
        if (TextUtils.isEmpty(uri)) { return; }
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        // App host URLs use the small-image disk cache that ImageLoader configures separately.
        if (ImageLoader.isAppHostUrl(uri)) {
            request.setCacheChoice(ImageRequest.CacheChoice.SMALL);
        }
        applyImageSize(request, imageSize);
        loadImage(request, null);
    }

    public void removeSizeListener(ImageSizeListener listener) {
        sizeListeners.remove(listener);
    }

    public boolean hasImageSize() {
        return getImageWidth() > 0 && getImageHeight() > 0;
    }

    public void clearImage() {
        // With no controller, size queries fall back to the drawable's intrinsic size.
        setController(null);
    }

    public float getImageAspectRatio() {
        // For example, 300x400 gives 0.75; with no known size it returns 0 rather than dividing by
        // zero.
        return hasImageSize() ? getImageWidth() / (float) getImageHeight() : 0;
    }

    /**
     * While a controller is set, this returns the recorded value, which is 0 until a load
     * finishes; an intrinsic height of -1 also makes hasImageSize false.
     */
    public int getImageHeight() {
        if (getController() != null) {
            return imageHeight;
        }
        if (getDrawable() != null) {
            return getDrawable().getIntrinsicHeight();
        }
        return 0;
    }

    public int getImageWidth() {
        if (getController() != null) {
            return imageWidth;
        }
        if (getDrawable() != null) {
            return getDrawable().getIntrinsicWidth();
        }
        return 0;
    }

    /**
     * Takes effect only on the next setImageUri or loadImage call.
     */
    public void setPostprocessor(BasePostprocessor postprocessor) {
        this.postprocessor = postprocessor;
    }
}
