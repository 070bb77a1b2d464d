/*
 * Read-only view of a crop rectangle in view coordinates: its corners, size, center and
 * width-to-height ratio.
 */
package io.vinci.android.crop;

public interface CropBounds {
    public float getX0();

    public float getX1();

    public float getY0();

    public float getY1();

    public float getCropAspectRatio();

    public float getCropHeight();

    public float getCropWidth();

    public float getCenterX();

    public float getCenterY();
}
