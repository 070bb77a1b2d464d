/*
 * Bitmap operations: fitting, scaling, rotating, recoloring, compositing and cropping, plus
 * decoding and saving files. Most methods create a new bitmap and draw the source into it through
 * a Canvas or a Matrix. Methods with a recycle flag may recycle their input through recycleSafely,
 * so callers must not reuse that input. scaleDownToFit and applyColorTransform handle
 * OutOfMemoryError by clearing the Fresco image caches and calling themselves again with a higher
 * attempt count. rotateFileImage chains decodeUri, rotate and one of the save methods to rewrite a
 * file in place.
 */
package io.vinci.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.vk.jni.Native;

import io.vinci.android.VinciApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Shared paints: filterPaint smooths scaled draws, and the Porter-Duff pair does the masking
     * in composite.
     */
    private static final Paint srcInPaint;
    private static final Paint srcOutPaint;
    private static final Paint filterPaint;

    static {
        filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        srcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        srcOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        srcOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    }

    // Scale that fits a w x h image into tw x th, letting the long side follow the longer target.
    private static float fitScale(float w, float h, float tw, float th) {
        if (w == h) {
            return Math.min(tw / w, th / h);
        } else if (w > h) {
            // Example: a 400x200 image with tw=100 and th=300 gives min(300/400, 100/200) = 0.5,
            // which yields 200x100.
            return Math.min(th / w, tw / h);
        } else {
            return Math.min(tw / w, th / h);
        }
    }

    public static Bitmap rotateAndScale(Bitmap bitmap, int rot, float targetAspect, int targetWidth, int targetHeight) {
        int jw, jh;
        // For a 90 or 270 degree rotation, the output frame uses the bitmap's width and height
        // swapped.
        if (!(rot % 180 == 0)) {
            jw = bitmap.getHeight();
            jh = bitmap.getWidth();
        } else {
            jw = bitmap.getWidth();
            jh = bitmap.getHeight();
        }

        float scale = fitScale(jw, jh, targetWidth, targetHeight);

        float photoAspect = (float) jw / jh;

        jw = (int) (jw * scale);
        jh = (int) (jh * scale);

        // Crops the scaled frame to targetAspect. A 400x300 bitmap at rot 90 into 600x800 swaps to
        // 300x400 and scales by 2 to 600x800. Since targetAspect 1.0 is above 0.75, the height is
        // cut to 600, giving 600x600.
        if (targetAspect > photoAspect) {
            jh = (int) (jw / targetAspect);
        } else {
            jw = (int) (jh * targetAspect);
        }

        Bitmap output = Bitmap.createBitmap(jw, jh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Moves the bitmap's centre onto the output centre, then scales and rotates about that
        // centre. The rotated image therefore fills the frame, and any crop is trimmed equally
        // from both sides.
        Matrix m = new Matrix();
        m.postTranslate((jw - bitmap.getWidth()) / 2, (jh - bitmap.getHeight()) / 2);
        m.postScale(scale, scale, jw / 2, jh / 2);
        m.postRotate(rot, jw / 2, jh / 2);

        canvas.drawBitmap(bitmap, m, filterPaint);
        return output;
    }

    /**
     * Returns the input object itself when it already fits, so a caller that recycles the input
     * must first check that the result is a different object.
     */
    public static Bitmap scaleToFit(Bitmap b, int maxWidth, int maxHeight) {
        return scaleDownToFit(b, maxWidth, maxHeight, 0);
    }

    /**
     * Stretches to exactly outW x outH without keeping the aspect ratio.
     */
    public static Bitmap resizeExact(Bitmap b, int outW, int outH) {
        if (b == null)
            return null;

        Bitmap output = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Rect r1 = new Rect(0, 0, b.getWidth(), b.getHeight());
        Rect r2 = new Rect(0, 0, outW, outH);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(b, r1, r2, null);
        return output;
    }

    public static Bitmap scaleDownToFit(Bitmap b, int maxWidth, int maxHeight, int iterationCount) {
        if (b == null)
            return null;

        Bitmap out;
        try {
            // A bitmap counts as fitting in either orientation, so a 1000x500 bitmap passes a
            // 500x1000 limit unchanged.
            if ((b.getWidth() <= maxWidth && b.getHeight() <= maxHeight) || (b.getHeight() <= maxWidth && b.getWidth() <= maxHeight)) {
                return b;
            }

            float scale = fitScale(b.getWidth(), b.getHeight(), maxWidth, maxHeight);
            out = Bitmap.createScaledBitmap(b,
                    (int) (b.getWidth() * scale),
                    (int) (b.getHeight() * scale),
                    true
            );
        } catch (OutOfMemoryError error) {
            // Attempts 0 to 4 clear the caches and retry, so there are up to six attempts in all.
            // After that, or on any other throwable, the unscaled input is returned.
            if (iterationCount < 5) {
                Fresco.getImagePipeline().clearCaches();
            } else {
                return b;
            }
            return scaleDownToFit(b, maxWidth, maxHeight, iterationCount + 1);
        } catch (Throwable e) {
            return b;
        }
        return out;
    }

    public static Bitmap applyColorTransformDefault(Bitmap image, Bitmap palette, boolean recycleOriginals) {
        return applyColorTransform(image, palette, 0, recycleOriginals);
    }

    // Keeps each base pixel's saturation and value, taking the hue from the matching palette pixel.
    public static Bitmap applyColorTransform(Bitmap base, Bitmap palette, int iterationCount, boolean recycleOriginals) {
        // Null is returned when either input is missing and also on any failure.
        if (base == null || palette == null)
            return null;
        try {
            double[][] paletteHsv = new double[(base.getWidth() * base.getHeight())][3];
            int[] paletteColors = new int[(base.getWidth() * base.getHeight())];
            int w = base.getWidth();
            int h = base.getHeight();
            // A palette of a different size is stretched to the base size. With recycleOriginals
            // set, the original palette is recycled at that point.
            if (base.getWidth() != palette.getWidth() || base.getHeight() != palette.getHeight()) {
                palette = resize(palette, w, h, recycleOriginals);
            }
            Bitmap result = Bitmap.createBitmap(w, h, base.getConfig());
            palette.getPixels(paletteColors, 0, w, 0, 0, w, h);
            for (int i = 0; i < paletteColors.length; i++) {
                paletteHsv[i] = Utils.rgbToHsv(Color.red(paletteColors[i]), Color.green(paletteColors[i]), Color.blue(paletteColors[i]));
            }

            int[] colors = new int[(base.getWidth() * base.getHeight())];
            base.getPixels(colors, 0, w, 0, 0, w, h);
            // Hue comes from palette pixel i, while saturation and value come from base pixel i.
            // The base alpha is kept and the palette alpha is ignored.
            for (int i = 0; i < colors.length; i++) {
                double[] hsv = Utils.rgbToHsv(Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i]));
                int[] rgb = Utils.hsvToRgb(paletteHsv[i][0], hsv[1], hsv[2]);
                colors[i] = Color.argb(Color.alpha(colors[i]), rgb[0], rgb[1], rgb[2]);
            }

            result.setPixels(colors, 0, w, 0, 0, w, h);
            return result;
        } catch (OutOfMemoryError error) {
            // Same retry rule as scaleDownToFit, except that null is returned once the attempts
            // run out.
            if (iterationCount < 5) {
                Fresco.getImagePipeline().clearCaches();
            } else {
                return null;
            }
            return applyColorTransform(base, palette, iterationCount + 1, recycleOriginals);
        } catch (Throwable ee) {
            return null;
        }
    }

    /**
     * Draws the image stretched to the shape's size, then draws the shape over it. SRC_IN keeps
     * the shape's pixels scaled by the image's alpha; SRC_OUT keeps them scaled by one minus that
     * alpha.
     */
    public static Bitmap composite(Bitmap shape, Bitmap image, boolean showInside) {
        Bitmap bmp = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(image, null, new RectF(0, 0, shape.getWidth(), shape.getHeight()), null);
        canvas.drawBitmap(shape, 0, 0, showInside ? srcInPaint : srcOutPaint);
        return bmp;
    }

    /**
     * Stretches each axis independently to width x height, without filtering.
     */
    public static Bitmap resize(Bitmap input, int width, int height, boolean recycleOriginals) {
        float scaleWidth = ((float) width) / input.getWidth();
        float scaleHeight = ((float) height) / input.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, false);
        if (recycleOriginals) {
            recycleSafely(input);
        }
        return result;
    }

    public static Bitmap rotate(Bitmap image, int rot, boolean recycleOriginals) {
        if (image == null) {
            return null;
        }

        // Returns the same object when there is no rotation. It also returns the same object when
        // rotation throws, and in that case the input is not recycled.
        if (rot == 0) {
            return image;
        }

        Matrix matrix = new Matrix();
        matrix.preRotate(rot);
        try {
            Bitmap bmpRotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
            if (recycleOriginals) {
                recycleSafely(image);
            }
            return bmpRotated;
        } catch (Throwable e) {
            return image;
        }
    }

    /**
     * Works in place on the given bitmap. After the native call, a black rectangle with alpha 255
     * * factor is drawn over everything, so factor 0.4 gives alpha 102. Any throwable is
     * swallowed, including the one a Canvas throws for an immutable bitmap.
     */
    public static void blurAndDim(Bitmap bitmap, float factor) {
        try {
            Native.a(bitmap, 25);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.argb((int) (255.0f * factor), 0, 0, 0));
            canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
        } catch (Throwable e) {

        }
    }

    /**
     * Skips null and already-recycled bitmaps and swallows any error, so it can be called more
     * than once on the same bitmap.
     */
    public static void recycleSafely(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Throwable ignored) {
        }
    }

    public static Bitmap decodeAsset(String asset, Context context) throws IOException {
        InputStream is = context.getAssets().open(asset);
        // BitmapFactory returns null for data it cannot decode, and that null is passed on to the
        // caller.
        Bitmap b = BitmapFactory.decodeStream(is);
        is.close();
        return b;
    }

    public static void savePng(File file, Bitmap bitmap, boolean recycleAfterwards) throws Throwable {
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        if (recycleAfterwards) {
            recycleSafely(bitmap);
        }
    }

    public static void rotateFileImage(File file, int rotation) throws Throwable {
        if (file == null) {
            return;
        }
        Bitmap toRotate = decodeUri(Uri.fromFile(file));
        if (toRotate == null) {
            return;
        }
        Bitmap rotated = rotate(toRotate, rotation, true);
        if (rotated == null) {
            return;
        }
        // The format follows the file extension: only a lowercase .png suffix is saved as PNG, and
        // every other file is written as JPEG at quality 100 over the original. With rotation 0,
        // or when rotate fails, the unrotated image is still re-encoded and written back.
        if (file.getAbsolutePath().endsWith(".png")) {
            savePng(file, rotated, true);
        } else {
            saveAsJpeg(file, rotated, true);
        }
    }

    /**
     * Opens the URI through the app's content resolver, so both file and content URIs work. Any
     * thrown failure gives null.
     */
    public static Bitmap decodeUri(Uri uri) {
        try (InputStream is = VinciApp.getInstance()
                .getContentResolver()
                .openInputStream(uri)) {
            return BitmapFactory.decodeStream(is);
        } catch (Throwable exception) {
            return null;
        }
    }

    public static void saveAsJpeg(File file, Bitmap bitmap, boolean recycleOriginals) throws Throwable {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        if (recycleOriginals) {
            recycleSafely(bitmap);
        }
    }

    /**
     * Returns the smallest sub-bitmap that holds every pixel whose packed ARGB value is not 0, or
     * null if all pixels are 0. A fully transparent pixel with nonzero color bits still counts as
     * content.
     */
    public static Bitmap cropToContent(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int top = height;
        int bottom = 0;
        int left = width;
        int right = 0;
        boolean empty = true;
        int[] pixels = new int[(height * width)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (pixels[(bitmap.getWidth() * y) + x] != 0) {
                    left = Math.min(x, left);
                    right = Math.max(x, right);
                    top = Math.min(y, top);
                    bottom = Math.max(y, bottom);
                    empty = false;
                }
            }
        }

        // Example: if only pixel (3, 5) is nonzero, then left = right = 3 and top = bottom = 5, so
        // the crop is 1x1 at (3, 5).
        if (empty) return null;
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
