/*
 * Wraps a camera control bar whose child views come from XML inflation. It looks up the gallery
 * strip, the shutter button, and the flash and camera-switch icons once inflation is done, then
 * hands them out to callers.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.vinci.android.R;

public class CameraControls extends LinearLayout {

    private DisplayMetrics metrics;
    private HorizontalGalleryPreview galleryPreview;
    private ImageView photoButton;

    private ImageView cameraFlash;
    private ImageView cameraSwitch;

    public CameraControls(Context context) {
        super(context);
        metrics = context.getResources().getDisplayMetrics();
    }

    public CameraControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = context.getResources().getDisplayMetrics();
    }

    public CameraControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be found once inflation has finished. Before that, the getters return
        // null and setGalleryItemClickListener throws a NullPointerException.
        galleryPreview = findViewById(R.id.galleryPreview);
        photoButton = findViewById(R.id.photoButton);

        cameraFlash = findViewById(R.id.camera_flash);
        cameraSwitch = findViewById(R.id.camera_switch);
    }

    /**
     * Forwards straight to the gallery strip, so the listener receives taps on its photo cells.
     */
    public void setGalleryItemClickListener(HorizontalGalleryPreview.OnGalleryItemClickListener galleryItemClickListener) {
        galleryPreview.setGalleryItemClickListener(galleryItemClickListener);
    }

    public ImageView getPhotoButton() {
        return photoButton;
    }

    public ImageView getCameraFlash() {
        return cameraFlash;
    }

    public ImageView getCameraSwitch() {
        return cameraSwitch;
    }
}
