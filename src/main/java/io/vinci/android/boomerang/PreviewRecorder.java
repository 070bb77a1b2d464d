/*
 * Camera preview callback that copies frames until both a minimum frame count and a minimum time
 * have been reached, then unregisters itself and hands the list to the listener. The two limits
 * are read from BoomerangProcessor when the recorder is constructed.
 */
package io.vinci.android.boomerang;

import android.hardware.Camera;

import java.util.ArrayList;

public class PreviewRecorder implements Camera.PreviewCallback {

    private final FrameListener listener;
    private final int minFrames = BoomerangProcessor.getFrameCount();
    private final long minDuration = BoomerangProcessor.getDurationMs();
    private final ArrayList<byte[]> frames = new ArrayList<>();
    private long startTime;

    public PreviewRecorder(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long time = System.currentTimeMillis() - startTime;
        // With default settings this keeps at least 10 frames and 800 ms. The frame that satisfies
        // both limits is not stored.
        if (time < minDuration || frames.size() < minFrames) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            frames.add(copy);
        } else {
            camera.setPreviewCallback(null);
            listener.onFramesCollected(frames);
        }
    }

    public interface FrameListener {
        void onFramesCollected(ArrayList<byte[]> frames);
    }
}
