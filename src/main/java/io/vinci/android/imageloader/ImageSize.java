package io.vinci.android.imageloader;

/**
 * Target decode sizes: the square edge, in pixels, that a request is resized to fit.
 */
public enum ImageSize {
    VERY_SMALL(256),
    SMALL(512),
    BIG(1440),
    VERY_BIG(2048);

    private final int size;

    ImageSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
