/*
 * Every file name comes from newFile, which makes the folder and then joins a prefix, the current
 * time in milliseconds, an underscore, a process-wide counter and the ending. Work files go to a
 * hidden .vinci folder on external storage, split into temp and cache. Photos and clips go to a
 * Vinci folder inside the public pictures or movies folder. Getters such as getPhotoFile and
 * createTempFile only forward, so they too return a new name on each call.
 */
package io.vinci.android.storage;

import android.os.Environment;

import io.vinci.android.filter.FilterProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's files: work files (temp, cache) under a hidden folder of the external storage,
 * photos in the public pictures folder and clips in the public movies folder. Every create call
 * gives a new unique name; the endings say what a file holds (.bmg, .png, .jpg, .mp4).
 */
public class FileStorage {
    /**
     * The counter keeps names apart when two calls land in the same millisecond, even across
     * threads: each call takes a different number, such as _1 and _2.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private static File workDir(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), ".vinci"), name);
    }

    private static File publicDir(String type) {
        return new File(new File(Environment.getExternalStorageDirectory(), type), "Vinci");
    }

    private static File newFile(File dir, String prefix, String suffix) {
        // The folder is made here so that callers can write to the returned file at once; the file
        // itself is not created.
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + "_" + counter.incrementAndGet() + suffix);
    }

    public static void ensureDirectories() {
        workDir("temp").mkdirs();
        workDir("cache").mkdirs();
    }

    public static File getTempFile() {
        return newFile(workDir("temp"), "shared_", ".jpg");
    }

    public static File newTempFile() {
        return newFile(workDir("temp"), "layer_", ".png");
    }

    public static File createTempFile() {
        return newTempFile();
    }

    public static File newJpegFile() {
        return newFile(workDir("temp"), "result_", ".jpg");
    }

    public static File newBmgFile() {
        return newFile(workDir("temp"), "result_", ".bmg");
    }

    public static File createBoomerangFile() {
        return newFile(workDir("temp"), "boomerang_", ".bmg");
    }

    public static File createFrameFile() {
        return newFile(workDir("temp"), "frame_", ".jpg");
    }

    public static File createCacheFile() {
        return newFile(workDir("cache"), "copy_", ".jpg");
    }

    public static File createPhotoFile() {
        return newFile(publicDir(Environment.DIRECTORY_PICTURES), "IMG_", ".jpg");
    }

    public static File getPhotoFile() {
        return createPhotoFile();
    }

    public static void removeFile(File file) {
        file.delete();
    }

    public static File createGalleryFile() {
        return newFile(publicDir(Environment.DIRECTORY_PICTURES), "VINCI_", ".jpg");
    }

    public static File getVideoFile() {
        return newFile(publicDir(Environment.DIRECTORY_MOVIES), "VID_", ".mp4");
    }

    public static File createOutputFile() {
        return newFile(publicDir(Environment.DIRECTORY_MOVIES), "VINCI_", ".mp4");
    }

    /**
     * Overwrites dst. Try-with-resources closes both streams even when the copy throws, and the
     * IOException goes to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            FilterProcessor.copyStream(in, out);
        }
    }
}
