/*
 * Robolectric tests of the camera screen. They cover the preview lifecycle, taking a photo and how
 * it is saved, the flash and camera-switch controls, and the settings sheet. openCamera sets up
 * permissions and the number of cameras, opens the activity, then creates the view surfaces. The
 * tests then read private fields through the reflection helpers to reach the underlying Camera and
 * the screen state.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import io.vinci.android.camera.cameraapi.CameraHolder;
import io.vinci.android.camera.cameraapi.CameraOneView;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.WatermarkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * The order matters. Permissions and the camera count are set before the activity opens, and
     * surfaces are created only after 500 ms of idling, once the camera view exists.
     */
    static MainActivity openCamera(int cameras) {
        Device.grantPermissions();
        Device.cameras(cameras);
        MainActivity activity = Device.open(null).get();
        Device.idle(500);
        Device.createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    static CameraOneView cameraView(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.fl_camera_container);
        // Returns null while no camera view has been added to the container.
        return container.getChildCount() > 0 ? (CameraOneView) container.getChildAt(0) : null;
    }

    /**
     * The private "camera" field holds a wrapper. Its getCamera method is called reflectively to
     * reach the android.hardware.Camera that shadowOf needs. The result is null when nothing is
     * open.
     */
    static Camera camera(CameraOneView view) throws Exception {
        Field field = CameraOneView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Object proxy = field.get(view);
        return proxy == null ? null : (Camera) proxy.getClass().getMethod("getCamera").invoke(proxy);
    }

    @Test
    public void previewRunsWhileAttachedAndComesBackOnResume() throws Exception {
        MainActivity activity = openCamera(1);
        Camera camera = camera(cameraView(activity));
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        // the activity's orientation is left unspecified here: pictures turn with the display
        assertEquals("90", CameraHolder.instance().getParameters().get("rotation"));

        // Pushing a filter screen on top should release the camera.
        Screens.router(activity).pushController(com.bluelinelabs.conductor.RouterTransaction.with(
                new FilterScreen(Device.jpegFile("p.jpg", Device.picture(40, 30)), 0)));
        Device.idle(100);
        assertTrue(shadowOf(camera).isReleased());

        // Going back needs the surfaces recreated. The camera is read again because the previous
        // one was released.
        activity.onBackPressed();
        Device.idle(500);
        Device.createSurfaces(activity.getWindow().getDecorView());
        assertTrue(shadowOf(camera(cameraView(activity))).isPreviewing());
    }

    @Test
    public void shutterSavesTheTurnedPhotoAndOpensTheFilterScreen() throws Exception {
        MainActivity activity = openCamera(1);
        // A 640×240 picture tagged with a 90° EXIF rotation is served as the camera's next shot.
        File shot = Device.jpegFile("shot.jpg", Device.picture(640, 240));
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        FeedingCamera.picture = java.nio.file.Files.readAllBytes(shot.toPath());
        activity.findViewById(R.id.sb_shutter).performClick();
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);

        File photo = (File) field(Screens.top(activity), "photo");
        // Photos are saved under a Pictures/Vinci folder.
        assertTrue(photo.getParentFile().getAbsolutePath().endsWith("Pictures/Vinci"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // turned by the EXIF orientation: the red left half is now on top
        assertEquals(0xd6, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 8)), 30);
        assertEquals(0xd4, Color.blue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 7 / 8)), 30);
        // filled to its edges, with no empty bands beside the picture
        assertEquals(0xd6, Color.red(saved.getPixel(1, saved.getHeight() / 8)), 30);
        // The saved width-to-height ratio must match the display's available aspect for rotation
        // 90, within 0.02.
        assertEquals(DisplayUtils.getAvailableAspect(90), saved.getWidth() / (float) saved.getHeight(), 0.02);

        // a second photo opens one filter screen, for the second file only
        activity.onBackPressed();
        Device.idle(500);
        Device.createSurfaces(activity.getWindow().getDecorView());
        activity.findViewById(R.id.sb_shutter).performClick();
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        Device.idle(300);
        // Two screens, the camera and one filter screen: the second shot must not push an extra
        // screen.
        assertEquals(2, Screens.stack(activity).size());
        assertFalse(photo.equals(field(Screens.top(activity), "photo")));
    }

    @Test
    public void flashFollowsTheToggleAndTheSwitchNeedsTwoCameras() throws Exception {
        MainActivity activity = openCamera(2);
        View flash = activity.findViewById(R.id.iv_flashlight);
        flash.performClick();
        // Each tap toggles the flash mode, first ON, then OFF.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraHolder.instance().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraHolder.instance().getParameters().getFlashMode());

        View switcher = activity.findViewById(R.id.iv_camera_mode);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        switcher.performClick();
        Device.idle(100);
        // After switching to the front camera, the picture rotation becomes "270" and the flash
        // control is hidden.
        assertTrue(cameraView(activity).isFrontCamera());
        Device.createSurfaces(activity.getWindow().getDecorView());
        assertEquals("270", CameraHolder.instance().getParameters().get("rotation"));
        assertEquals(View.GONE, flash.getVisibility());

        // A separate activity with one camera hides the switch control.
        MainActivity single = openCamera(1);
        assertEquals(View.GONE, single.findViewById(R.id.iv_camera_mode).getVisibility());
    }

    @Test
    public void settingsSheetFlipsTheWatermarkAndOpensLinks() {
        MainActivity activity = openCamera(1);
        // The video tooltip shows by default, when boomerang is enabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_video_tooltip).getVisibility());
        boolean watermark = WatermarkSettings.isWatermarkEnabled();
        activity.findViewById(R.id.iv_settings).performClick();
        Device.idle(100);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sw_switch);
        ((View) sheet.getParent()).performClick();
        assertEquals(!watermark, WatermarkSettings.isWatermarkEnabled());
        assertEquals(!watermark, ((SwitchCompat) sheet).isChecked());

        // Rows 3 and 4 of the sheet are tapped by index. The first must start an ACTION_VIEW
        // intent, the second an intent addressed to a specific app package.
        ViewGroup rows = (ViewGroup) ((View) sheet.getParent()).getParent();
        rows.getChildAt(3).performClick();
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        rows.getChildAt(4).performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Looks the field up on the owner's runtime class, so an inherited field must go through the
     * overload that names its declaring type.
     */
    static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so callers in tests need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
