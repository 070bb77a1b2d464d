/*
 * Holds an image transform as an android Matrix built by post-multiplied translate, scale and
 * rotate calls. Next to it, it keeps running totals of translation, scale and rotation, so callers
 * read them without decomposing the matrix. reset sets the base state from crop bounds: image
 * centred on the bounds, scaled by the given CropScaleCalculator to cover the crop size, then
 * rotated by the orientation. isIdentity and getMaxScale measure against that base.
 */
package io.vinci.android.crop;

import android.graphics.Matrix;

public class CropMatrix {

  private static final CropScaleCalculator calculator = new CropScaleCalculator();

  private final float width;
  private final float height;
  private float aspectRatio;

  private float baseScale = 1;
  private float scale = 1;
  private float rotationDelta = 0;
  private float baseRotation = 0;
  private float translateX = 0;
  private float translateY = 0;

  private final Matrix matrix = new Matrix();

  public CropMatrix(float w, float h) {
    width = w;
    height = h;

    aspectRatio = w / h;
  }

  /**
   * Returns a new Matrix, so callers cannot change the internal one.
   */
  public Matrix getMatrix() {
    final Matrix copy = new Matrix();
    copyTo(copy);
    return copy;
  }

  public void setAspectRatio(float aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  public void translate(float x, float y) {
    matrix.postTranslate(x, y);

    translateX += x;
    translateY += y;
  }

  public void scale(float scale, float x, float y) {
    matrix.postScale(scale, scale, x, y);

    // Scale factors multiply: scale(2) then scale(1.5) gives getScale() == 3.
    this.scale *= scale;
  }

  public void copyTo(Matrix dst) {
    dst.set(matrix);
  }

  public void reset(CropBounds bounds, CropScaleCalculator calculator, int orientation) {
    matrix.reset();
    baseRotation = orientation;
    rotationDelta = 0;
    translateX = 0;
    translateY = 0;

    // Moves the image centre onto the bounds centre. A 400x300 image with bounds centred at
    // (500,400) gives tx=300, ty=250.
    final float tx = bounds.getCenterX() - width / 2;
    final float ty = bounds.getCenterY() - height / 2;

    matrix.postTranslate(tx, ty);

    // Rotation 0 is passed because quarter-turn orientations are handled by swapping width and
    // height. Scaling and rotating both pivot on the bounds centre, so the image stays centred.
    scale = calculator.calculateScale(
        0,
        width, height,
        orientation % 180 != 0,  // swap w & h if orientation has changed on the x-y plane
        bounds.getCropWidth(),
        bounds.getCropHeight()
    );
    baseScale = scale;

    matrix.postScale(
        scale, scale,
        bounds.getCenterX(), bounds.getCenterY()
    );

    matrix.postRotate(
        baseRotation,
        bounds.getCenterX(),
        bounds.getCenterY()
    );

    // invert ratio?
    final boolean swap = orientation % 180 != 0;
    final float w = swap ? height : width;
    final float h = swap ? width : height;
    aspectRatio = w / h;
  }

  public void rotate(float r, float px, float py) {
    matrix.postRotate(r, px, py);
    rotationDelta += r;
  }

  public boolean hasNoTranslation() {
    return translateX == 0 && translateY == 0;
  }

  /**
   * Any non-zero orientation makes this false, since baseRotation must be 0. Aspect ratio is
   * compared within 0.001 rather than exactly.
   */
  public boolean isIdentity() {
    return rotationDelta == 0
        && translateX == 0
        && translateY == 0
        && baseRotation == 0
        && scale == baseScale
        // floating-point approximation
        && Math.abs(width / height - aspectRatio) < 0.001f;
  }

  public float getScale() {
    return scale;
  }

  /**
   * Zoom is capped at five times the scale chosen by reset.
   */
  public float getMaxScale() {
    return baseScale * 5;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CropMatrix that = (CropMatrix) o;

    // Equality and hashCode use only the aspect ratio and the matrix. The translation, scale and
    // rotation totals are not compared.
    if (Float.compare(that.aspectRatio, aspectRatio) != 0) return false;
    return matrix != null ? matrix.equals(that.matrix) : that.matrix == null;
  }

  public float getRotationDelta() {
    return rotationDelta;
  }

  public float getBaseRotation() {
    return baseRotation;
  }

  public float getWidth() {
    return width;
  }

  @Override
  public int hashCode() {
    int result = aspectRatio != +0.0f ? Float.floatToIntBits(aspectRatio) : 0;
    result = 31 * result + (matrix != null ? matrix.hashCode() : 0);
    return result;
  }

  public float getHeight() {
    return height;
  }

  public float getBaseAspectRatio() {
    return width / height;
  }

  public float getAspectRatio() {
    return aspectRatio;
  }

}
