/*
 * Sizes and centers the single child camera view inside this frame from the preview size and
 * display orientation that subclasses report, and turns single taps into onSingleTap calls with
 * the tap's pixel position. Until addCameraView is called, layout places nothing.
 */
package io.vinci.android.camera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays out a camera's preview view: it fills this view ("full bleed", cropping the preview) or
 * fits inside it, at the preview's aspect with the sides swapped for a quarter-turned display.
 * Single taps go to onSingleTap.
 */
public abstract class BaseCameraView extends FrameLayout implements CameraController {
    private View cameraView;
    private final GestureDetector tapDetector;

    public BaseCameraView(Context context) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap((int) e.getX(), (int) e.getY());
                return true;
            }
        });
    }

    protected void addCameraView(View view) {
        cameraView = view;
        addView(view);
    }

    protected abstract int getDisplayOrientation();

    protected abstract boolean useFullBleedPreview();

    protected abstract boolean isCameraPreviewAvailable();

    protected abstract int getCameraPreviewWidth();

    protected abstract int getCameraPreviewHeight();

    protected abstract void onSingleTap(int x, int y);

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (cameraView == null) {
            return;
        }
        int previewWidth = width;
        int previewHeight = height;
        // Without a known preview size the child simply fills this view.
        if (isCameraPreviewAvailable() && getCameraPreviewWidth() > 0 && getCameraPreviewHeight() > 0) {
            boolean turned = getDisplayOrientation() % 180 != 0;
            float aspect = turned ? getCameraPreviewHeight() / (float) getCameraPreviewWidth()
                    : getCameraPreviewWidth() / (float) getCameraPreviewHeight();
            // Example: a 1080 x 1800 view with a 1920 x 1080 preview turned by 90 has aspect
            // 0.5625 and a view ratio of 0.6, so width does not limit. Fitting gives 1013 x 1800
            // at x 33; full bleed gives 1080 x 1920 at y -60, overflowing top and bottom equally.
            boolean widthLimits = width / (float) height < aspect;
            if (widthLimits != useFullBleedPreview()) {
                previewHeight = Math.round(width / aspect);
            } else {
                previewWidth = Math.round(height * aspect);
            }
        }
        // In full bleed these offsets are negative, which splits the overflow evenly between both
        // sides.
        int x = (width - previewWidth) / 2;
        int y = (height - previewHeight) / 2;
        cameraView.measure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
        cameraView.layout(x, y, x + previewWidth, y + previewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return tapDetector.onTouchEvent(event);
    }
}
