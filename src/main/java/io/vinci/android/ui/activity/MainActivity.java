/*
 * Hosts the app's fragment container, starting on the camera screen, and asks for storage and
 * camera permissions at launch. Each granted permission is passed on as a local broadcast, so the
 * camera fragment can start its preview or reload gallery photos. A picture chosen from the system
 * gallery goes into the file service from ApiHelper, and the crop screen then replaces the camera
 * screen. Gallery picks and cancels are sent as Google Analytics events.
 */
package io.vinci.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.tracker.MyTracker;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.media.PermissionHelper;
import io.vinci.android.model.FileService;
import io.vinci.android.ui.fragment.CameraFragmentNew;
import io.vinci.android.ui.fragment.CropFragment;

public class MainActivity extends AppCompatActivity {

    private FileService fileService;
    /**
     * Request code that onActivityResult matches to recognise a gallery picker result, so whatever
     * launches the picker must use this value.
     */
    public final static int PICK_IMAGE_REQUEST = 39;
    protected Tracker gaTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiHelper.init(getApplicationContext());
        setContentView(R.layout.activity_main);

        Logger.i("MainActivity.onCreate: " + VinciApp.getInstance().getElapsedMillis());

        // On recreation the fragment manager restores the existing camera fragment, so a new one
        // is added only on a fresh start and a second copy never stacks up.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragmentNew.newInstance()).commit();
        }

        fileService = ApiHelper.getFileService();
        gaTracker = VinciApp.getInstance().getDefaultTracker();


        // Both requests are made on every creation, and each answer comes back through
        // onRequestPermissionsResult below.
        PermissionHelper.requestReadExternalStorage(this);
        PermissionHelper.requestCamera(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyTracker.onStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyTracker.onStopActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera screen waits for this broadcast to start its preview.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // Only grants are forwarded, and any granted permission other than the camera is sent
            // with type "read-storage".
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                String type = Manifest.permission.CAMERA.equals(permissions[i]) ? "camera" : "read-storage";
                LocalBroadcastManager.getInstance(VinciApp.getInstance()).sendBroadcast(
                        new Intent(CameraFragmentNew.INTENT_NAME).putExtra("type", type));
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick that carries a URI moves on; a cancel is just tracked, and other
        // request codes are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            trackAction("ui_action", "pick_image_from_gallery");
            // The service is cleared before the new URI and source are set, so nothing from an
            // earlier image is left mixed in.
            fileService.clear();
            Uri uri = data.getData();
            fileService.setRawImageUri(uri);
            fileService.setImageSource(FileService.Source.DEVICE_GALLERY);
            // The crop screen gets no arguments, so the chosen image reaches it only through the
            // file service; the back stack entry lets Back return to the camera.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CropFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_CANCELED)
            trackAction("ui_action", "cancel_gallery");

    }

    protected void trackAction(String category, String action) {
        gaTracker.send(new HitBuilders.EventBuilder().
                setCategory(category)
                .setAction(action)
                .build());
    }

    protected void trackAction(String category, String action, String label) {
        gaTracker.send(new HitBuilders.EventBuilder().
                setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
