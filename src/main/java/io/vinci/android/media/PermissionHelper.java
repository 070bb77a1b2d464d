/*
 * Each request method asks the system for one permission, and only when it is not yet granted. All
 * of them use the one REQUEST_CODE, so the result handler must tell them apart by the permissions
 * it receives.
 */
package io.vinci.android.media;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for and checks the older screens' permissions.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 549;

    public static boolean isPermissionGranted(String permission, Activity activity) {
        // A null activity counts as not granted.
        return activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestReadExternalStorage(Activity activity) {
        request(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestWriteExternalStorage(Activity activity) {
        request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestCamera(Activity activity) {
        request(activity, Manifest.permission.CAMERA);
    }

    /**
     * Nothing is asked when the permission is already held, so in that case no result callback
     * arrives.
     */
    private static void request(Activity activity, String permission) {
        if (!isPermissionGranted(permission, activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        }
    }
}
