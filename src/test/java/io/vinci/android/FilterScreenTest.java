/*
 * Runs the filter screen under Robolectric, opened by sharing a made JPEG into MainActivity with
 * ACTION_SEND. tap clicks a strip item and waits until the shared FilterProcessor holds that
 * filter's result. filterAt and segmentView read private fields through CameraScreenTest.field.
 * save presses the right-hand button and returns the newest file in Pictures/Vinci. Tests cover
 * opening, the loader, hold to compare, saving with and without the watermark, the share buttons,
 * and the error shown when the server is down.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.filter.FilterResult;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.widget.FilterSegmentView;
import io.vinci.android.util.WatermarkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterScreenTest {

    /** A shared picture (320 x 240, red left, blue right) opens the filter screen. */
    static MainActivity openFilters() throws Exception {
        Device.grantPermissions();
        File shared = Device.jpegFile("shared.jpg", Device.picture(320, 240));
        // EXTRA_STREAM carries a file URI, and setClass delivers the share straight to
        // MainActivity rather than through a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        intent.setClass(VinciApp.getInstance(), MainActivity.class);
        MainActivity activity = Device.open(intent).get();
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        // The 200 ms idle lets the strip bind its view holders, which tap looks up by position.
        Device.idle(200);
        return activity;
    }

    static RecyclerView strip(MainActivity activity) {
        return activity.findViewById(R.id.rv_filters);
    }

    /** Taps a filter of the strip and waits for its result. */
    static FilterResult tap(MainActivity activity, int position) {
        Device.idle(50);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so an
        // unbound item makes this line throw; the short idle before it gives the strip a pass
        // first.
        strip(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        VinciFilter filter = filterAt(activity, position);
        // The wait ends as soon as the processor holds a result; the 200 ms after it lets the
        // screen update from that result.
        Device.until(() -> AppServices.getFilterProcessor().getResult(filter) != null);
        Device.idle(200);
        return AppServices.getFilterProcessor().getResult(filter);
    }

    static VinciFilter filterAt(MainActivity activity, int position) {
        // The unchecked cast expects the adapter's items field to be a List of VinciFilter in
        // strip order.
        return ((java.util.List<VinciFilter>) CameraScreenTest.field(strip(activity).getAdapter(), "items")).get(position);
    }

    static FilterSegmentView segmentView(MainActivity activity) {
        return (FilterSegmentView) CameraScreenTest.field(Screens.top(activity), "segmentView");
    }

    @Test
    public void opensWithThePhotoTheCatalogueAndTheUpload() throws Exception {
        int uploads = Server.hits("/preload");
        MainActivity activity = openFilters();
        Device.until(() -> Server.hits("/preload") == uploads + 1);
        // The catalogue fills five strip entries, with Mono at position 1. Position 0 is the
        // original, as a later tap shows.
        assertEquals(5, strip(activity).getAdapter().getItemCount());
        assertEquals("Mono", filterAt(activity, 1).getName());
        // The loader stays hidden until a filter is tapped.
        assertEquals(View.GONE, activity.findViewById(R.id.pv_loader).getVisibility());
    }

    @Test
    public void aFilterShowsTheServersResultTheOriginalAndHoldShowsThePhoto() throws Exception {
        MainActivity activity = openFilters();
        strip(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        // This first click, made outside tap, shows the loader at once; tap then clicks the same
        // item again and waits for Sepia's result.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pv_loader).getVisibility());
        FilterResult sepia = tap(activity, 2);
        // the loader's animation draws the same picture for the same frame, however often drawn
        io.vinci.android.ui.view.FrescoMaskImageView progress = activity.findViewById(R.id.iv_progress);
        // Drawing waits until the private maskReady flag is true.
        Device.until(() -> (Boolean) CameraScreenTest.field(progress, "maskReady"));
        // With frame 1 and transition 0.5 fixed, two draws into fresh bitmaps must match pixel for
        // pixel. Each draw therefore depends only on these values, not on how many times it has
        // run.
        progress.setFrame1(1);
        progress.setFrameTransition(0.5f);
        Bitmap[] drawn = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            drawn[i] = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
            progress.draw(new android.graphics.Canvas(drawn[i]));
        }
        assertTrue(drawn[0].sameAs(drawn[1]));
        Bitmap result = BitmapFactory.decodeFile(sepia.rawFile.getAbsolutePath());
        // A quarter across is the red half; sepia keeps red above blue there.
        int pixel = result.getPixel(result.getWidth() / 4, result.getHeight() / 2);
        assertTrue(Color.red(pixel) > Color.blue(pixel));
        assertEquals(View.GONE, activity.findViewById(R.id.pv_loader).getVisibility());

        FilterResult original = tap(activity, 0);
        // For the original, the raw file is the base photo itself.
        assertEquals(original.baseFile, original.rawFile);

        FilterSegmentView segments = segmentView(activity);
        long down = SystemClock.uptimeMillis();
        // Holding a finger on the segment view fades it to alpha 0 within 400 ms, showing the
        // photo. Lifting, with the same down time so both events form one gesture, brings alpha
        // back to 1.
        segments.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Device.idle(400);
        assertEquals(0f, segments.getAlpha(), 0.01);
        segments.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 50, 50, 0));
        Device.idle(400);
        assertEquals(1f, segments.getAlpha(), 0.01);
    }

    static File save(MainActivity activity) {
        // The toast is cleared first so that the wait below ends only on this save's toast.
        ShadowToast.reset();
        activity.findViewById(R.id.tv_right).performClick();
        Device.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.label_file_save_in_gallery), ShadowToast.getTextOfLatestToast());
        File newest = null;
        for (File file : new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/Vinci").listFiles()) {
            // Names are compared as strings, so the file whose name sorts last counts as the
            // newest.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    @Test
    public void saveWritesAJpegToTheGalleryWithTheWatermarkOnlyWhenItIsOn() throws Exception {
        MainActivity activity = openFilters();
        tap(activity, 1);
        // The watermark setting is read at save time, so saving the same Mono result twice gives
        // one marked file and one plain one.
        WatermarkSettings.setWatermarkEnabled(true);
        Bitmap marked = BitmapFactory.decodeFile(save(activity).getAbsolutePath());
        WatermarkSettings.setWatermarkEnabled(false);
        File plainFile = save(activity);
        Bitmap plain = BitmapFactory.decodeFile(plainFile.getAbsolutePath());
        assertEquals(320, plain.getWidth());
        assertTrue(plainFile.getName().endsWith(".jpg"));
        // the watermark sits in the bottom-right corner; the filter (grey) is the same elsewhere
        int x = plain.getWidth() - 30, y = plain.getHeight() - 15;
        assertTrue(Color.red(marked.getPixel(x, y)) > Color.red(plain.getPixel(x, y)) + 60);
        assertEquals(Color.red(plain.getPixel(20, 20)), Color.red(marked.getPixel(20, 20)), 8);
        assertEquals(Color.red(plain.getPixel(x, y)), Color.blue(plain.getPixel(x, y)), 8);

        // the same settings after a change of filter save the new filter's picture, in the photo's
        // colours: negative's brightness gives a saturated red where Mono gave grey
        tap(activity, 3);
        File negativeFile = save(activity);
        // A changed filter writes a new file instead of reusing the earlier save.
        assertNotEquals(plainFile, negativeFile);
        int turned = BitmapFactory.decodeFile(negativeFile.getAbsolutePath()).getPixel(20, 20);
        // (20, 20) is in the photo's red half; after negative, red there must exceed blue by more
        // than 100.
        assertTrue(Color.red(turned) > Color.blue(turned) + 100);
    }

    @Test
    public void sharesGoToTheirAppsAndAMissingAppSaysSo() throws Exception {
        MainActivity activity = openFilters();
        tap(activity, 1);
        activity.findViewById(R.id.tv_share).performClick();
        Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The general share button starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.tv_share_vk).performClick();
        Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent vk = shadowOf(activity).getNextStartedActivity();
        // The VK button targets its package directly. Masking with both flags checks that NEW_TASK
        // and the read-URI grant are both set, whatever other flags are present.
        assertEquals("com.vkontakte.android", vk.getPackage());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, vk.getFlags() & flags);

        // VK is checked before this switch, while any start still succeeds. With checkActivities
        // on, starting an intent that no installed app handles fails, so each of the four buttons
        // must show the not-installed toast.
        shadowOf(VinciApp.getInstance()).checkActivities(true);
        for (int id : new int[]{R.id.tv_share_instagram, R.id.tv_share_instagram_story, R.id.tv_share_facebook, R.id.tv_share_facebook_story}) {
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            Device.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withTheServerDownTheLoaderStopsWithAnError() throws Exception {
        MainActivity activity = openFilters();
        // The server goes down after the screen has opened, so only the filter request fails. The
        // loader must hide, the service-unavailable toast must appear, and the screen must stay
        // open; the finally block brings the server back.
        Server.start().down = true;
        try {
            ShadowToast.reset();
            strip(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
            Device.until(() -> activity.findViewById(R.id.pv_loader).getVisibility() == View.GONE);
            assertEquals(activity.getString(R.string.error_service_unavailable), ShadowToast.getTextOfLatestToast());
            assertNotEquals(null, Screens.top(activity));
        } finally {
            Server.start().down = false;
        }
    }
}
