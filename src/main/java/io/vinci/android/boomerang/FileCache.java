/*
 * Process-wide caches keyed by absolute path: the frames unpacked from each boomerang container,
 * and one rendered output file per container.
 */
package io.vinci.android.boomerang;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileCache {

    private static final HashMap<String, ArrayList<File>> framesCache = new HashMap<>();
    private static final HashMap<String, File> outputCache = new HashMap<>();

    /**
     * Unpacks a container only on the first request for its path and returns the same list
     * afterwards; because the method is synchronized, concurrent callers cannot extract the same
     * file twice.
     */
    public static synchronized ArrayList<File> getFrames(File cacheFile) throws Exception {
        ArrayList<File> files = framesCache.get(cacheFile.getAbsolutePath());
        if (files == null) {
            files = BoomerangFile.extractFrames(cacheFile);
            framesCache.put(cacheFile.getAbsolutePath(), files);
        }
        return files;
    }

    public static synchronized void putOutput(File cacheFile, File outputFile) {
        outputCache.put(cacheFile.getAbsolutePath(), outputFile);
    }

    public static synchronized File getOutput(File cacheFile) {
        return outputCache.get(cacheFile.getAbsolutePath());
    }
}
