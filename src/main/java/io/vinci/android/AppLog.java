/*
 * Sends app messages to the Android system log under the one shared tag "vinci-app", at either
 * info or debug priority.
 */
package io.vinci.android;

import android.util.Log;

/**
 * This is logging functions for app
 */
public class AppLog {

    public enum LogLevel {
        NONE,
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERT
    }

    private static LogLevel level = LogLevel.VERBOSE;

    public static void logInfo(String text) {
        Log.i("vinci-app", text);
    }

    public static void logDebug(String text) {
        Log.d("vinci-app", text);
    }
}
