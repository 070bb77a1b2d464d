/*
 * Turns a sequence of bitmaps into an H.264 mp4 file. start configures the encoder and opens the
 * muxer, each addFrame converts one bitmap to NV12 and queues it, and finish sends end of stream,
 * drains what is left and releases both. Encoded output is pulled after every input, and also
 * whenever the encoder has no free input buffer. The muxer track exists only once the encoder
 * reports its output format, and samples that arrive earlier are released unwritten.
 */
package io.vinci.android.boomerang;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes ARGB frames into an H.264 mp4 through MediaCodec and MediaMuxer. Width and height are
 * multiples of 16.
 */
class VideoEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Timestamps advance 1,000,000 / 20 = 50,000 microseconds per frame, so frame 3 is stamped
     * 150,000.
     */
    private static final int FRAME_RATE = 20;
    private static final long TIMEOUT_US = 10000;

    private final File out;
    private final int width;
    private final int height;
    private final int[] pixels;
    private final byte[] yuv;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * -1 until the encoder's output format has been added to the muxer; finish also uses it to
     * tell whether the muxer was started.
     */
    private int track = -1;
    private long frameIndex;

    VideoEncoder(File out, int width, int height) {
        this.out = out;
        this.width = width;
        this.height = height;
        // Reused for every frame: the bitmap's pixels and their NV12 form at 1.5 bytes per pixel,
        // e.g. 640 x 480 gives 460,800 bytes.
        pixels = new int[width * height];
        yuv = new byte[width * height * 3 / 2];
    }

    void start() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel per second, e.g. 640 x 480 asks for 1,228,800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addFrame(Bitmap frame) {
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        toNv12(pixels, yuv, width, height);
        queue(yuv, 0);
        drain(false);
    }

    void finish() {
        // An empty buffer flagged end of stream; drain(true) then keeps polling until that flag
        // comes back out.
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        codec.stop();
        codec.release();
        // MediaMuxer.stop throws on a muxer that was never started, which is the case if no output
        // format arrived.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
    }

    private void queue(byte[] data, int flags) {
        int index;
        // While no input buffer is free, pulling output lets the encoder free buffers before the
        // next try.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, frameIndex * 1000000L / FRAME_RATE, flags);
        frameIndex++;
    }

    private void drain(boolean endOfStream) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // Without end of stream there is nothing more to wait for now; at the end the loop
            // keeps polling until the end-of-stream buffer appears.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Codec config data is not written as a sample; the muxer receives it through the
                // output format added above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && track >= 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    // ARGB to NV12: the luma plane, then interleaved U and V for each 2x2 block
    private static void toNv12(int[] argb, byte[] yuv, int width, int height) {
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Fixed-point weights scaled by 256, with +128 rounding before the shift. White
                // (255, 255, 255) gives Y 235 and U, V 128; black gives Y 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, so even width and height
                // make the chroma plane fill exactly.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
