/*
 * Measures the wall-clock milliseconds since the last start() and logs them at debug level after
 * the given message.
 */
package io.vinci.android.util;

import android.util.Log;

public class TaskTimer {

    private long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void logElapsed(String message) {
        Log.d("TaskTimer", message + ": " + (System.currentTimeMillis() - startTime) + "ms");
    }

}
