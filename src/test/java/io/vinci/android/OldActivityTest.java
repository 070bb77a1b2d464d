/*
 * Exercises the older io.vinci.android.ui.activity.MainActivity: the permission flow, camera
 * preview and shutter, flash and camera switching, tap-to-focus, and the gallery strip and pick.
 * open() builds and sets up the activity and keeps its controller in a static field that
 * OldImageTest also uses for pause, stop and destroy. It also creates surfaces so the camera view
 * can start. shown() and camera() read the fragment in the container and the camera view in
 * cameraBox, and galleryFiles() counts saved photos, so tests assert on fragments and files. After
 * each camera switch or return to the camera fragment, the tests call Device.createSurfaces again
 * for the new view.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.vinci.android.camera.cameraapi.CameraHolder;
import io.vinci.android.camera.cameraapi.CameraOneView;
import io.vinci.android.ui.fragment.CameraFragmentNew;
import io.vinci.android.ui.fragment.CropFragment;
import io.vinci.android.ui.fragment.ImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The older generation's host activity and camera fragment. */
@RunWith(RobolectricTestRunner.class)
public class OldActivityTest {

    /**
     * Set by each open() call and overwritten by the next; tests here and in OldImageTest use it
     * to move the activity through its lifecycle.
     */
    static org.robolectric.android.controller.ActivityController<io.vinci.android.ui.activity.MainActivity> controller;

    static io.vinci.android.ui.activity.MainActivity open() {
        controller = Robolectric.buildActivity(io.vinci.android.ui.activity.MainActivity.class).setup();
        io.vinci.android.ui.activity.MainActivity activity = controller.get();
        // locked to portrait, as the manifest has it on a device
        activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Idling lets the fragment attach its views before surfaces are created for them.
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        Device.idle(100);
        return activity;
    }

    static Fragment shown(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static CameraOneView camera(Activity activity) {
        ViewGroup box = activity.findViewById(R.id.cameraBox);
        // The first child of cameraBox is the camera view; an empty box gives null, which the
        // permission test expects before CAMERA is granted.
        return box.getChildCount() > 0 ? (CameraOneView) box.getChildAt(0) : null;
    }

    @Test
    public void startAsksForPermissionsAndShowsThePreviewAndThePhotosOnceGranted() throws Exception {
        Device.cameras(1);
        io.vinci.android.ui.activity.MainActivity activity = open();
        assertTrue(shown(activity) instanceof CameraFragmentNew);
        // Without permissions, the camera fragment asks for CAMERA first and adds no camera view
        // yet. The strip then holds a single item.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, camera(activity));
        RecyclerView strip = activity.findViewById(R.id.galleryPreview);
        Device.idle(300);
        assertEquals(1, strip.getAdapter().getItemCount());

        Device.grantPermissions();
        GalleryTest.photos();
        // Both grants arrive as 0, the value of PackageManager.PERMISSION_GRANTED, under code 549.
        // photos() runs first so the strip's reload finds three photos: 1 + 3 = 4 items.
        activity.onRequestPermissionsResult(549, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, new int[]{0, 0});
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        // Surfaces are recreated for the camera view added after the grant, and its Camera must
        // then be previewing.
        Camera camera = CameraScreenTest.camera(camera(activity));
        assertTrue(shadowOf(camera).isPreviewing());
        Device.until(() -> strip.getAdapter().getItemCount() == 4);
    }

    @Test
    public void shutterSavesThePhotoTwiceAndOpensTheImageScreen() throws Exception {
        Device.grantPermissions();
        Device.cameras(1);
        io.vinci.android.ui.activity.MainActivity activity = open();
        // Counts are relative to files already in Pictures/Vinci. Each shot adds two files, so one
        // shot gives before + 2, two give before + 4 and three give before + 6.
        int before = galleryFiles().length;
        FeedingCamera.picture = Device.jpeg(Device.picture(320, 240));
        // a quick second tap while the first photo is being saved takes no second photo
        activity.findViewById(R.id.photoButton).performClick();
        activity.findViewById(R.id.photoButton).performClick();
        Device.until(() -> shown(activity) instanceof ImageFragment);
        Device.idle(300);
        assertEquals(before + 2, galleryFiles().length);

        // the app goes to the background while a photo is saved: the image screen waits for it
        activity.onBackPressed();
        Device.until(() -> shown(activity) instanceof CameraFragmentNew);
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        activity.findViewById(R.id.photoButton).performClick();
        // Pausing and stopping right after the shutter makes the save finish in the background;
        // the image fragment appears only after start and resume.
        controller.pause().stop();
        Device.until(() -> galleryFiles().length == before + 4);
        Device.idle(300);
        controller.start().resume();
        Device.until(() -> shown(activity) instanceof ImageFragment);

        // or it is closed: the photo is kept and nothing opens
        activity.onBackPressed();
        Device.until(() -> shown(activity) instanceof CameraFragmentNew);
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        activity.findViewById(R.id.photoButton).performClick();
        // Destroying the activity right after the shutter must still leave both files of that
        // shot.
        controller.pause().stop().destroy();
        Device.until(() -> galleryFiles().length == before + 6);
        Device.idle(300);
    }

    static File[] galleryFiles() {
        // listFiles returns null when the folder doesn't exist yet, which counts as zero files.
        File[] files = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/Vinci").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void flashCyclesFlipSwitchesAndATapFocuses() throws Exception {
        Device.grantPermissions();
        Device.cameras(2);
        io.vinci.android.ui.activity.MainActivity activity = open();
        View flash = activity.findViewById(R.id.camera_flash);
        String[] modes = new String[3];
        // Three flash taps must yield three distinct flash modes read back from the camera's
        // parameters; a set of size three proves none repeats.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            Device.idle(100);
            modes[i] = CameraHolder.instance().getParameters().getFlashMode();
        }
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(modes)).size());

        // Switching to the front camera hides the flash button; switching again returns to the
        // back camera for the focus check.
        activity.findViewById(R.id.camera_switch).performClick();
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        assertTrue(camera(activity).isFrontCamera());
        assertEquals(View.GONE, flash.getVisibility());

        activity.findViewById(R.id.camera_switch).performClick();
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        CameraOneView view = camera(activity);
        android.graphics.Rect area = tapTopLeftQuarter(view);
        // Focus coordinates run from -1000 to 1000 on each axis. On the back camera in portrait,
        // the top-left quarter's middle is expected at (-500, 500) within 10, and the tap must
        // request autofocus.
        assertEquals(-500, area.centerX(), 10);
        assertEquals(500, area.centerY(), 10);
        assertTrue(shadowOf(CameraScreenTest.camera(view)).hasRequestedAutoFocus());

        // the front camera's picture is mirrored, so is its area
        activity.findViewById(R.id.camera_switch).performClick();
        Device.idle(300);
        Device.createSurfaces(activity.getWindow().getDecorView());
        // The front camera's area keeps y at 500 but flips x to +500.
        area = tapTopLeftQuarter(camera(activity));
        assertEquals(500, area.centerX(), 10);
        assertEquals(500, area.centerY(), 10);
    }

    /** Taps the middle of the preview's top-left quarter: the focus area asked for. */
    static android.graphics.Rect tapTopLeftQuarter(CameraOneView view) {
        // The down and up share one point 50 ms apart, so the touch is a tap rather than a drag;
        // the first focus area in the parameters is returned.
        long down = android.os.SystemClock.uptimeMillis();
        int x = view.getWidth() / 4, y = view.getHeight() / 4;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Device.idle(100);
        return CameraHolder.instance().getParameters().getFocusAreas().get(0).rect;
    }

    @Test
    public void theStripOpensCropAndTheGalleryPickDoesToo() throws Exception {
        Device.grantPermissions();
        Device.cameras(1);
        GalleryTest.photos();
        io.vinci.android.ui.activity.MainActivity activity = open();
        RecyclerView strip = activity.findViewById(R.id.galleryPreview);
        // Three photos plus one extra item make 4. Position 1 is then tapped, opening the crop
        // fragment.
        Device.until(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 4);
        Device.until(() -> strip.findViewHolderForAdapterPosition(1) != null);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Device.until(() -> shown(activity) instanceof CropFragment);

        activity.onBackPressed();
        Device.until(() -> shown(activity) instanceof CameraFragmentNew);
        Device.until(() -> activity.findViewById(R.id.galleryButton) != null);
        activity.findViewById(R.id.galleryButton).performClick();
        // The gallery button starts an ACTION_PICK for a result. Request code 39 is answered first
        // with a cancel, which must open nothing, then with an OK carrying a.jpg's file URI, which
        // opens crop.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        activity.onActivityResult(39, Activity.RESULT_CANCELED, null);
        // photos() runs again here only to get the files; it rewrites the same three files and
        // rows.
        activity.onActivityResult(39, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(GalleryTest.photos()[0])));
        Device.until(() -> shown(activity) instanceof CropFragment);
        assertNotNull(shown(activity));
    }
}
