package io.vinci.android;

import android.content.Context;

import io.vinci.android.filter.FilterProcessor;
import io.vinci.android.filter.FilterRepository;

/**
 * This class provides initialization functions for the app's services.
 */
public class AppServices {

    private static FilterRepository manager;

    private static FilterProcessor tracker;

    public synchronized static FilterRepository getManager() {
        return manager;
    }

    /**
     * Safe to call again: the instances created on the first call are kept.
     */
    synchronized public static void initServices(Context appContext) {
        if (manager == null) {
            manager = new FilterRepository(appContext);
        }
        if (tracker == null) {
            tracker = new FilterProcessor();
        }
    }

    /**
     * Returns null until initServices has run. getManager behaves the same way.
     */
    public static FilterProcessor getTracker() {
        return tracker;
    }
}
