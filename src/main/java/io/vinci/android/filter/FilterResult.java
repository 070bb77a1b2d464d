/*
 * Holds the files that one filter run produces for one base image. The constructor keeps the base
 * and raw files as given but drops any other file that is null or 100 bytes or less, so callers
 * test those fields for null. ofFile fills every slot with one file. isComplete needs all four
 * composite files, prefetchFiles hands the files to ImageLoader, and rotate rewrites the images in
 * place.
 */
package io.vinci.android.filter;

import java.io.File;

import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.util.BitmapUtils;

public class FilterResult {
    public final File baseFile;
    public final File rawFile;
    public final File filteredFile;
    public final File overlayFile;
    public final File maskedFile;
    public final File overlayMaskFile;
    public final File maskedOverlayFile;
    public final File maskFile;

    /**
     * A 100-byte file becomes null and a 101-byte file is kept; a file that does not exist has
     * length 0 and is dropped.
     */
    private static File keepIfLarge(File file) {
        if (file == null || file.length() <= 100) {
            return null;
        }

        return file;
    }

    public FilterResult(
            File baseFile,
            File rawFile,
            File filteredFile,
            File overlayFile,
            File maskedFile,
            File overlayMaskFile,
            File maskedOverlayFile,
            File maskFile) {
        // baseFile and rawFile skip the size check.
        this.baseFile = baseFile;
        this.rawFile = rawFile;
        this.filteredFile = keepIfLarge(filteredFile);
        this.overlayFile = keepIfLarge(overlayFile);
        this.maskedFile = keepIfLarge(maskedFile);
        this.overlayMaskFile = keepIfLarge(overlayMaskFile);
        this.maskedOverlayFile = keepIfLarge(maskedOverlayFile);
        this.maskFile = keepIfLarge(maskFile);
    }

    public static FilterResult ofFile(File file) {
        // Example: for a 50-byte file, base and raw hold it and the other six fields are null.
        return new FilterResult(file, file, file, file, file, file, file, file);
    }

    public boolean isComplete() {
        // filteredFile and maskFile are not required.
        return !(maskedFile == null ||
                overlayFile == null ||
                maskedOverlayFile == null ||
                overlayMaskFile == null);
    }

    public void prefetchFiles() {
        // maskFile is not prefetched, and fields dropped by the constructor are passed as null.
        ImageLoader.prefetchFile(this.baseFile);
        ImageLoader.prefetchFile(this.rawFile);
        ImageLoader.prefetchFile(this.filteredFile);
        ImageLoader.prefetchFile(this.overlayFile);
        ImageLoader.prefetchFile(this.maskedFile);
        ImageLoader.prefetchFile(this.overlayMaskFile);
        ImageLoader.prefetchFile(this.maskedOverlayFile);
    }

    public boolean hasFilteredFile() {
        // Reads the current length against a 10-byte bound; any non-null field held more than 100
        // bytes when it was constructed.
        return filteredFile != null && filteredFile.length() > 10;
    }

    public boolean isBmgFile() {
        // Decided only by the base file path ending in .bmg, matched case-sensitively.
        return baseFile.getAbsolutePath().endsWith(".bmg");
    }

    public void rotate(int rotation) throws Throwable {
        // 90 and 270 are swapped before rotating, and other values such as 180 pass as given, so
        // rotation 90 turns each file by 270. baseFile and maskFile are never rotated.
        if (rotation == 0) {
            return;
        } else if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 90;
        }

        BitmapUtils.rotateFileImage(this.rawFile, rotation);
        BitmapUtils.rotateFileImage(this.filteredFile, rotation);
        BitmapUtils.rotateFileImage(this.overlayFile, rotation);
        BitmapUtils.rotateFileImage(this.maskedFile, rotation);
        BitmapUtils.rotateFileImage(this.overlayMaskFile, rotation);
        BitmapUtils.rotateFileImage(this.maskedOverlayFile, rotation);
    }
}
