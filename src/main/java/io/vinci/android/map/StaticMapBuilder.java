/*
 * Builds a static map URL on the app server's base address, with centre, zoom, size and an
 * optional language as query parameters. Zoom starts at 15 and the size defaults to 600x300.
 */
package io.vinci.android.map;

import io.vinci.android.api.VinciClient;
import io.vinci.android.util.MapImageRequest;

import java.util.Locale;

/**
 * The URL of a static map image centred on a place, from the app's server.
 */
public class StaticMapBuilder extends MapImageRequest {

    public StaticMapBuilder() {
        setZoom(15);
    }

    @Override
    public void appendParams(StringBuilder b) {
        // Locale.ENGLISH keeps a decimal point in the %f coordinates whatever the device locale
        // is.
        b.append(VinciClient.getBaseUrl())
                .append(String.format(Locale.ENGLISH, "/staticmap?center=%f,%f&zoom=%d&size=%dx%d",
                        getLatitude(), getLongitude(), getZoom(), getDesiredMapImageWidth(), getDesiredMapImageHeight()));
        if (getLanguage() != null) {
            b.append("&lang=").append(getLanguage());
        }
    }

    @Override
    public int defaultWidth() {
        return 600;
    }

    @Override
    public int defaultHeight() {
        return 300;
    }

    public String build() {
        return buildUrl();
    }
}
