/*
 * Robolectric tests of segmentation on the filter screen. openFilters shares a generated
 * half-white, half-black JPEG with MainActivity and waits for a FilterScreen. runService then runs
 * the TensorFlowInitService that the screen started, so the model can be downloaded. The tests
 * check that the model is fetched once, that a failed download leaves no partial file and is
 * retried, and that the segment button's pulse stops once the screen is left. The last test
 * samples two points of saved pictures to check how the segment button switches the filter between
 * the whole picture and each of its two parts.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import io.vinci.android.filter.FilterResult;
import io.vinci.android.storage.ModelFileStore;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.widget.FilterSegmentView;
import io.vinci.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SegmentationTest {

    /** A picture made by the test: a white object on the left half, black background on the right. */
    static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // Columns 0 to 159 are white and the rest stay black, so x = 40 lies on the object and x =
        // 280 on the background. These are the two points the tests sample.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 160; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        return bitmap;
    }

    static MainActivity openFilters() throws Exception {
        Device.grantPermissions();
        Device.catalogue();
        File shared = Device.jpegFile("object.jpg", picture());
        // The picture arrives the way a share from another app would, as an ACTION_SEND with a
        // file URI in EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        intent.setClass(VinciApp.getInstance(), MainActivity.class);
        MainActivity activity = Device.open(intent).get();
        // Opening the screen goes on after the activity starts, so the method waits until the
        // router's top screen is a FilterScreen.
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        return activity;
    }

    /** Runs the service the screen started, as the device would. */
    static void runService() {
        // Robolectric records started services without running them. The recorded intent is
        // checked to be for TensorFlowInitService and then run with startId 1.
        Intent started = shadowOf(VinciApp.getInstance()).getNextStartedService();
        assertEquals(TensorFlowInitService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TensorFlowInitService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theModelIsDownloadedOnceWithProgressShown() throws Exception {
        int downloads = Server.hits("/model");
        openFilters();
        runService();
        File model = ModelFileStore.getModelFile(1);
        // The file is only checked once it holds more than 100 bytes, which is taken as the sign
        // that the download has been written.
        Device.until(() -> model.length() > 100);
        assertEquals(downloads + 1, Server.hits("/model"));
        assertEquals(Server.start().model.length, model.length());
        // Showing progress needs a notification channel, so at least one must exist after the
        // download.
        assertNotEquals(0, shadowOf((android.app.NotificationManager) VinciApp.getInstance()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());

        // The service is started again only after its isLoading flag reads false, this time with
        // startId 2. The model request count must not grow, because the file is already in place.
        Device.until(() -> !(Boolean) CameraScreenTest.field(null, TensorFlowInitService.class, "isLoading"));
        Robolectric.buildService(TensorFlowInitService.class).create().startCommand(0, 2);
        Device.idle(500);
        assertEquals(downloads + 1, Server.hits("/model"));
    }

    @Test
    public void aFailedDownloadCleansUpAndRetries() throws Exception {
        openFilters();
        StubServer server = Server.start();
        // While down is set, the test server answers every request with 503. It is cleared in
        // finally so that the retry below, and later tests, can reach the server.
        server.down = true;
        int downloads = Server.hits("/model");
        File model = ModelFileStore.getModelFile(1);
        try {
            runService();
            // Two more /model requests mean the failed first attempt was followed by at least one
            // retry.
            Device.until(() -> Server.hits("/model") >= downloads + 2);
            // A failed download may leave no file or an empty one, but never partial data.
            assertFalse(model.exists() && model.length() > 0);
        } finally {
            server.down = false;
        }
        // Once the server is back, a retry completes the download.
        Device.until(() -> model.length() > 100);
    }

    @Test
    public void theButtonsShakeHintStopsWhenTheScreenIsLeft() throws Exception {
        MainActivity activity = openFilters();
        // A mask file on the filter processor means segmentation of the shared picture has
        // finished, which the segment view needs.
        Device.until(() -> CameraScreenTest.field(AppServices.getFilterProcessor(), "maskFile") != null);
        FilterScreenTest.tap(activity, 3);
        FilterSegmentView segments = FilterScreenTest.segmentView(activity);
        Device.until(() -> CameraScreenTest.field(segments, "pulseAnimator") != null);
        activity.onBackPressed();
        Device.idle(300);
        Object last = CameraScreenTest.field(segments, "pulseAnimator");
        Device.idle(3500);
        // A hint that kept running would put a new animator in the field. The same reference 300
        // ms and 3.8 s after leaving shows that none was started in between.
        assertSame(last, CameraScreenTest.field(segments, "pulseAnimator"));
    }

    @Test
    public void theSegmentButtonCyclesWholeBackgroundObjectAndSavingKeepsTheCycle() throws Exception {
        MainActivity activity = openFilters();
        Device.until(() -> CameraScreenTest.field(AppServices.getFilterProcessor(), "maskFile") != null);
        File mask = (File) CameraScreenTest.field(AppServices.getFilterProcessor(), "maskFile");
        Bitmap maskBitmap = BitmapFactory.decodeFile(mask.getAbsolutePath());
        assertEquals(320, maskBitmap.getWidth());
        assertEquals(240, maskBitmap.getHeight());
        // The mask is opaque where the picture is bright and transparent where it is dark. Here
        // that is alpha 255 at (40, 120) on the white half and 0 at (280, 120) on the black half.
        assertEquals(255, Color.alpha(maskBitmap.getPixel(40, 120)));
        assertEquals(0, Color.alpha(maskBitmap.getPixel(280, 120)));

        FilterScreenTest.tap(activity, 3);
        Device.idle(500);
        // the segment button fades in with its icon drawn
        android.widget.ImageView button = (android.widget.ImageView) CameraScreenTest.field(FilterScreenTest.segmentView(activity), "segmentButton");
        assertEquals(1f, button.getAlpha(), 0.01);
        assertEquals(255, button.getImageAlpha());
        String[] saved = new String[3];
        for (int cycle = 0; cycle < 3; cycle++) {
            Bitmap file = BitmapFactory.decodeFile(FilterScreenTest.save(activity).getAbsolutePath());
            // Each saved picture is reduced to the shade at the object point and the background
            // point. For example, the negative of the whole picture turns white into black and
            // black into white, giving "black|white".
            saved[cycle] = (Color.red(file.getPixel(40, 120)) > 128 ? "white" : "black") + "|"
                    + (Color.red(file.getPixel(280, 120)) > 128 ? "white" : "black");
            FilterScreenTest.segmentView(activity).onSegmentTap();
            Device.idle(500);
        }
        // the negative filter over the whole picture, then over one part only, then the other
        assertEquals("black|white", saved[0]);
        // A negative on the object alone gives black|black, and on the background alone gives
        // white|white. The test accepts either order.
        assertTrue(saved[1].equals("white|white") && saved[2].equals("black|black")
                || saved[1].equals("black|black") && saved[2].equals("white|white"));

        // a result without its parts has them made from the mask on demand; one still being made
        // when the next result comes is dropped
        FilterResult negative = AppServices.getFilterProcessor().getResult(FilterScreenTest.filterAt(activity, 3));
        // The copy keeps the negative result's files and the mask but passes null for the four
        // arguments between them, so the view has no ready-made parts.
        FilterResult whole = new FilterResult(negative.baseFile, negative.rawFile, negative.filteredFile, null, null, null, null, mask);
        FilterSegmentView segments = FilterScreenTest.segmentView(activity);
        segments.setFilterResponse(whole);
        // The tap starts making a part for the first result, and the second setFilterResponse
        // arrives while that work may still run. Thread.sleep gives work off the main thread real
        // time to finish before Device.idle, and backgroundFilterUri must stay null.
        segments.onSegmentTap();
        segments.setFilterResponse(whole);
        Thread.sleep(500);
        Device.idle(300);
        assertEquals(null, CameraScreenTest.field(segments, "backgroundFilterUri"));
        // the part made on demand is the one saved: one shade, not the whole picture's two
        segments.onSegmentTap();
        Device.until(() -> CameraScreenTest.field(segments, "backgroundFilterUri") != null);
        Device.idle(500);
        Bitmap part = BitmapFactory.decodeFile(FilterScreenTest.save(activity).getAbsolutePath());
        // With only one part changed, the object and background points end up the same shade,
        // unlike the whole picture's black and white.
        assertEquals(Color.red(part.getPixel(40, 120)) > 128, Color.red(part.getPixel(280, 120)) > 128);
    }
}
