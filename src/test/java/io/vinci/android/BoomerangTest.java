/*
 * Robolectric tests of the hold-to-record clip flow. A pass-through H.264 encoder counts the
 * frames it receives. A fake camera is fed synthetic NV21 preview frames while the shutter is
 * held. The helpers chain together: openCamera installs the encoder and loads the catalogue, and
 * record then waits for the filter screen to hold the recorded clip. The tests then check
 * forward-and-back playback, clip filters, export to MP4 and sharing, the clip file format, and
 * that recording is off when the catalogue disables it.
 */
package io.vinci.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.View;

import io.vinci.android.boomerang.BoomerangFile;
import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.boomerang.FileCache;
import io.vinci.android.camera.cameraapi.CameraHolder;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.view.ImageCycleView;
import io.vinci.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BoomerangTest {
    /** Frames that went through the device's video encoder. */
    static final AtomicInteger encoded = new AtomicInteger();

    /** The camera screen with the catalogue loaded and an H.264 encoder on the device. */
    static MainActivity openCamera() {
        // The counter is static, so it is reset for each camera opened; otherwise counts would
        // carry over between tests.
        encoded.set(0);
        // Registers the encoder with input and output buffer sizes of 4 << 20, which is 4 MiB.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20,
                (in, out) -> {
                    // Only non-empty input buffers are counted, so the tally reflects buffers that
                    // carry frame data.
                    if (in.remaining() > 0) {
                        encoded.incrementAndGet();
                    }
                    // The output is a straight copy of the input, so this encoder does no real
                    // compression.
                    out.put(in);
                }));
        Device.catalogue();
        return CameraScreenTest.openCamera(1);
    }

    /** An NV21 frame of the preview size: dark on the left half, light on the right. */
    static byte[] frame(int width, int height) {
        // NV21 holds a full-resolution luma plane followed by interleaved chroma at a quarter of
        // the size, so w·h·3/2 bytes in all. At 640×480 that is 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is 40 on the left half and 220 on the right.
                frame[y * width + x] = (byte) (x < width / 2 ? 40 : 220);
            }
        }
        // Every chroma byte is 128, the neutral value, so the frame is grey with no colour.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** Holds the shutter and feeds the preview for a second. */
    static MainActivity record() throws Exception {
        MainActivity activity = openCamera();
        // A long click on the shutter starts recording rather than taking a photo.
        activity.findViewById(R.id.sb_shutter).performLongClick();
        Device.idle(600);
        Camera camera = CameraScreenTest.camera(CameraScreenTest.cameraView(activity));
        Camera.Size size = CameraHolder.instance().getParameters().getPreviewSize();
        // The loop feeds 14 frames about 80 ms apart, roughly a second of preview.
        for (int i = 0; i < 14; i++) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
            Thread.sleep(80);
        }
        // The filter screen may appear before its clip is ready, so the test waits for both in
        // turn.
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        Device.until(() -> CameraScreenTest.field(Screens.top(activity), "clip") != null);
        return activity;
    }

    static ImageCycleView cycle(MainActivity activity) {
        return (ImageCycleView) CameraScreenTest.field(Screens.top(activity), "cycleView");
    }

    @Test
    public void holdRecordsAClipThatPlaysForwardAndBack() throws Exception {
        MainActivity activity = record();
        File clip = (File) CameraScreenTest.field(Screens.top(activity), "clip");
        assertTrue(clip.getName().endsWith(".bmg"));
        // The .bmg file holds exactly the configured number of frames.
        assertEquals(BoomerangProcessor.getFrameCount(), BoomerangFile.extractFrames(clip).size());
        Device.until(() -> (Boolean) CameraScreenTest.field(cycle(activity), "loaded"));
        // seen starts at 0 and keeps the lowest currentFrame seen over 30 steps of 50 ms. The
        // check expects the cycle view's frame index to go below zero within that 1.5 s.
        int seen = 0;
        for (int step = 0; step < 30; step++) {
            Device.idle(50);
            seen = Math.min(seen, (Integer) CameraScreenTest.field(cycle(activity), "currentFrame"));
        }
        assertTrue(seen < 0);
        assertEquals(View.GONE, activity.findViewById(R.id.pv_loader).getVisibility());
    }

    @Test
    public void aClipFilterPlaysTheServersFramesAndTheOriginalTheRecording() throws Exception {
        MainActivity activity = record();
        Device.idle(300);
        // Taps the filter at position 2 in the strip, which the test expects to produce a new clip
        // from the server.
        FilterScreenTest.tap(activity, 2);
        // The filtered clip is shown once shownClip stops being the recorded clip.
        Device.until(() -> !CameraScreenTest.field(Screens.top(activity), "shownClip").equals(CameraScreenTest.field(Screens.top(activity), "clip")));
        File filtered = (File) CameraScreenTest.field(Screens.top(activity), "shownClip");
        ArrayList<File> frames = FileCache.getFrames(filtered);
        Bitmap sepia = BitmapFactory.decodeFile(frames.get(0).getAbsolutePath());
        int pixel = sepia.getPixel(sepia.getWidth() / 2, sepia.getHeight() / 2);
        // In the middle of the first filtered frame, red must exceed blue by more than 20, which
        // the test takes as a sepia tone on the grey input.
        assertTrue(Color.red(pixel) > Color.blue(pixel) + 20);

        // Position 0 brings back the recorded clip itself.
        FilterScreenTest.tap(activity, 0);
        Device.until(() -> CameraScreenTest.field(Screens.top(activity), "shownClip").equals(CameraScreenTest.field(Screens.top(activity), "clip")));
    }

    @Test
    public void saveRendersFourLoopsToAnMp4AndSharesIt() throws Exception {
        MainActivity activity = record();
        ShadowToast.reset();
        activity.findViewById(R.id.tv_right).performClick();
        Device.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.label_file_save_in_gallery), ShadowToast.getTextOfLatestToast());
        int n = BoomerangProcessor.getFrameCount();
        // Each loop plays n frames forward and n−2 back, skipping the repeated end frames, and
        // there are four loops. With n=10 that is 4·18=72 encoded frames.
        assertEquals(4 * (2 * n - 2), encoded.get());
        File clip = (File) CameraScreenTest.field(Screens.top(activity), "clip");
        // The MP4 path is derived from the clip file.
        File video = FileCache.getOutput(clip);
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);

        activity.findViewById(R.id.tv_share).performClick();
        Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        // Sharing reuses the saved video, so nothing more passes through the encoder.
        assertEquals(4 * (2 * n - 2), encoded.get());
    }

    @Test
    public void clipFilesReadBackTheFramesWritten() throws Exception {
        File file = new File(VinciApp.getInstance().getCacheDir(), "clip.bmg");
        // The writer must be opened before frames are written and closed afterwards for the file
        // to read back.
        BoomerangFile.BoomerangWriter writer = new BoomerangFile.BoomerangWriter(file);
        writer.open();
        // Two JPEGs of different shapes, 16×8 and 8×16.
        byte[][] frames = {Device.jpeg(Device.picture(16, 8)), Device.jpeg(Device.picture(8, 16))};
        for (byte[] frame : frames) {
            writer.writeFrame(frame);
        }
        writer.close();
        ArrayList<File> read = BoomerangFile.extractFrames(file);
        assertEquals(2, read.size());
        for (int i = 0; i < frames.length; i++) {
            // Each extracted frame must match the written bytes exactly and in order.
            assertArrayEquals(frames[i], java.nio.file.Files.readAllBytes(read.get(i).toPath()));
        }
    }

    @Test
    public void disabledByTheCatalogueTheHoldDoesNothing() throws Exception {
        StubServer server = Server.start();
        server.boomerangEnabled = false;
        try {
            Device.catalogue();
            // a refresh of the catalogue (tried again if work left over from an earlier test
            // cancels it)
            for (int attempt = 0; attempt < 5 && BoomerangProcessor.isEnabled(); attempt++) {
                // Forces a new catalogue fetch. There are up to 5 attempts, each waiting up to
                // 100×20 ms (2 s) for the disabled flag to take effect.
                AppServices.getFilterRepository().resetLoading();
                AppServices.getFilterRepository().getPhotoFilters();
                for (int wait = 0; wait < 100 && BoomerangProcessor.isEnabled(); wait++) {
                    // Idling the main looper runs whatever the fetch has posted back to it.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            assertFalse(BoomerangProcessor.isEnabled());
            MainActivity activity = CameraScreenTest.openCamera(1);
            // With boomerang disabled, the video tooltip is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.tv_video_tooltip).getVisibility());
            activity.findViewById(R.id.sb_shutter).performLongClick();
            Device.idle(1500);
            // After a long press and 1.5 s, the screen stack still holds only the camera screen,
            // so no recording started.
            assertEquals(1, Screens.stack(activity).size());
        } finally {
            // The stub server is shared, so the flag is restored even if an assertion fails.
            server.boomerangEnabled = true;
        }
    }
}
