/*
 * Floating-point plane geometry with a fixed tolerance of 0.0005. It tests whether a point lies on
 * a segment, and whether a point lies inside a polygon by even-odd ray casting, counting points on
 * an edge as inside. containsPolygon tests only the vertices of the inner shape, each with
 * containsPoint.
 */
package io.vinci.android.crop;

import android.graphics.PointF;

public class CropGeometry {

  public static int compare(float left, float right) {
    // Differences below 0.0005 count as equal: compare(1.0003f, 1.0f) returns 0, while
    // compare(1.001f, 1.0f) returns 1.
    return Math.abs(left - right) < 0.0005 ? 0 : left < right ? -1 : 1;
  }

  public static boolean isOnSegment(PointF a, PointF b, float xi, float yi) {
    // A zero cross product means the point is collinear with a–b. The limit is absolute, not
    // scaled by segment length, so it is tighter in angle for long segments.
    final float cross = Math.abs((yi - a.y) * (b.x - a.x) - (xi - a.x) * (b.y - a.y));
    if (compare(cross, 0.0005f) > 0) {
      return false;
    }

    // A negative projection onto a→b means the point lies before a.
    final float dot = (xi - a.x) * (b.x - a.x) + (yi - a.y) * (b.y - a.y);
    if (compare(dot, 0) < 0) {
      return false;
    }

    // A projection longer than the squared segment length means the point lies past b.
    return !(compare(dot, (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)) > 0);
  }

  public static boolean containsPoint(PointF[] polygon, float x, float y) {
    boolean inside = false;
    for (int i = 0; i < polygon.length; i++) {
      final PointF current = polygon[i];
      final PointF next = i == polygon.length - 1 ? polygon[0] : polygon[i + 1];

      // An edge counts only if it straddles the horizontal line through y. That also keeps the
      // division below from having a zero denominator. Each crossing at or right of x flips
      // inside.
      final boolean cy = current.y >= y;
      final boolean ny = next.y >= y;

      if (
          cy != ny
              && x <=
              (current.x + (y - current.y) *
                  (next.x - current.x) / (next.y - current.y))
      ) {
        inside = !inside;
      }
    }

    // Ray casting can miss points on the boundary, so every edge is rechecked for an on-segment
    // hit.
    if (!inside) {
      for (int i = 0; i < polygon.length; i++) {
        final PointF a = polygon[i];
        final PointF b = i == polygon.length - 1 ? polygon[0] : polygon[i + 1];
        if (isOnSegment(a, b, x, y)) {
          return true;
        }
      }
    }

    return inside;
  }

  public static boolean containsPolygon(PointF[] containing, PointF[] points) {
    for (PointF p : points) {
      if (!containsPoint(containing, p.x, p.y)) {
        return false;
      }
    }
    return true;
  }
}
