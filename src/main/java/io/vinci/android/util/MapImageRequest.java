/*
 * Holds the parameters of a map image request: zoom, desired pixel size, latitude, longitude and
 * language. Its URL is built by handing an empty StringBuilder to the subclass's appendParams. The
 * zoom, width and height setters reject zero or negative values, so these fields stay positive
 * once set. The constructor fills in defaults through those same setters.
 */
package io.vinci.android.util;

public abstract class MapImageRequest {

    private int zoom;
    private int desiredMapImageWidth;
    private int desiredMapImageHeight;
    private double latitude;
    private double longitude;
    private String language;

    public abstract void appendParams(StringBuilder b);

    public abstract int defaultWidth();

    public abstract int defaultHeight();

    /**
     * defaultWidth() and defaultHeight() are called while this superclass constructor runs, before
     * any subclass field initialiser, so an implementation sees its own fields at their Java
     * defaults. A zero or negative default makes construction throw IllegalArgumentException.
     */
    public MapImageRequest() {
        setLanguage(null);
        setZoom(1);

        setDesiredMapImageWidth(defaultWidth());
        setDesiredMapImageHeight(defaultHeight());

        setLatitude(0);
        setLongitude(0);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * For example, setZoom(0) throws, and the previous zoom stays in place.
     */
    public void setZoom(int z) {
        if (z <= 0) {
            throw new IllegalArgumentException("Invalid zoom value: " + z);
        }
        zoom = z;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDesiredMapImageWidth(int desiredMapImageWidth) {
        if (desiredMapImageWidth <= 0) {
            throw new IllegalArgumentException("Invalid desiredMapImageWidth value: " + desiredMapImageWidth);
        }
        this.desiredMapImageWidth = desiredMapImageWidth;
    }

    public String getLanguage() {
        return language;
    }

    public void setDesiredMapImageHeight(int desiredMapImageHeight) {
        if (desiredMapImageHeight <= 0) {
            throw new IllegalArgumentException("Invalid desiredMapImageHeight value: " + desiredMapImageHeight);
        }
        this.desiredMapImageHeight = desiredMapImageHeight;
    }

    public int getZoom() {
        return zoom;
    }

    public int getDesiredMapImageWidth() {
        return desiredMapImageWidth;
    }

    public int getDesiredMapImageHeight() {
        return desiredMapImageHeight;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The whole string comes from appendParams; this method adds nothing of its own.
     */
    public String buildUrl() {
        StringBuilder b = new StringBuilder();
        appendParams(b);
        return b.toString();
    }

}
