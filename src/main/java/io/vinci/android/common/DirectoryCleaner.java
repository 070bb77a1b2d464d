/*
 * Empties a directory recursively, leaving the directory itself.
 */
package io.vinci.android.common;

import java.io.File;

public class DirectoryCleaner {

    /** Deletes everything inside the directory, which itself stays. */
    public static void clean(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first, since File.delete fails on a directory that
                // still has entries.
                clean(file);
            }
            file.delete();
        }
    }
}
