/*
 * Draws two of up to twelve frame images, loaded through Fresco, cross-faded and shifted sideways,
 * then cut to the shape of a mask bitmap. init decodes the mask, builds one drawee holder and one
 * controller builder per frame, and loads the default resources through setFrameResIds. Only the
 * last frame's load listener records the frame size and sets maskReady, and nothing is drawn until
 * it has. Callers drive the picture through the frame index, transition and translation setters,
 * each of which invalidates. onDraw composes both frames into an offscreen bitmap created in
 * onSizeChanged, masks it with DST_IN and copies it to the screen.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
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

import io.vinci.android.R;
import io.vinci.android.util.DisplayUtils;

public class FrescoMaskImageView extends View
{
	/**
	 * Only the last frame's load reports through this callback, because setFrameResIds passes it
	 * to the final index alone.
	 */
	public interface FrameCallback
	{
		public void onFrameLoaded();

		public void onFrameFailed();
	}

	/**
	 * frames and frameControllers are indexed in parallel; init makes one holder for each of the
	 * 12 builders.
	 */
	protected final MultiDraweeHolder<GenericDraweeHierarchy> frames = new MultiDraweeHolder<GenericDraweeHierarchy>();
	protected final PipelineDraweeControllerBuilder[] frameControllers = new PipelineDraweeControllerBuilder[12];

    /**
     * Indices into frames for the image that fades out and the image that fades in.
     */
    private int frame0, frame1;
    private float frameWidth, frameHeight;
	/**
	 * frameTransition is the blend weight, with frame0 alpha (1 - t) * 255 and frame1 alpha t *
	 * 255; frameTranslation sets the horizontal shift of both frames.
	 */
	private float frameTransition, frameTranslation;
	private final Paint maskPaint = new Paint();
	private final Rect maskSrcRect = new Rect(), maskDstRect = new Rect();
	/**
	 * Becomes true only when the last frame's final image is set, and is cleared on failure and by
	 * every setFrameResIds call.
	 */
	private boolean maskReady;

    /**
     * An offscreen bitmap the same size as the view, so the mask can be applied to the frames
     * alone before anything reaches the screen.
     */
    private Bitmap frameBitmap;
	private Canvas frameCanvas;

	private Bitmap maskBitmap;

	public FrescoMaskImageView(Context context)
	{
		super(context);

        init();
	}

	public FrescoMaskImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        init();
	}

	public FrescoMaskImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

        init();
	}

	public FrescoMaskImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

        init();
	}

    private void init()
    {
        // DST_IN keeps the frame pixels only where the mask is opaque, scaled by the mask's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The mask is decoded before the first measure, so onMeasure can size the view to it.
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loader_mask);

        for (int i = 0; i < frameControllers.length; i++)
        {
            frameControllers[i] = Fresco.newDraweeControllerBuilder();

            GenericDraweeHierarchyBuilder hier = new GenericDraweeHierarchyBuilder(getContext().getResources());
            hier.setPlaceholderImage(new ColorDrawable(Color.TRANSPARENT));
            hier.setFadeDuration(0);
            hier.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            DraweeHolder<GenericDraweeHierarchy> frame = new DraweeHolder<GenericDraweeHierarchy>(hier.build());
            if (frame.getTopLevelDrawable() != null)
            {
                // With this view as callback, drawable invalidations reach invalidateDrawable and
                // trigger a redraw.
                frame.getTopLevelDrawable().setCallback(this);
            }
            frames.add(frame);
        }
        // The callback passed here is empty, but it must be non-null: without it loadFrame
        // installs no listener, so the frame size and maskReady would never be set and onDraw
        // would draw nothing.
        setFrameResIds(new int[]{
                R.drawable.vinci_animation_1,
                R.drawable.vinci_animation_2,
                R.drawable.vinci_animation_3,
                R.drawable.vinci_animation_4,
                R.drawable.vinci_animation_5,
                R.drawable.vinci_animation_6,
                R.drawable.vinci_animation_7,
                R.drawable.vinci_animation_8,
                R.drawable.vinci_animation_9,
                R.drawable.vinci_animation_10,
                R.drawable.vinci_animation_11,
                R.drawable.vinci_animation_12
        }, new FrescoMaskImageView.FrameCallback()
        {
            @Override
            public void onFrameLoaded()
            {
            }

            @Override
            public void onFrameFailed()
            {
            }
        });
    }

    /**
     * A resource id of 0 detaches the holder's controller; otherwise the image is decoded at no
     * more than 200 dp square.
     */
    private void loadFrame(final int res, int index, final FrameCallback callback)
	{
        if(res != 0) {
            ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithResourceId(res);
            request.setResizeOptions(new ResizeOptions(DisplayUtils.dpToPx(200), DisplayUtils.dpToPx(200)));
            // reset clears whatever the builder held from an earlier load, including any old
            // listener, before it is set up again.
            PipelineDraweeControllerBuilder temp = frameControllers[index].reset();
            temp.setImageRequest(request.build());
            temp.setOldController(this.frames.get(index).getController());
            temp.setCallerContext(null);
            if (callback != null)
            {
                temp.setControllerListener(new BaseControllerListener<ImageInfo>()
                {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo info, Animatable animatable)
                    {
                        // The frame size comes from the last frame's decoded image and is used for
                        // every frame when onDraw scales them.
                        frameWidth = info.getWidth();
                        frameHeight = info.getHeight();
                        callback.onFrameLoaded();
                        maskReady = true;
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable)
                    {
                        callback.onFrameFailed();
                        maskReady = false;
                    }
                });
            }
            this.frames.get(index).setController(temp.build());
        }else{
            this.frames.get(index).setController(null);
        }
	}

	private void updateRects()
	{
        if (maskBitmap == null || frameBitmap == null)
        {
            return;
        }

        // The whole mask is stretched over the whole offscreen bitmap, whatever their sizes.
        maskSrcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        maskDstRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
    }

	public void setFrameResIds(int[] frameResIds, FrameCallback callback)
	{
        // Clearing this first keeps onDraw blank until the new last frame reports success.
        maskReady = false;
		if (frameResIds == null)
        {
            for (int i = 0; i < frames.size(); i++)
            {
                loadFrame(0, i, null);
            }
            return;
        }
        for (int i = 0; i < frames.size(); i++)
        {
            // With fewer than 12 ids the remaining holders are cleared, and the final index gets
            // no callback. Example: five ids load indices 0 to 4 and clear 5 to 11, so maskReady
            // stays false and nothing is drawn.
            if(i < frameResIds.length){
                loadFrame(frameResIds[i], i, i == (frames.size() - 1) ? callback : null);
            }else{
                loadFrame(0, i, null);
            }
        }
	}

    public int getFrame0()
    {
        return frame0;
    }

    public int getFrame1()
    {
        return frame1;
    }

	public float getFrameTransition()
	{
		return frameTransition;
	}

	public float getFrameTranslation()
	{
		return frameTranslation;
	}

	@Override
    public void invalidateDrawable(Drawable drawable)
    {
        // Any drawable invalidation redraws the whole view.
        invalidate();
	}

	@Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
		frames.onAttach();
	}

	@Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
		frames.onDetach();
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		// Drawing needs the offscreen bitmap, a successful last-frame load and a known frame size;
		// the size check also avoids dividing by zero below.
		if (frameBitmap == null || !maskReady || frameWidth == 0 || frameHeight == 0)
		{
			return;
		}
        try
    	{
    		Drawable f0 = frames.get(frame0).getTopLevelDrawable(), f1 = frames.get(frame1).getTopLevelDrawable();
    		if (f0 == null || f1 == null || maskBitmap == null)
    		{
    			return;
    		}

	        // Scales each frame so its height fills the bitmap and its width keeps the aspect
	        // ratio. Example: a bitmap 400 high and a frame of 150 x 200 give k = 2 and w = 300.
	        float k = frameBitmap.getHeight() / this.frameHeight;
	        int w = (int) (this.frameWidth * k);
	        int h = frameBitmap.getHeight();

	        // This left offset lines the frame's right edge up with the canvas's right edge.
	        int left = frameCanvas.getWidth() - w;

	        // Example: on a 500 px canvas with 12 frames, x = (int)(500 * 0.083333336 / 13) = 3.
	        // With frame0 = 2, frame1 = 3 and translation 0.5, l0 = 9 + 1 = 10 and l1 = 12 - 1 =
	        // 11.
	        int x = (int) (frameCanvas.getWidth() * 0.083333336f / (frames.size() + 1));
	        int l0 = (frame0 + 1) * x + (int) (x * this.frameTranslation);
	        int l1 = (frame1 + 1) * x - (int) (x * (1f - this.frameTranslation));

            // w becomes the right edge, which equals the canvas width, so both frames span from
            // left to the right edge before their own shifts are added.
            w = w + left;
            f0.setBounds(left + l0, 0, w + l0, h);
            f1.setBounds(left + l1, 0, w + l1, h);

            f0.setAlpha((int) ((1f - this.frameTransition) * 255f));
            f1.setAlpha((int) (this.frameTransition * 255f));
            // Each draw starts from a clear bitmap, so earlier frame positions and masks leave
            // nothing behind.
            frameBitmap.eraseColor(Color.TRANSPARENT);
            f0.draw(frameCanvas);
            f1.draw(frameCanvas);
        }catch (Exception ignored){
    		
    	}
        // The mask is applied after both frames are drawn, so DST_IN clips their combined image;
        // this step runs even if the block above threw.
        frameCanvas.drawBitmap(maskBitmap, maskSrcRect, maskDstRect, maskPaint);

        // The offscreen result is copied at the view origin with no paint, so it is neither scaled
        // nor filtered.
        canvas.drawBitmap(frameBitmap, 0, 0, null);
	}

	@Override
    public void onFinishTemporaryDetach()
    {
        super.onFinishTemporaryDetach();
		// Temporary detach and reattach are forwarded to the holders in the same way as a full
		// detach and attach.
		frames.onAttach();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        // While a mask is loaded, its pixel size overrides the parent's constraints in both
        // dimensions.
        if (maskBitmap != null)
        {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maskBitmap.getWidth(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maskBitmap.getHeight(), MeasureSpec.EXACTLY);
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0)
		{
			// Each size change allocates a fresh bitmap and canvas, and updateRects then fits the
			// mask to the new size.
			frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frameBitmap);
            updateRects();
		}
	}

	@Override
    public void onStartTemporaryDetach()
    {
        super.onStartTemporaryDetach();
		frames.onDetach();
	}

    public void setFrame0(int frame0)
    {
        this.frame0 = frame0;
        invalidate();
    }

    public void setFrame1(int frame1)
    {
        this.frame1 = frame1;
        invalidate();
    }

	public void setFrameTransition(float frameTransition)
	{
		this.frameTransition = frameTransition;
		invalidate();
	}

	public void setFrameTranslation(float frameTranslation)
	{
		this.frameTranslation = frameTranslation;
		invalidate();
	}

	public void setMaskResId(int maskResId)
	{
		// requestLayout lets onMeasure resize the view to the new mask; the mask rectangles are
		// recomputed only when updateRects runs from onSizeChanged.
		this.maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
		requestLayout();
	}

	@Override
    protected boolean verifyDrawable(Drawable who)
    {
		// Only drawables owned by the holders count as this view's, which is what lets their
		// invalidations redraw it.
		return frames.verifyDrawable(who);
	}
}
