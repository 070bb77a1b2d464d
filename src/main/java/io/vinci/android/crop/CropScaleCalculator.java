/*
 * Finds roughly the smallest scale at which an image of a given size, rotated by a given angle,
 * fully covers a frame of a given size. Both shapes are centred on (5000,5000). A candidate scale
 * is accepted when every frame corner lies inside the scaled, rotated image corners via
 * CropGeometry. The corner arrays and matrix are reused fields, so each call overwrites them.
 */
package io.vinci.android.crop;

import android.graphics.Matrix;
import android.graphics.PointF;

public class CropScaleCalculator {

  private final PointF[] frameCorners = new PointF[]{
      new PointF(),
      new PointF(),
      new PointF(),
      new PointF()
  };

  private final PointF[] rotatedCorners = new PointF[]{
      new PointF(),
      new PointF(),
      new PointF(),
      new PointF()
  };

  private final float[] rotatedCoords = new float[8];
  private final Matrix rotationMatrix = new Matrix();

  /**
   * Coarse-to-fine linear search in steps of 0.1, 0.01 and 0.001. Each finer pass restarts one
   * step before the previous hit. If cover begins near 1.234, the passes hit about 1.301, then
   * 1.241, then 1.234, and the result is about 1.235. Float accumulation makes these values
   * approximate.
   */
  private float searchScale(float rotation, float w, float h) {
    float scale = 0.001f;
    float start = 0;

    while (scale < 20) {
      rotateCorners(rotation, scale, w, h);

      if (CropGeometry.containsPolygon(rotatedCorners, frameCorners)) {
        // Stepping back one coarse step puts the next pass below the boundary, so the finer search
        // approaches it from outside.
        start = scale >= 0.1f ? scale - 0.1f : scale;
        break;
      } else {
        scale += 0.1f;
      }
    }

    scale = start;

    while (scale < 20) {
      rotateCorners(rotation, scale, w, h);

      if (CropGeometry.containsPolygon(rotatedCorners, frameCorners)) {
        start = scale >= 0.01f ? scale - 0.01f : scale;
        break;
      } else {
        scale += 0.01f;
      }
    }

    scale = start;

    while (scale < 20) {
      rotateCorners(rotation, scale, w, h);

      if (CropGeometry.containsPolygon(rotatedCorners, frameCorners)) {
        // The extra 0.001 keeps the result just past the first covering scale, beyond the
        // tolerance of the containment test.
        return scale + 0.001f;
      } else {
        scale += 0.001f;
      }
    }

    // Returns 1 when no scale below 20 covers the frame.
    return 1;
  }

  private void setFrame(float w, float h) {
    final float l = 5000 - w / 2;
    final float t = 5000 - h / 2;
    final float r = 5000 + w / 2;
    final float b = 5000 + h / 2;

    frameCorners[0].x = l;
    frameCorners[0].y = t;

    frameCorners[1].x = r;
    frameCorners[1].y = t;

    frameCorners[2].x = r;
    frameCorners[2].y = b;

    frameCorners[3].x = l;
    frameCorners[3].y = b;
  }

  private void rotateCorners(float rotation, float scale, float w, float h) {
    final float l = 5000 - w / 2f;
    final float t = 5000 - h / 2f;
    final float r = 5000 + w / 2f;
    final float b = 5000 + h / 2f;

    rotatedCoords[0] = l;
    rotatedCoords[1] = t;
    rotatedCoords[2] = r;
    rotatedCoords[3] = t;
    rotatedCoords[4] = r;
    rotatedCoords[5] = b;
    rotatedCoords[6] = l;
    rotatedCoords[7] = b;

    rotationMatrix.reset();
    // Rotation and scaling share the same pivot, so the image stays centred on the frame.
    rotationMatrix.postRotate(rotation, 5000, 5000);
    rotationMatrix.postScale(scale, scale, 5000, 5000);
    rotationMatrix.mapPoints(rotatedCoords);

    rotatedCorners[0].x = rotatedCoords[0];
    rotatedCorners[0].y = rotatedCoords[1];

    rotatedCorners[1].x = rotatedCoords[2];
    rotatedCorners[1].y = rotatedCoords[3];

    rotatedCorners[2].x = rotatedCoords[4];
    rotatedCorners[2].y = rotatedCoords[5];

    rotatedCorners[3].x = rotatedCoords[6];
    rotatedCorners[3].y = rotatedCoords[7];
  }

  public float calculateScale(
      float rotation,
      float imageWidth, float imageHeight,
      boolean swapDimensions,
      float frameWidth, float frameHeight) {
    setFrame(frameWidth, frameHeight);
    // Quarter-turn orientations exchange the image sides before the search.
    if (swapDimensions) {
      final float swap = imageWidth;
      //noinspection SuspiciousNameCombination
      imageWidth = imageHeight;
      imageHeight = swap;
    }
    return searchScale(rotation, imageWidth, imageHeight);
  }
}
