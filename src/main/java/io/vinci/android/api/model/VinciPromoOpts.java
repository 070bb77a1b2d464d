package io.vinci.android.api.model;

import android.text.TextUtils;

/**
 * Where the promo points to: a place on the map and a link.
 */
public class VinciPromoOpts {

    private String latitude, longitude, url;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Valid when the link is given and both coordinates are numbers.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Double.parseDouble(latitude);
            Double.parseDouble(longitude);
            return true;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }
}
