/*
 * Loads the Roboto Medium typeface from the app assets on first request and keeps it for later
 * calls.
 */
package io.vinci.android.util;

import android.graphics.Typeface;

import io.vinci.android.VinciApp;

public class FontManager {
    private static final LazyTypeface robotoMedium = new LazyTypeface("fonts/Roboto-Medium.ttf");

    private static class LazyTypeface {
        private final String path;
        private Typeface typeface;

        public LazyTypeface(String path) {
            this.path = path;
        }

        Typeface get() {
            // The asset is read only on the first call; after that, the cached typeface is
            // returned.
            if (this.typeface == null) {
                this.typeface = Typeface.createFromAsset(VinciApp.getInstance().getAssets(), this.path);
            }
            return this.typeface;
        }
    }

    public static Typeface getRobotoMedium() {
        return robotoMedium.get();
    }
}
