/*
 * Stand-in for the myTracker analytics SDK (not served): analytics is not rebuilt, so it is told
 * about activities starting and stopping and reports nothing.
 */
package com.my.tracker;

import android.app.Activity;

public class MyTracker {

    public static void onStartActivity(Activity activity) {
    }

    public static void onStopActivity(Activity activity) {
    }
}
