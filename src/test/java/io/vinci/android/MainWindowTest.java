/*
 * Checks the newer MainActivity's entry points: the permission screen when permissions are
 * missing, the camera screen as the single root once they are held, and the launch counter. It
 * also covers images sent by a share or view intent. Each test opens the activity through
 * Device.open, passing null for a plain launch or an Intent for a share, and reads the screen
 * stack through Screens.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.vinci.android.ui.base.CameraScreen;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.base.PermissionScreen;
import io.vinci.android.util.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    @Test
    public void withoutPermissionsThePermissionScreenAsksAndGivesWayToTheCamera() {
        MainActivity activity = Device.open(null).get();
        assertTrue(Screens.top(activity) instanceof PermissionScreen);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Opening without permissions requests them at once with code 549. Tapping the camera row
        // asks again with the same code and CAMERA first.
        assertEquals(549, asked.requestCode);

        activity.findViewById(R.id.permission_camera).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(549, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // Permissions are granted before the result arrives, so the activity finds them held. The
        // camera then replaces the permission screen rather than stacking on it, leaving one
        // screen.
        Device.grantPermissions();
        activity.onRequestPermissionsResult(549, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Screens.top(activity) instanceof CameraScreen);
        assertEquals(1, Screens.stack(activity).size());
    }

    @Test
    public void withPermissionsTheCameraIsTheRootAndLaunchesAreCounted() {
        Device.grantPermissions();
        // The counter is read before opening so the check is relative: one launch adds exactly 1
        // to whatever earlier tests left stored, e.g. 4 before gives 5 after.
        int launches = PreferencesStore.getDefault().getInt("launch_app_count", 0);
        MainActivity activity = Device.open(null).get();
        assertTrue(Screens.top(activity) instanceof CameraScreen);
        assertEquals(launches + 1, PreferencesStore.getDefault().getInt("launch_app_count", 0));
    }

    @Test
    public void sharedImageOpensTheFilterScreenWithACopyAndBackReturns() throws Exception {
        Device.grantPermissions();
        File shared = Device.jpegFile("shared.jpg", Device.picture(64, 48));
        // A send intent carries the file URI of a 64 x 48 JPEG; setClass aims it at MainActivity.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        intent.setClass(VinciApp.getInstance(), MainActivity.class);
        ActivityController<MainActivity> controller = Device.open(intent);
        MainActivity activity = controller.get();
        Server.await(() -> Screens.top(activity) instanceof FilterScreen);
        // The filter screen is pushed over the camera, making two screens. The first back pops to
        // the camera, and the second finishes the activity.
        assertEquals(2, Screens.stack(activity).size());

        activity.onBackPressed();
        assertTrue(Screens.top(activity) instanceof CameraScreen);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableShareShowsAnErrorAndNoPermissionDropsIt() {
        Device.grantPermissions();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://nowhere/1"), "image/png");
        intent.setClass(VinciApp.getInstance(), MainActivity.class);
        MainActivity activity = Device.open(intent).get();
        Server.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_cannot_open_file), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Screens.stack(activity).size());

        // With camera permission now denied, the same intent delivered again shows no toast, and
        // some screen remains on top.
        shadowOf(VinciApp.getInstance()).denyPermissions(Manifest.permission.CAMERA);
        ShadowToast.reset();
        activity.onNewIntent(intent);
        Device.idle(300);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNotNull(Screens.top(activity));
    }
}
