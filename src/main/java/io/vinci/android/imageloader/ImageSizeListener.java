/*
 * Callback for reported final image dimensions, or for a failed load.
 */
package io.vinci.android.imageloader;

public interface ImageSizeListener {
    void onSizeReady(int width, int height);

    void onFailure();
}
