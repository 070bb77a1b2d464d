/*
 * Holds a request code and accepts an activity to attach to.
 */
package io.vinci.android.util;

import android.app.Activity;

public class ActivityHelper {
    private int requestCode = -10;

    public void attach(Activity activity) {
    }
}
