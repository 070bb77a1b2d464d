package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.h.a.a.c_2;
import com.facebook.h.e.q;
import com.facebook.h.i.e;

import io.vinci.android.R;
import io.vinci.android.util.DisplayUtils;

/**
 * Draws two of the frames, cross-faded and shifted, into an offscreen bitmap. It then cuts the
 * result with the mask bitmap.
 */
public class FrescoMaskImageView extends View
{
	public interface FrameCallback
	{
		public void onFrameLoaded();

		public void onFrameFailed();
	}

	protected final e<com.facebook.h.f.a_2> frames = new e<com.facebook.h.f.a_2>();
	/**
	 * One controller per frame slot; init loads twelve resource ids, one per slot.
	 */
	protected final com.facebook.h.a.a.e[] frameControllers = new com.facebook.h.a.a.e[12];

    private int frame0, frame1;
    private float frameWidth, frameHeight;
	private float frameTransition, frameTranslation;
	private final Paint maskPaint = new Paint();
	private final Rect maskSrcRect = new Rect(), maskDstRect = new Rect();
	private boolean maskReady;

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
        // DST_IN keeps the frame pixels only where the mask has alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loader_mask);

        for (int i = 0; i < frameControllers.length; i++)
        {
            frameControllers[i] = c_2.a();

            com.facebook.h.f.b hier = new com.facebook.h.f.b(getContext().getResources());
            hier.a(new ColorDrawable(0));
            hier.a(0);
            hier.e(q.b.a);
            com.facebook.h.i.b<com.facebook.h.f.a_2> frame = new com.facebook.h.i.b<com.facebook.h.f.a_2>(hier.s());
            if (frame.f() != null)
            {
                // The drawable calls back into this view, so verifyDrawable and invalidateDrawable
                // must accept it.
                frame.f().setCallback(this);
            }
            frames.a(frame);
        }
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

    private void loadFrame(final int res, int index, final FrameCallback callback)
	{
        // A resource id of 0 clears the slot.
        if(res != 0) {
            com.facebook.imagepipeline.n.c_2 request = com.facebook.imagepipeline.n.c_2.a(res);
            // Each frame is requested at 200 dp by 200 dp.
            request.a(new com.facebook.imagepipeline.e.e(DisplayUtils.dpToPx(200), DisplayUtils.dpToPx(200)));
            com.facebook.h.a.a.e temp = frameControllers[index].c();
            temp.b(request.o());
            temp.b(this.frames.a(index).d());
            temp.a((Object) null);
            if (callback != null)
            {
                temp.a(new com.facebook.h.c.c_2<com.facebook.imagepipeline.k.e>()
                {
                    @Override
                    public void a(String id, com.facebook.imagepipeline.k.e info, Animatable animatable)
                    {
                        // The frame size comes from the loaded image; onDraw draws nothing while
                        // either size is 0.
                        frameWidth = info.f();
                        frameHeight = info.g();
                        callback.onFrameLoaded();
                        maskReady = true;
                    }

                    @Override
                    public void a(String id, Throwable throwable)
                    {
                        callback.onFrameFailed();
                        maskReady = false;
                    }
                });
            }
            this.frames.a(index).a(temp.j());
        }else{
            this.frames.a(index).a((com.facebook.h.h.a_2) null);
        }
	}

	private void updateRects()
	{
        if (maskBitmap == null || frameBitmap == null)
        {
            return;
        }

        float r = Math.min((float) frameBitmap.getWidth() / (float) maskBitmap.getWidth(), (float) frameBitmap.getHeight() / (float) maskBitmap.getHeight());
        maskSrcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        maskDstRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
    }

	public void setFrameResIds(int[] frameResIds, FrameCallback callback)
	{
        maskReady = false;
		if (frameResIds == null)
        {
            for (int i = 0; i < frames.c(); i++)
            {
                loadFrame(0, i, null);
            }
            return;
        }
        for (int i = 0; i < frames.c(); i++)
        {
            if(i < frameResIds.length){
                // Only the last slot gets the callback, so maskReady follows the last frame alone.
                // With fewer ids than slots, the last slot is cleared and nothing is drawn.
                loadFrame(frameResIds[i], i, i == (frames.c() - 1) ? callback : null);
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
        // Any drawable change redraws the whole view.
        invalidate();
	}

	@Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
		frames.a();
	}

	@Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
		frames.b();
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn until the view has a size and the last frame has loaded.
		if (frameBitmap == null || !maskReady || frameWidth == 0 || frameHeight == 0)
		{
			return;
		}
        try
    	{
    		Drawable f0 = frames.a(frame0).f(), f1 = frames.a(frame1).f();
    		if (f0 == null || f1 == null || maskBitmap == null)
    		{
    			return;
    		}

	        // Scales the frame to the bitmap height, keeping its aspect. A 200x100 frame on a 300
	        // px tall bitmap becomes 600 px wide.
	        float k = (float) frameBitmap.getHeight() / this.frameHeight;
	        int w = (int) (this.frameWidth * k);
	        int h = frameBitmap.getHeight();

	        // Despite the name, this left offset lines the frame's right edge up with the canvas's
	        // right edge.
	        int screenCenter = frameCanvas.getWidth() - w;

	        // The step divides by the slot count plus one, which is 13 here.
	        int x = (int) (frameCanvas.getWidth() * 0.083333336f / (float) (frames.c() + 1));
	        // When frame1 is frame0 + 1, l0 equals l1, so both frames slide together as
	        // frameTranslation goes from 0 to 1.
	        int l0 = (frame0 + 1) * x + (int) ((float) x * this.frameTranslation);
	        int l1 = (frame1 + 1) * x - (int) ((float) x * (1f - this.frameTranslation));

            w = w + screenCenter;
            f0.setBounds(screenCenter + l0, 0, w + l0, h);
            f1.setBounds(screenCenter + l1, 0, w + l1, h);

            // A transition of 0 shows only frame0; 1 shows only frame1.
            f0.setAlpha((int) ((1f - this.frameTransition) * 255f));
            f1.setAlpha((int) (this.frameTransition * 255f));
            f0.draw(frameCanvas);
            f1.draw(frameCanvas);
        }catch (Exception ignored){
    		
    	}
        // The mask goes on after both frames, so it trims everything drawn into the offscreen
        // bitmap.
        frameCanvas.drawBitmap(maskBitmap, maskSrcRect, maskDstRect, maskPaint);

        canvas.drawBitmap(frameBitmap, 0, 0, null);
	}

	@Override
    public void onFinishTemporaryDetach()
    {
        super.onFinishTemporaryDetach();
		frames.a();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        if (maskBitmap != null)
        {
            // The view always takes the mask bitmap's size, whatever the parent offers.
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
			// A new offscreen bitmap is made on every size change, and updateRects then maps the
			// whole mask onto it.
			frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frameBitmap);
            updateRects();
		}
	}

	@Override
    public void onStartTemporaryDetach()
    {
        super.onStartTemporaryDetach();
		frames.b();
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
		this.maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
		// The view size follows the mask, so a new mask needs a new layout pass.
		requestLayout();
	}

	@Override
    protected boolean verifyDrawable(Drawable who)
    {
		return frames.a(who);
	}
}
