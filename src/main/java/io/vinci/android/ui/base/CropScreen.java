/*
 * Puts the bitmap given to the constructor into a CropImageView and wires the angle ruler and the
 * reset, rotate and back buttons to it. On Done it asks the view for a crop with CROP_SIZE, writes
 * it to a new temp JPEG and pushes FilterScreen with that file.
 */
package io.vinci.android.ui.base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.bluelinelabs.conductor.RouterTransaction;

import io.vinci.android.R;
import io.vinci.android.crop.CropImageView;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.ui.view.AdjusterView;
import io.vinci.android.ui.view.BottomNavigationView;
import io.vinci.android.util.BitmapUtils;

import java.io.File;

/**
 * Crops a picture: drag and pinch the image, drag the frame, turn it by 90 degrees or by the
 * angle ruler. Done saves the crop as a JPEG and opens the filter screen with it.
 */
public class CropScreen extends BaseFragment {
    private static final int CROP_SIZE = 1080;

    private Bitmap bitmap;
    private CropImageView cropImageView;

    public CropScreen() {
    }

    public CropScreen(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_crop;
    }

    @Override
    public void setupViews() {
        cropImageView = findView(R.id.civ_crop);
        final AdjusterView adjuster = findView(R.id.av_rotation);
        BottomNavigationView bottomNavigation = findView(R.id.bnv_bottom_navigation);
        // A screen made by the no-argument constructor has no bitmap and removes itself. post
        // defers the pop until setupViews has returned.
        if (bitmap == null) {
            post(() -> getRouter().popController(this));
            return;
        }
        cropImageView.setBitmap(bitmap);
        adjuster.setScrollListener(angle -> cropImageView.setRotationAngle(angle));
        findView(R.id.tv_reset).setOnClickListener(v -> {
            // Both the ruler and the image are reset, so the ruler's position keeps matching the
            // applied angle.
            adjuster.setCurrentScroll(0);
            cropImageView.resetRotation();
        });
        bottomNavigation.setLeftText(R.string.back, v -> getRouter().popController(this));
        bottomNavigation.setCenterImage(R.drawable.ic_rotate, v -> cropImageView.rotateCounterClockwise());
        bottomNavigation.setRightText(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Throwable, including running out of memory while cropping, ends in a toast,
                // and the screen stays open.
                try {
                    File file = FileStorage.newJpegFile();
                    BitmapUtils.saveAsJpeg(file, cropImageView.cropBitmap(CROP_SIZE), true);
                    // Rotation 0 makes the filter screen show the saved JPEG without turning it.
                    getRouter().pushController(RouterTransaction.with(new FilterScreen(file, 0)));
                } catch (Throwable t) {
                    Toast.makeText(getActivity(), R.string.error_cannot_save_photo, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
