/*
 * Builds its Fresco hierarchy from XML attributes and lets subclasses change the builder through
 * configureHierarchy before it is built. It draws the image turned about the view's centre by a
 * settable rotation in degrees. Setting the rotation invalidates the view, so onDraw applies it on
 * the next frame.
 */
package io.vinci.android.imageloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.GenericDraweeView;

/**
 * A Fresco drawee view whose hierarchy subclasses adjust in configureHierarchy, and that draws its
 * image turned by an image rotation.
 */
public class BaseImageView extends GenericDraweeView {
    private int imageRotation;

    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateHierarchy(Context context, AttributeSet attrs) {
        // configureHierarchy must run before build(), so that its changes to the builder reach the
        // hierarchy; the aspect ratio is taken from the same builder.
        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyInflater.inflateBuilder(context, attrs);
        configureHierarchy(builder);
        setAspectRatio(builder.getDesiredAspectRatio());
        setHierarchy(builder.build());
    }

    protected void configureHierarchy(GenericDraweeHierarchyBuilder builder) {
    }

    public int getImageRotation() {
        return imageRotation;
    }

    public void setImageRotation(int imageRotation) {
        this.imageRotation = imageRotation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiples of 360, including 0 and negatives such as -360, draw without touching the
        // canvas.
        if (imageRotation % 360 == 0) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.save();
        canvas.rotate(imageRotation, width / 2f, height / 2f);
        // For a quarter turn the factor is the short side over the long: a 1000x500 view gives
        // min(2, 0.5) = 0.5. Negative turns also qualify, since -90 % 180 is -90.
        if (imageRotation % 180 != 0 && width > 0 && height > 0) {
            // A quarter turn swaps the sides: shrink so that the turned image stays inside
            float scale = Math.min(width / (float) height, height / (float) width);
            canvas.scale(scale, scale, width / 2f, height / 2f);
        }
        super.onDraw(canvas);
        canvas.restore();
    }
}
