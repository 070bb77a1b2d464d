/*
 * A FilterSource backed by one file; each getResult call builds a new FilterResult with that file
 * in every slot.
 */
package io.vinci.android.filter;

import java.io.File;

public class FileFilterSource implements FilterSource {
    private final File file;

    public FileFilterSource(File file) {
        this.file = file;
    }

    @Override
    public FilterResult getResult() {
        return FilterResult.ofFile(file);
    }
}
