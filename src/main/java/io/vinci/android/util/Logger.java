/*
 * Static entry points for logging a message with an object, or an exception with or without a
 * message.
 */
package io.vinci.android.util;

public class Logger {
    public static void logException(Object message, Throwable e) {

    }

    public static void log(Object message, Object object2) {

    }

    public static void logException(Throwable e) {

    }
}
