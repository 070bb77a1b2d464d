/*
 * Gson models for the server's JSON replies, nested in one holder class. InitResponse bundles the
 * two filter lists, the promo and the segmentation info from /init. PreloadResponse carries the
 * string returned by /preload. Field names double as the JSON keys.
 */
package io.vinci.android.api.model;

import java.util.ArrayList;

public class VinciResponses {

    /**
     * Adds three integer settings to the inherited filter list; Gson fills them from keys of the
     * same names.
     */
    public static class BmgFiltersContainer extends FiltersContainer {

        private int enabled, frame_size, frames;

        public int getEnabled() {
            return enabled;
        }

        public int getFrame_size() {
            return frame_size;
        }

        public int getFrames() {
            return frames;
        }

        public void setEnabled(int enabled) {
            this.enabled = enabled;
        }

        public void setFrame_size(int frame_size) {
            this.frame_size = frame_size;
        }

        public void setFrames(int frames) {
            this.frames = frames;
        }
    }

    public static class FiltersContainer {

        private ArrayList<VinciFilter> filters;

        public ArrayList<VinciFilter> getFilters() {
            return filters;
        }

        public void setFilters(ArrayList<VinciFilter> filters) {
            this.filters = filters;
        }
    }

    /**
     * Has getters only, so its content comes solely from deserialization; any section missing from
     * the JSON stays null.
     */
    public static class InitResponse {

        private BmgFiltersContainer bmg;
        private FiltersContainer photo;
        private VinciPromo promo;
        private Segmentation segmentation;

        public BmgFiltersContainer getBmg() {
            return bmg;
        }

        public FiltersContainer getPhoto() {
            return photo;
        }

        public VinciPromo getPromo() {
            return promo;
        }

        public Segmentation getSegmentation() {
            return segmentation;
        }
    }

    public static class PreloadResponse {

        /**
         * Same type as the preload path segment that VinciApi.process takes.
         */
        private String preload;

        public String getPreload() {
            return preload;
        }

        public void setPreload(String preload) {
            this.preload = preload;
        }
    }

    /**
     * Holds an Android-specific string and a version number for segmentation; neither is
     * interpreted here.
     */
    public static class Segmentation {

        private String android;
        private int version;

        public String getAndroid() {
            return android;
        }

        public int getVersion() {
            return version;
        }

        public void setAndroid(String android) {
            this.android = android;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }
}
