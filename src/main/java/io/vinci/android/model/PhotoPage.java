package io.vinci.android.model;

import java.util.ArrayList;

/**
 * One tab of the device's photos: all of them, or one album.
 */
public class PhotoPage {
    private final String title;
    private final ArrayList<ImageEntry> entries = new ArrayList<>();

    public PhotoPage(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ImageEntry> getEntries() {
        return entries;
    }
}
