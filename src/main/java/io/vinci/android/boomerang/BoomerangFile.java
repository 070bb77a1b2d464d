/*
 * Reads and writes a simple frame container. BoomerangWriter emits the header and each JPEG with a
 * length prefix, and extractFrames skips the header and copies each frame into its own file from
 * FileStorage. Both sides share the big-endian int encoding: writeInt writes it, and readInt and
 * bytesToInt read it back.
 */
package io.vinci.android.boomerang;

import android.graphics.Paint;

import io.vinci.android.storage.FileStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

// Layout: 4-byte big-endian length and a JSON header, then length-prefixed JPEG frames.
public class BoomerangFile {

    /**
     * The header is read and discarded, so frames_count plays no part in reading. The loop stops
     * when read reports end of stream, and the caller receives the new frame files.
     */
    public static ArrayList<File> extractFrames(File file) throws Exception {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int headerSize = readInt(in);
            readBytes(in, headerSize);

            ArrayList<File> frames = new ArrayList<>();

            byte[] sizeBytes = new byte[4];
            while (in.read(sizeBytes, 0, 4) > 0) {
                int size = bytesToInt(sizeBytes);
                byte[] frameBytes = readBytes(in, size);

                File frameFile = FileStorage.createFrameFile();
                try (FileOutputStream out = new FileOutputStream(frameFile)) {
                    out.write(frameBytes);
                }
                frames.add(frameFile);
            }
            return frames;
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Builds a big-endian int, masking each byte to avoid sign extension: bytes 00 00 01 2C give
     * 300.
     */
    private static int bytesToInt(byte[] sizeBytes) {
        int size = 0;
        for (int i = 0; i < 4; i++) {
            size <<= 8;
            size += (sizeBytes[i] & 0xFF);
        }
        return size;
    }

    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] buffer = new byte[size];
        in.read(buffer);
        return buffer;
    }

    private static int readInt(InputStream in) throws IOException {
        byte[] buffer = new byte[4];
        in.read(buffer, 0, 4);
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            res += (buffer[i] & 0xFF);
        }
        return res;
    }

    /**
     * Inverse of readInt: 300 is written as the bytes 0, 0, 1, 44.
     */
    private static void writeInt(OutputStream out, int val) throws IOException {
        out.write(val >> 24 & 0xFF);
        out.write(val >> 16 & 0xFF);
        out.write(val >> 8 & 0xFF);
        out.write(val & 0xFF);
    }

    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Call open before any writeFrame, because out stays null until then, and call close after the
     * last frame.
     */
    public static class BoomerangWriter {

        private FileOutputStream out;
        private final File file;

        public BoomerangWriter(File file) {
            this.out = null;
            this.file = file;
        }

        public void open() throws Exception {
            out = new FileOutputStream(file);
            JSONObject obj = new JSONObject();
            // The header is a JSON object whose only key holds the string -1.
            obj.put("frames_count", "-1");
            byte[] bytes = obj.toString().getBytes("UTF-8");
            writeInt(out, bytes.length);
            out.write(bytes);
        }

        public void writeFrame(byte[] frame) throws IOException {
            writeInt(out, frame.length);
            out.write(frame);
        }

        public void close() throws IOException {
            out.close();
        }
    }
}
