/*
 * Stand-in for the image-crop library's view (not served): the picture under a fixed crop window
 * of the given aspect, panned and pinch-zoomed so that it always covers the window, with a 3x3
 * grid when the grid mode is on; the crop is the part of the picture under the window.
 */
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;

import java.io.File;

public class ImageCropView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final RectF window = new RectF();
    private final Paint dim = new Paint();
    private final Paint grid = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private int aspectWidth = 1, aspectHeight = 1;
    private int gridMode = 1;
    private boolean scaling;
    private float lastX, lastY;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        dim.setColor(0x99000000);
        grid.setColor(0xCCFFFFFF);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                cover();
                return true;
            }
        });
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        fit();
    }

    public void setGridInnerMode(int mode) {
        gridMode = mode;
        invalidate();
    }

    public void setImageFilePath(String path) {
        if (!new File(path).exists()) {
            throw new IllegalArgumentException("Image file does not exist");
        }
        bitmap = BitmapLoadUtils.decode(path, 1000, 1000);
        setImageBitmap(bitmap);
        fit();
    }

    public boolean isChangingScale() {
        return scaling;
    }

    /** The part of the picture under the window, or null without a picture. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || window.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF source = new RectF(window);
        inverse.mapRect(source);
        int left = Math.max(0, Math.round(source.left));
        int top = Math.max(0, Math.round(source.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(source.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(source.height()));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // The window, centred at the largest size of its aspect, and the picture scaled to cover it
    private void fit() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) aspectWidth, getHeight() / (float) aspectHeight);
        float w = aspectWidth * scale, h = aspectHeight * scale;
        window.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (bitmap != null) {
            float cover = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
            matrix.setScale(cover, cover);
            matrix.postTranslate(window.centerX() - bitmap.getWidth() * cover / 2, window.centerY() - bitmap.getHeight() * cover / 2);
            setImageMatrix(matrix);
        }
        invalidate();
    }

    // Keeps the picture covering the window: at least its size, and no gap at any edge
    private void cover() {
        if (bitmap == null) {
            return;
        }
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(shown);
        float grow = Math.max(window.width() / shown.width(), window.height() / shown.height());
        if (grow > 1) {
            matrix.postScale(grow, grow, window.centerX(), window.centerY());
            shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(shown);
        }
        float dx = shown.left > window.left ? window.left - shown.left : shown.right < window.right ? window.right - shown.right : 0;
        float dy = shown.top > window.top ? window.top - shown.top : shown.bottom < window.bottom ? window.bottom - shown.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        scaling = scaleDetector.isInProgress();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaling && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    cover();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), window.top, dim);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, window.top, window.left, window.bottom, dim);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, dim);
        if (gridMode == 1) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, grid);
                canvas.drawLine(window.left, y, window.right, y, grid);
            }
        }
    }
}
