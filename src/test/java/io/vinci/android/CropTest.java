/*
 * Drives the crop screen under Robolectric, from opening it to the saved photo. openCrop reaches
 * the screen through the gallery picker. drag feeds a made-up touch gesture to the crop view or
 * the angle ruler, and overlay reads the frame. confirm presses the right-hand button and decodes
 * the photo file that the filter screen then holds. Device.until and Device.idle run the main
 * looper's clock between steps, so animations and background work can finish before each check.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.vinci.android.crop.CropImageView;
import io.vinci.android.crop.CropOverlayView;
import io.vinci.android.ui.base.CropScreen;
import io.vinci.android.ui.base.FilterScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /** Camera screen, gallery, picker, crop: the crop screen with a.jpg (80 x 60, red left, blue right). */
    static MainActivity openCrop() throws Exception {
        MainActivity activity = GalleryTest.openPicker(0);
        activity.findViewById(R.id.iv_center).performClick();
        Device.until(() -> Screens.top(activity) instanceof CropScreen);
        CropImageView crop = activity.findViewById(R.id.civ_crop);
        // The controller stays null until the image is laid out, as the pre-layout test shows.
        // Waiting for it, then idling 200 ms, gives the overlay real frame coordinates before any
        // drag reads them.
        Device.until(() -> crop.getCropController() != null);
        Device.idle(200);
        return activity;
    }

    static CropOverlayView overlay(MainActivity activity) {
        ViewGroup crop = activity.findViewById(R.id.civ_crop);
        // The overlay must be the second child of the crop view; if the child order changes, this
        // cast fails.
        return (CropOverlayView) crop.getChildAt(1);
    }

    /**
     * Sends one DOWN, five MOVEs 16 ms apart at even steps, then UP at 100 ms, all sharing one
     * down time so they form a single gesture. From (0, 0) to (100, 50), the moves land at (20,
     * 10), (40, 20), (60, 30), (80, 40) and (100, 50).
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 5, y0 + (y1 - y0) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static Bitmap confirm(MainActivity activity) {
        activity.findViewById(R.id.tv_right).performClick();
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        // The filter screen's private photo field is read through CameraScreenTest.field; it holds
        // the file the confirmed crop was written to.
        File file = (File) CameraScreenTest.field(Screens.top(activity), "photo");
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Test
    public void croppingFollowsTheFrame() throws Exception {
        MainActivity activity = openCrop();
        CropOverlayView overlay = overlay(activity);
        View crop = activity.findViewById(R.id.civ_crop);
        // Before any drag, the frame has the picture's 80:60 aspect, about 1.333.
        assertEquals(80 / 60f, overlay.getCropAspectRatio(), 0.02);

        // the left edge moves in by a third of the frame: the red left half mostly goes
        drag(crop, overlay.getX0(), overlay.getCenterY(), overlay.getX0() + overlay.getCropWidth() / 3, overlay.getCenterY());
        // The frame's ratio right after the drag is what the output's width over height must
        // match.
        float ratio = overlay.getCropAspectRatio();
        Device.idle(1500);
        Bitmap result = confirm(activity);
        // The output's longer side is 1080 pixels, so the 80 x 60 source is scaled up.
        assertEquals(1080, Math.max(result.getWidth(), result.getHeight()));
        assertEquals(ratio, result.getWidth() / (float) result.getHeight(), 0.02);
        // In source pixels, the frame now starts about 26.7 in and is about 53.3 wide. Three
        // quarters across is near 66.7, in the blue half. The left edge, sampled at x = 2, still
        // falls in the red that runs to 40.
        assertTrue(Color.blue(result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2)) > 150);
        assertTrue(Color.red(result.getPixel(2, result.getHeight() / 2)) > 150);
    }

    @Test
    public void turnedAndDraggedAwayTheImageStillFillsTheFrame() throws Exception {
        MainActivity activity = openCrop();
        // A second tap on the centre button turns the crop a quarter, which swaps the frame to
        // 60:80, that is 0.75.
        activity.findViewById(R.id.iv_center).performClick();
        Device.idle(500);
        CropOverlayView overlay = overlay(activity);
        assertEquals(60 / 80f, overlay.getCropAspectRatio(), 0.02);

        // the angle ruler turns the picture by the angle it shows
        View ruler = activity.findViewById(R.id.av_rotation);
        // Dragging the ruler from its centre a quarter width to the left must give a positive
        // angle. The crop transform's rotation delta must then equal that angle to within 0.01.
        drag(ruler, ruler.getWidth() / 2f, ruler.getHeight() / 2f, ruler.getWidth() / 4f, ruler.getHeight() / 2f);
        float angle = ((io.vinci.android.ui.view.AdjusterView) ruler).getCurrentRotation();
        assertTrue(angle > 0);
        CropImageView cropView = activity.findViewById(R.id.civ_crop);
        assertEquals(angle, cropView.getCropController().getCropTransform().getRotationDelta(), 0.01);

        // dragged far off, the image comes back to cover the whole frame
        View crop = activity.findViewById(R.id.civ_crop);
        // Moving the image 200 pixels right and down would uncover part of the frame. After 1.5 s,
        // the image must have come back, so both sampled corners below are fully opaque.
        drag(crop, overlay.getCenterX(), overlay.getCenterY(), overlay.getCenterX() + 200, overlay.getCenterY() + 200);
        Device.idle(1500);
        Bitmap result = confirm(activity);
        // A portrait output shows that the quarter turn reached the saved picture.
        assertTrue(result.getHeight() > result.getWidth());
        for (int[] corner : new int[][]{{1, 1}, {result.getWidth() - 2, result.getHeight() - 2}}) {
            assertEquals(255, Color.alpha(result.getPixel(corner[0], corner[1])));
        }
        // turned counter-clockwise, the red left half is at the bottom
        assertTrue(Color.red(result.getPixel(result.getWidth() / 2, result.getHeight() - 3)) > 150);
    }

    @Test
    public void aTurnOrResetBeforeTheImageIsLaidOutIsIgnored() throws Exception {
        MainActivity activity = CameraScreenTest.openCamera(1);
        // The crop screen is pushed straight onto the router with a made 80 x 60 picture. The
        // centre and reset taps below therefore arrive while the controller is still null, and
        // afterwards the frame must open at 80:60 as if neither tap had happened.
        Screens.router(activity).pushController(com.bluelinelabs.conductor.RouterTransaction.with(new CropScreen(Device.picture(80, 60))));
        CropImageView crop = activity.findViewById(R.id.civ_crop);
        assertEquals(null, crop.getCropController());
        activity.findViewById(R.id.iv_center).performClick();
        activity.findViewById(R.id.tv_reset).performClick();
        Device.until(() -> crop.getCropController() != null);
        Device.idle(200);
        assertEquals(80 / 60f, overlay(activity).getCropAspectRatio(), 0.02);
    }

    @Test
    public void theFrameStaysInsideItsPaddingAndAboveItsMinimum() throws Exception {
        MainActivity activity = openCrop();
        CropOverlayView overlay = overlay(activity);
        View crop = activity.findViewById(R.id.civ_crop);
        // Dragging the top-left corner to (-100, -100) must leave it at CropOverlayView.padding on
        // both axes, within half a pixel.
        drag(crop, overlay.getX0(), overlay.getY0(), -100, -100);
        assertEquals(CropOverlayView.padding, overlay.getX0(), 0.5);
        assertEquals(CropOverlayView.padding, overlay.getY0(), 0.5);
        // Dragging the bottom-right corner onto the top-left would collapse the frame; both sides
        // must stay at least 63.
        drag(crop, overlay.getX1(), overlay.getY1(), overlay.getX0(), overlay.getY0());
        assertTrue(overlay.getCropWidth() >= 63 && overlay.getCropHeight() >= 63);
    }
}
