/*
 * Computes the shift that keeps a crop frame inside the image, given the image's four corner
 * points, the frame rectangle and the current rotation. With no rotation it clamps against the
 * points' bounding box directly. Otherwise it rotates points and frame by -rotation so the image
 * becomes axis-aligned, clamps there, and rotates the offset back. Buffers are reused fields, so
 * the returned PointF is the same object on every call. In the rotated case the caller's points
 * are also overwritten with their unrotated positions.
 */
package io.vinci.android.crop;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class CropOffsetCalculator {

  private final RectF rect = new RectF();
  private final Matrix matrix = new Matrix();

  private final float[] coords = new float[8];

  private final PointF offset = new PointF();
  private final float[] offsetCoords = new float[2];

  private void pointsToCoords(PointF[] points) {
    coords[0] = points[0].x;
    coords[1] = points[0].y;
    coords[2] = points[1].x;
    coords[3] = points[1].y;
    coords[4] = points[2].x;
    coords[5] = points[2].y;
    coords[6] = points[3].x;
    coords[7] = points[3].y;
  }

  /**
   * Assumes the points are axis-aligned, so their bounding box is the image rectangle. If the
   * image spans x 0..100 and the frame has l=-10, w=50, offset.x becomes 10.
   */
  private static void clampOffset(
      PointF[] points,
      float w, float h,
      float l, float t,
      PointF offset) {
    float left = Float.MAX_VALUE;
    float top = Float.MAX_VALUE;
    float right = -Float.MAX_VALUE;
    float bottom = -Float.MAX_VALUE;

    for (int i = 0; i < points.length; i++) {
      if (points[i].x < left) {
        left = points[i].x;
      }

      if (points[i].x > right) {
        right = points[i].x;
      }

      if (points[i].y < top) {
        top = points[i].y;
      }

      if (points[i].y > bottom) {
        bottom = points[i].y;
      }
    }

    if (l < left) {
      offset.x = left - l;
    }

    if (t < top) {
      offset.y = top - t;
    }

    // When the frame overflows both sides, being wider than the image, this right-side value
    // overrides the left one. The same holds for bottom over top.
    if (l + w > right) {
      offset.x = right - l - w;
    }

    if (t + h > bottom) {
      offset.y = bottom - t - h;
    }
  }

  private void coordsToPoints(PointF[] points) {
    points[0].x = coords[0];
    points[0].y = coords[1];
    points[1].x = coords[2];
    points[1].y = coords[3];
    points[2].x = coords[4];
    points[2].y = coords[5];
    points[3].x = coords[6];
    points[3].y = coords[7];
  }

  // compute offset to keep the crop rectangle inside bitmap boundaries
  public PointF computeOffset(
      PointF[] points,
      float frameWidth, float frameHeight,
      float frameLeft, float frameTop,
      float rotation) {
    offset.set(0, 0);

    // Angles under 0.001 degrees are treated as unrotated.
    if (Math.abs(rotation) < 0.001f) {
      clampOffset(points, frameWidth, frameHeight, frameLeft, frameTop, offset);
    } else {
      rect.set(frameLeft, frameTop, frameWidth + frameLeft, frameHeight + frameTop);

      // remove rotation temporarily and find vertical and horizontal gaps
      matrix.reset();
      matrix.postRotate(-rotation, 0, 0);

      pointsToCoords(points);
      matrix.mapPoints(coords);
      coordsToPoints(points);
      // mapRect returns the axis-aligned box around the rotated frame, so clamping uses that
      // enclosing box.
      matrix.mapRect(rect);

      clampOffset(points, rect.width(), rect.height(), rect.left, rect.top, offset);

      // add gaps back
      offsetCoords[0] = offset.x;
      offsetCoords[1] = offset.y;

      // The matrix already holds -rotation, so adding 2*rotation nets +rotation. The pivot is the
      // origin, so the offset is rotated as a vector, with no translation.
      matrix.postRotate(rotation * 2, 0, 0);
      matrix.mapPoints(offsetCoords);

      offset.x = offsetCoords[0];
      offset.y = offsetCoords[1];
    }

    return offset;
  }

}
