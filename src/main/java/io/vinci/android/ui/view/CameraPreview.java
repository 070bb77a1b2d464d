/*
 * Declares a no-argument callback interface, OnPictureTakeListener, nested in an otherwise empty
 * class.
 */
package io.vinci.android.ui.view;

public class CameraPreview {

    public interface OnPictureTakeListener {
        void onPictureTakenReady();
    }
}
