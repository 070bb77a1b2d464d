/*
 * Checks the upload and processing rules of the shared FilterProcessor. processor() takes it from
 * AppServices, records the name of each filter that finishes or fails into done and failed, and
 * sets a fresh 64 x 48 made photo as the target, which starts an upload to /preload. Tests ask for
 * filters built by filter() and compare Server.hits counts for /preload and /process before and
 * after. The cases cover caching, which of several early requests counts, how many attempts a
 * failing upload gets, what a new photo cancels, and rotating saved results.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.filter.FilterProcessor;
import io.vinci.android.filter.FilterResult;
import io.vinci.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the filter processor that the filter screen rests on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilterProcessorTest {
    /**
     * Each test waits on the sizes of these lists to know that listener callbacks have arrived.
     */
    private final List<String> done = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();

    private FilterProcessor processor() throws Exception {
        FilterProcessor processor = AppServices.getFilterProcessor();
        processor.setListener(new FilterProcessor.Listener() {
            @Override
            public void onFilterFailed(VinciFilter filter) {
                failed.add(filter.getName());
            }

            @Override
            public void onFilterDone(VinciFilter filter, FilterResult result) {
                done.add(filter.getName());
            }
        });
        // Setting the target is what starts the upload; every call in these tests passes the same
        // false, null and 0 after the file.
        processor.setTarget(FilterResult.ofFile(Device.jpegFile("photo.jpg", Device.picture(64, 48))), false, null, 0);
        return processor;
    }

    private static VinciFilter filter(int id, String name) {
        // Only the name and id matter here; the other arguments are 0 and null.
        return new VinciFilter(0, null, name, id);
    }

    @Test
    public void oneUploadServesEveryFilterAndResultsAreCached() throws Exception {
        // Counts are taken before the processor starts, so the asserts measure only the requests
        // this test causes.
        int uploads = Server.hits("/preload"), processed = Server.hits("/process");
        FilterProcessor processor = processor();
        Device.until(() -> Server.hits("/preload") == uploads + 1);
        Device.idle(100);
        // false means no cached result existed, so a request went out. The repeated Mono ask below
        // returns true and adds no /process hit.
        assertFalse(processor.processFilter(filter(1, "Mono"), 0));
        Device.until(() -> done.size() == 1);
        assertFalse(processor.processFilter(filter(3, "Negative"), 0));
        Device.until(() -> done.size() == 2);
        assertTrue(processor.processFilter(filter(1, "Mono"), 0));
        assertEquals(uploads + 1, Server.hits("/preload"));
        // One upload serves both filters: two /process hits, and /preload still at its count plus
        // one.
        assertEquals(processed + 2, Server.hits("/process"));
        Bitmap negative = BitmapFactory.decodeFile(processor.getResult(filter(3, "Negative")).rawFile.getAbsolutePath());
        // Pixel (5, 24) is in the red half, coloured 0xd64545. Inverted, that is about (41, 186,
        // 186), so green is well above 150.
        assertTrue(Color.green(negative.getPixel(5, 24)) > 150);
    }

    @Test
    public void onlyTheLastFilterAskedBeforeTheTokenIsProcessed() throws Exception {
        int processed = Server.hits("/process");
        FilterProcessor processor = processor();
        // Both asks come before the upload finishes, so Sepia replaces Mono.
        processor.processFilter(filter(1, "Mono"), 0);
        processor.processFilter(filter(2, "Sepia"), 0);
        Device.until(() -> done.size() == 1);
        // The extra 300 ms shows that no late Mono result and no second /process hit follow.
        Device.idle(300);
        assertEquals("Sepia", done.get(0));
        assertEquals(processed + 1, Server.hits("/process"));
    }

    @Test
    public void uploadsAreRetriedThreeTimesForEveryNewPhoto() throws Exception {
        StubServer server = Server.start();
        // With the server down, requests fail; the finally block resets this so later tests get a
        // working server.
        server.down = true;
        try {
            int uploads = Server.hits("/preload");
            FilterProcessor processor = processor();
            processor.processFilter(filter(1, "Mono"), 0);
            Device.until(() -> failed.size() == 1);
            // One failed ask costs four /preload requests, the first attempt plus three retries.
            assertEquals(uploads + 4, Server.hits("/preload"));

            // asked again, the same photo gets four attempts again
            processor.processFilter(filter(1, "Mono"), 0);
            Device.until(() -> failed.size() == 2);
            // Retries are counted per ask, not spent once per photo: a second ask on the same
            // photo makes four more, 8 in all.
            assertEquals(uploads + 8, Server.hits("/preload"));

            // A new target gets its own four attempts, 12 in all.
            processor.setTarget(FilterResult.ofFile(Device.jpegFile("next.jpg", Device.picture(64, 48))), false, null, 0);
            processor.processFilter(filter(1, "Mono"), 0);
            Device.until(() -> failed.size() == 3);
            assertEquals(uploads + 12, Server.hits("/preload"));

            // with no listener to tell, giving up stays quiet
            processor.setListener(null);
            processor.processFilter(filter(1, "Mono"), 0);
            // With the listener null, the four attempts still run, 16 in all, and the idle that
            // follows must pass without any callback.
            Device.until(() -> Server.hits("/preload") == uploads + 16);
            Device.idle(300);
        } finally {
            server.down = false;
        }
    }

    @Test
    public void aNewPhotoDropsTheOldUploadAndTheOldResult() throws Exception {
        FilterProcessor processor = processor();
        // the first photo's upload, cancelled by the second photo, is not retried
        processor.setTarget(FilterResult.ofFile(Device.jpegFile("second.jpg", Device.picture(64, 48))), false, null, 0);
        processor.processFilter(filter(1, "Mono"), 0);
        Device.until(() -> done.size() == 1);
        int uploads = Server.hits("/preload");
        Device.idle(2500);
        assertEquals(uploads, Server.hits("/preload"));

        // a result still being saved (Negative waits a second) when a third photo comes is dropped
        int processed = Server.hits("/process");
        VinciFilter negative = filter(3, "Negative");
        // With extra 1, Negative's response is slow. After its /process hit and 300 ms, its result
        // is still pending when the third target is set.
        negative.setExtra(1);
        processor.processFilter(negative, 0);
        Device.until(() -> Server.hits("/process") == processed + 1);
        Device.idle(300);
        processor.setTarget(FilterResult.ofFile(Device.jpegFile("third.jpg", Device.picture(64, 48))), false, null, 0);
        // A real 1.2 s sleep lets the slow response finish on the wall clock. done staying at 1
        // and a null result show it was discarded.
        Thread.sleep(1200);
        Device.idle(200);
        assertEquals(1, done.size());
        assertEquals(null, processor.getResult(negative));
    }

    @Test
    public void resultsTurnBackByTheInverseRotation() throws Throwable {
        File raw = Device.jpegFile("raw.jpg", Device.picture(40, 20));
        File flipped = Device.jpegFile("flipped.jpg", Device.picture(40, 20));
        // The same file is passed as the first two arguments, so rotate rewrites that one file,
        // and the 40 x 20 picture comes back 20 x 40.
        new FilterResult(raw, raw, null, null, null, null, null, null).rotate(90);
        Bitmap turned = BitmapFactory.decodeFile(raw.getAbsolutePath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // turned by 270: the red left half is now at the bottom
        assertTrue(Color.red(turned.getPixel(10, 35)) > 150);

        // 180 is its own inverse: the width stays 40, and the red left half ends up on the right,
        // so (35, 10) is red.
        new FilterResult(flipped, flipped, null, null, null, null, null, null).rotate(180);
        Bitmap upsideDown = BitmapFactory.decodeFile(flipped.getAbsolutePath());
        assertEquals(40, upsideDown.getWidth());
        assertTrue(Color.red(upsideDown.getPixel(35, 10)) > 150);
    }
}
