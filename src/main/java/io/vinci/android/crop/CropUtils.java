/*
 * Static helpers that render the cropped region of a bitmap into a new bitmap and work out crop
 * rectangles for a viewport. cropBitmap sizes the output from the crop ratio, then draws the
 * source through buildCropMatrix, which maps the on-screen crop rectangle onto the output.
 */
package io.vinci.android.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class CropUtils {

    /**
     * Shared paint with bitmap filtering for smoother scaled drawing.
     */
    private final static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * The longer side of the output is cropSize. Example with cropSize 1000: ratio 4/3 gives
     * 1000x750; ratio 0.75 first gives height 1333, which is capped to 1000, with width
     * 1000*1000/1333, truncated to 750.
     */
    public static Bitmap cropBitmap(Bitmap image, CropBounds cropBounds, Matrix drawMatrix, int cropSize) {
        float ratio = cropBounds.getCropAspectRatio();
        int height = (int) (cropSize / ratio);
        float heightRatio = cropSize / (float) height;

        int width;
        if (height > cropSize) {
            height = cropSize;
            width = (int) (cropSize * heightRatio);
        } else {
            width = cropSize;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Matrix matrix = buildCropMatrix(drawMatrix, cropBounds, width);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, matrix, paint);

        return result;
    }

    /**
     * Extends the view's draw matrix so a view point p maps to (p - crop origin) * size /
     * cropWidth: for an even size the first translation and the centered scale combine into a
     * scale about the origin, and the last translation moves the crop's top-left to 0. Example:
     * size 1000, crop width 500, x0 100 maps view x 100 to 0 and 600 to 1000.
     */
    public static Matrix buildCropMatrix(Matrix drawMatrix, CropBounds cropBounds, int size) {
        Matrix matrix = new Matrix(drawMatrix);
        float cropScale = size / cropBounds.getCropWidth();
        float xTranslate = (size - cropBounds.getCropWidth()) / 2;
        float yTranslate = xTranslate;
        matrix.postTranslate(xTranslate, yTranslate);
        float cropMid = size / 2;
        matrix.postScale(cropScale, cropScale, cropMid, cropMid);
        matrix.postTranslate(-cropBounds.getX0() * cropScale, -cropBounds.getY0() * cropScale);
        return matrix;
    }

    /**
     * Returns the largest rectangle with the given ratio, centered in the padded viewport.
     * A ratio within 0.0001 of 1 gives a square on the shorter side. Example: a 1000x800 viewport
     * with ratio 2 gives 1000x500.
     */
    public static RectF computeCropRect(float ratio, float width, float height, float paddingLeft,
                                        float paddingTop, float paddingRight, float paddingBottom) {
        float viewportWidth = width - paddingLeft - paddingRight;
        float viewportHeight = height - paddingTop - paddingBottom;

        float viewportShort = Math.min(viewportWidth, viewportHeight);
        float viewportRatio = viewportWidth / viewportHeight;

        float viewportCenterX = paddingLeft + viewportWidth / 2;

        float viewportCenterY = paddingTop + viewportHeight / 2;

        float x0;
        float y0;
        float x1;
        float y1;
        if (Math.abs(1 - ratio) < 0.0001f) {
            x0 = viewportCenterX - viewportShort / 2;
            y0 = viewportCenterY - viewportShort / 2;
            x1 = viewportCenterX + viewportShort / 2;
            y1 = viewportCenterY + viewportShort / 2;
        } else if (ratio > viewportRatio) {
            x0 = viewportCenterX - viewportWidth / 2;
            x1 = viewportCenterX + viewportWidth / 2;

            float halfHeight = (viewportWidth / ratio) / 2;
            y0 = viewportCenterY - halfHeight;
            y1 = viewportCenterY + halfHeight;
        } else {
            y0 = viewportCenterY - viewportHeight / 2;
            y1 = viewportCenterY + viewportHeight / 2;

            float halfWidth = (viewportHeight * ratio) / 2;
            x0 = viewportCenterX - halfWidth;
            x1 = viewportCenterX + halfWidth;
        }
        return new RectF(x0, y0, x1, y1);
    }

}
