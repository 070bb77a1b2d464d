/*
 * Persists whether the watermark is on under the key watermark in the default preferences,
 * defaulting to on. It also declares an interface for components that expose the same toggle.
 */
package io.vinci.android.util;

public class WatermarkSettings {
    public synchronized static void setWatermarkEnabled(boolean enabled) {
        PreferencesStore.getDefault()
                .edit()
                .putBoolean("watermark", enabled)
                .apply();
    }

    public synchronized static boolean isWatermarkEnabled() {
        return PreferencesStore.getDefault()
                .getBoolean("watermark", true);
    }

    public interface WatermarkToggle {
        boolean isWatermarkEnabled();

        void setWatermarkEnabled(boolean enabled);
    }
}
