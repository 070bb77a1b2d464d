package io.vinci.android;

import android.content.Context;

import io.vinci.android.filter.FilterProcessor;
import io.vinci.android.filter.FilterRepository;

/**
 * This class provides initialization functions for the app's services.
 */
public class AppServices {

    private static FilterRepository filterRepository;

    private static FilterProcessor filterProcessor;

    public synchronized static FilterRepository getFilterRepository() {
        return filterRepository;
    }

    /**
     * Safe to call again: the instances created on the first call are kept.
     */
    synchronized public static void initServices(Context appContext) {
        if (filterRepository == null) {
            filterRepository = new FilterRepository(appContext);
        }
        if (filterProcessor == null) {
            filterProcessor = new FilterProcessor();
        }
    }

    /**
     * Returns null until initServices has run. getFilterRepository behaves the same way.
     */
    public static FilterProcessor getFilterProcessor() {
        return filterProcessor;
    }
}
