/*
 * Covers the older crop and image fragments. In crop that means loading, the grid and rotation,
 * plus picked and unreadable pictures. In the image fragment it means the filter list, uploads and
 * processing counted per server path, the before-and-after view, sharing and saving. openCrop
 * chains permissions, cameras, gallery rows and OldActivityTest.open(), taps strip position 1 and
 * waits for the crop fragment's isLoaded flag. openImage adds the next button to reach the image
 * fragment. Server hit counts are read before actions and compared relatively, since they carry
 * over between tests.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.vinci.android.model.FileService;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.ui.fragment.CameraFragmentNew;
import io.vinci.android.ui.fragment.CropFragment;
import io.vinci.android.ui.fragment.ImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The older generation's crop and image fragments against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldImageTest {

    /** The old host with the gallery's first photo (80 x 60) opened in the crop fragment. */
    static io.vinci.android.ui.activity.MainActivity openCrop() throws Exception {
        Device.grantPermissions();
        Device.cameras(1);
        GalleryTest.photos();
        io.vinci.android.ui.activity.MainActivity activity = OldActivityTest.open();
        RecyclerView strip = activity.findViewById(R.id.galleryPreview);
        Device.until(() -> strip.findViewHolderForAdapterPosition(1) != null);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Device.until(() -> OldActivityTest.shown(activity) instanceof CropFragment);
        // The crop fragment's private isLoaded flag must be true before the buttons act on a
        // loaded picture.
        Device.until(() -> (Boolean) CameraScreenTest.field(OldActivityTest.shown(activity), "isLoaded"));
        Device.idle(200);
        return activity;
    }

    static io.vinci.android.ui.activity.MainActivity openImage() throws Exception {
        io.vinci.android.ui.activity.MainActivity activity = openCrop();
        // next_btn moves from crop to the image fragment, where FileService's bitmap then holds
        // the cropped picture.
        activity.findViewById(R.id.next_btn).performClick();
        Device.until(() -> OldActivityTest.shown(activity) instanceof ImageFragment);
        Device.idle(300);
        return activity;
    }

    /** A short touch, as the filter strip's items take it. */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // Both events land at (5, 5), inside any laid-out item, with the up 50 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void cropLoadsTogglesTheGridTurnsAndCropsSquare() throws Exception {
        io.vinci.android.ui.activity.MainActivity activity = openCrop();
        View grid = activity.findViewById(R.id.grid_btn);
        // gridMode flips between two values: from 0 a click gives 1 and from 1 it gives 0, hence 1
        // - gridMode.
        int gridMode = (Integer) CameraScreenTest.field(OldActivityTest.shown(activity), "gridMode");
        grid.performClick();
        assertEquals(1 - gridMode, CameraScreenTest.field(OldActivityTest.shown(activity), "gridMode"));

        FileService files = ApiHelper.getFileService();
        // One rotate click must leave ORIENTATION_ROTATE_270 in the EXIF of the file FileService's
        // URI points to.
        activity.findViewById(R.id.rotate_btn).performClick();
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
                new ExifInterface(files.getImageUri().getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        activity.findViewById(R.id.next_btn).performClick();
        Device.until(() -> OldActivityTest.shown(activity) instanceof ImageFragment);
        android.graphics.Bitmap cropped = files.getImageBitmap();
        // After next, the stored bitmap is square and at most 1080 on a side.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(cropped.getWidth() <= 1080);
    }

    @Test
    public void aPickedPictureCropsUprightAndAnUnreadableOneReturnsWithAnError() throws Exception {
        Device.grantPermissions();
        Device.cameras(1);
        io.vinci.android.ui.activity.MainActivity activity = OldActivityTest.open();
        // A file URI that doesn't exist must give the cannot-open toast and end back on the camera
        // fragment.
        activity.onActivityResult(39, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere/picture.jpg"))));
        Device.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_cannot_open_file), ShadowToast.getTextOfLatestToast());
        Device.until(() -> OldActivityTest.shown(activity) instanceof CameraFragmentNew);

        // stored sideways (red left, blue right) with EXIF "rotate 90": upright, red is on top
        File sideways = Device.jpegFile("sideways.jpg", Device.picture(80, 60));
        // The orientation tag is written into the file itself, which is then served through a
        // content URI.
        ExifInterface exif = new ExifInterface(sideways.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver answers this URI with a fresh stream of the file on each
        // open; a missing file fails the test through AssertionError.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new java.io.FileInputStream(sideways);
            } catch (java.io.FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        activity.onActivityResult(39, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        Device.until(() -> OldActivityTest.shown(activity) instanceof CropFragment && (Boolean) CameraScreenTest.field(OldActivityTest.shown(activity), "isLoaded"));
        Device.idle(200);
        activity.findViewById(R.id.next_btn).performClick();
        Device.until(() -> OldActivityTest.shown(activity) instanceof ImageFragment);
        android.graphics.Bitmap cropped = ApiHelper.getFileService().getImageBitmap();
        // Samples a quarter of the way across, at a quarter and at three quarters of the height.
        // The 60 margins require red clearly dominant on top and blue below.
        int top = cropped.getPixel(cropped.getWidth() / 4, cropped.getHeight() / 4);
        int bottom = cropped.getPixel(cropped.getWidth() / 4, cropped.getHeight() * 3 / 4);
        assertTrue(Color.red(top) > Color.blue(top) + 60);
        assertTrue(Color.blue(bottom) > Color.red(bottom) + 60);

        // the app is closed while an unreadable picture is still loading: nothing happens after
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        // The stream's read blocks on the latch until after the activity is destroyed, then throws
        // IOException, so the load fails only once the fragment is gone. The interrupt flag is
        // restored if the wait is interrupted.
        Uri slow = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(slow, () -> new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new java.io.IOException("unreadable");
            }
        });
        activity.onActivityResult(39, android.app.Activity.RESULT_OK, new Intent().setData(slow));
        Device.until(() -> OldActivityTest.shown(activity) instanceof CropFragment);
        // The activity is destroyed first and the read released after; the sleep and idle give the
        // failing load time to finish, and the test passes if nothing throws.
        OldActivityTest.controller.pause().stop().destroy();
        closed.countDown();
        Thread.sleep(1000);
        Device.idle(300);
    }

    /** The colour the window shows left of the middle of the (square) picture. */
    static int drawn(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The whole decor view is drawn into an ARGB_8888 bitmap, then sampled at the box's
        // vertical middle, left of centre by a quarter of the box's smaller side. For a 1080 x
        // 1200 box the point is 540 - 270 = 270 pixels from its left edge.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        View box = activity.findViewById(R.id.imageBox);
        int[] at = new int[2];
        box.getLocationInWindow(at);
        return bitmap.getPixel(at[0] + box.getWidth() / 2 - Math.min(box.getWidth(), box.getHeight()) / 4, at[1] + box.getHeight() / 2);
    }

    @Test
    public void imageScreenListsFiltersUploadsOnceAndShowsTheWatermarkedResult() throws Exception {
        // Counts for the three paths are taken first, since they accumulate across tests.
        int lists = Server.hits("/list"), uploads = Server.hits("/preload"), processed = Server.hits("/process");
        io.vinci.android.ui.activity.MainActivity activity = openImage();
        RecyclerView filters = activity.findViewById(R.id.filters);
        // Four filters must be listed, with at least one new /list hit and exactly one new
        // /preload upload of the photo.
        Device.until(() -> filters.getAdapter().getItemCount() == 4);
        assertTrue(Server.hits("/list") > lists);
        Device.until(() -> Server.hits("/preload") == uploads + 1);

        Device.until(() -> filters.findViewHolderForAdapterPosition(1) != null);
        tap(filters.findViewHolderForAdapterPosition(1).itemView);
        // Tapping filter 1 makes one /process call. The upload count stays at one more than
        // before, so processing reuses the uploaded photo.
        Device.until(() -> Server.hits("/process") == processed + 1);
        ImageView filtered = activity.findViewById(R.id.filteredImage);
        Device.until(() -> activity.findViewById(R.id.ll_share_panel).getVisibility() == View.VISIBLE);
        assertNotNull(((BitmapDrawable) filtered.getDrawable()).getBitmap());
        assertEquals(uploads + 1, Server.hits("/preload"));

        // the window shows the result (sepia), a hold the photo (red), release the result again
        int result = drawn(activity);
        // The sepia result has red and green under 60 apart. Holding the image shows the red
        // photo, over 100 apart, and after release the pixel equals the result exactly.
        assertTrue(Color.red(result) - Color.green(result) < 60);
        long down = SystemClock.uptimeMillis();
        filtered.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Device.idle(400);
        int held = drawn(activity);
        assertTrue(Color.red(held) - Color.green(held) > 100);
        filtered.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        Device.idle(400);
        assertEquals(result, drawn(activity));

        // The back button returns from the image fragment to the crop fragment.
        activity.findViewById(R.id.back).performClick();
        Device.until(() -> OldActivityTest.shown(activity) instanceof CropFragment);
    }

    @Test
    public void withTheServerDownEveryUploadIsTriedFourTimes() throws Exception {
        // init runs first so the filter service exists without opening any screen.
        ApiHelper.init(VinciApp.getInstance());
        io.vinci.android.model.FilterService service = ApiHelper.getFilterService();
        // down is reset in the finally block so that later tests see a working server even if this
        // one fails.
        Server.start().down = true;
        try {
            int uploads = Server.hits("/preload");
            service.preloadPhoto(Uri.fromFile(Device.jpegFile("up.jpg", Device.picture(40, 30))));
            // One preload call makes four tries, giving uploads + 4; the idle lets the retries
            // settle before the next call.
            Device.until(() -> Server.hits("/preload") == uploads + 4);
            Device.idle(2500);
            // a filter asked for afterwards starts a fresh upload of the photo, tried four times
            service.processPhoto(new io.vinci.android.api.model.VinciFilter(0, null, "Mono", 1));
            Device.until(() -> Server.hits("/preload") == uploads + 8);
        } finally {
            Server.start().down = false;
        }
    }

    @Test
    public void sharesAndSaveAfterTheWritePermission() throws Exception {
        io.vinci.android.ui.activity.MainActivity activity = openImage();
        RecyclerView filters = activity.findViewById(R.id.filters);
        Device.until(() -> filters.findViewHolderForAdapterPosition(2) != null);
        // Filter 2 is applied so that the share panel appears.
        tap(filters.findViewHolderForAdapterPosition(2).itemView);
        Device.until(() -> activity.findViewById(R.id.ll_share_panel).getVisibility() == View.VISIBLE);

        // The first two share buttons each start an intent for a fixed app package and the
        // standard button starts a chooser. The last one shows app_not_installed when its app is
        // absent.
        activity.findViewById(R.id.shareVk).performClick();
        assertEquals("com.vkontakte.android", shadowOf(activity).getNextStartedActivity().getPackage());
        activity.findViewById(R.id.shareInsta).performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
        activity.findViewById(R.id.shareStandart).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowToast.reset();
        activity.findViewById(R.id.shareFb).performClick();
        assertEquals(activity.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());

        // With the write permission denied, saving asks for it and writes nothing. Once it is
        // granted, a second tap shows the saved toast and adds exactly one file.
        shadowOf(VinciApp.getInstance()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int saved = OldActivityTest.galleryFiles().length;
        activity.findViewById(R.id.shareLocal).performClick();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(saved, OldActivityTest.galleryFiles().length);
        Device.grantPermissions();
        activity.findViewById(R.id.shareLocal).performClick();
        assertEquals(activity.getString(R.string.label_file_save_in_gallery), ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, OldActivityTest.galleryFiles().length);
    }
}
