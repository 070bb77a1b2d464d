/*
 * Shows two text controls that, when tapped, ask the hosting MainActivity to request storage or
 * camera permission. At setup, each control's text is replaced by a permission prompt when the
 * matching runtime permission is not granted yet. A tap does nothing unless the fragment is hosted
 * by MainActivity.
 */
package io.vinci.android.ui.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.vinci.android.MainActivity;
import io.vinci.android.R;

public class PermissionScreen extends BaseFragment {
    private void openGallery() {
        // instanceof is false for a null activity, so a tap after the fragment has left its
        // activity is also ignored.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestStoragePermission();
        }
    }

    private void openCamera() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestCameraPermission();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.screen_placeholder;
    }

    @Override
    public void setupViews() {
        TextView photoView = findView(R.id.permission_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        TextView cameraView = findView(R.id.permission_camera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        // When the camera permission is already granted, the text stays as the layout defines it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraView.setText(R.string.permission_camera);
        }

        // The media prompt appears if either the read or the write storage permission is missing,
        // because both are needed.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            photoView.setText(R.string.permission_media);
        }
    }
}
