/*
 * Hosts every screen in one code-built FrameLayout that a Conductor router fills with controllers.
 * On a fresh start with no restored root controller, it checks camera and storage permissions and
 * roots the router at the camera screen or the permission screen. Every permission request uses
 * code 549, and its result re-runs that choice. Each launch bumps a stored counter that can
 * trigger the rate dialog. Shared image intents are copied to a temp file and opened in the filter
 * screen once loading finishes.
 */
package io.vinci.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;

import io.vinci.android.storage.FileStorage;
import io.vinci.android.model.PhotoRepository;
import io.vinci.android.ui.base.CameraScreen;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.base.PermissionScreen;
import io.vinci.android.util.PreferencesStore;

import java.io.File;

/**
 * Main activity of the app.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate by Conductor.attachRouter; all navigation and back handling go through
     * it.
     */
    private Router router;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        container = new FrameLayout(this);
        setContentView(container);

        // Passing savedInstanceState lets the router restore its controller stack after
        // recreation, which is what the root check below depends on.
        router = Conductor.attachRouter(this, container, savedInstanceState);

        // When hasRootController() returns false, the permission flow runs and shows either the
        // camera or the permission screen.
        boolean ready = router.hasRootController();
        if (!ready) {
            updatePermissionScreen(true);
        }

        logBuildMode();

        // The counter is read before it is incremented, so launch n sees n-1. For example, on the
        // fifth launch count is 4, 4 % 4 == 0, and showRateDialog runs. On the first launch count
        // is 0, which count != 0 excludes, so calls come at launches 5, 9, 13 and so on.
        int count = PreferencesStore.getDefault().getInt("launch_app_count", 0);
        PreferencesStore.getDefault().edit().putInt("launch_app_count", count + 1).apply();
        if (count % 4 == 0 && count != 0) {
            showRateDialog();
        }

        // getIntent covers a share that starts the activity; onNewIntent covers shares that arrive
        // while it already exists.
        handleShareIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getFilterRepository returns null until AppServices.initServices has run, so this depends
        // on VinciApp.onCreate having done that first.
        AppServices.getFilterRepository().resetLoading();
        releaseResources();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onBackPressed() {
        // The back press reaches the default handling only when handleBack() returns false.
        if (!router.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }

    /**
     * When request is true, any missing permissions are asked for first; when false, the state is
     * only re-checked. The root is chosen at once either way, so while the system dialog is open
     * the permission screen is shown until the result re-runs this method.
     */
    private void updatePermissionScreen(boolean request) {
        if (request) {
            boolean hasPermissions = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (!hasPermissions) {
                // Code 549 routes the result back through onRequestPermissionsResult into this
                // method.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 549);
            }
        }

        // Checked again rather than reusing hasPermissions, because that check is skipped when
        // request is false and the state may have changed after a result.
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            // setRoot replaces the whole stack, so this screen becomes the only controller.
            router.setRoot(RouterTransaction.with(new CameraScreen()));
        } else {
            router.setRoot(RouterTransaction.with(new PermissionScreen()));
        }
    }

    public void onFilterReady() {
    }

    public void onMessageReceived(String message) {
    }

    /**
     * This request also uses 549, so its result re-roots the router through
     * updatePermissionScreen(false) as well.
     */
    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 549);
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 549);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing false re-checks without asking again, so a denial lands on the permission screen
        // instead of prompting in a loop.
        if (requestCode == 549) {
            updatePermissionScreen(false);
        }
    }

    private void handleShareIntent(Intent intent) {
        // load image from share intent

        if (intent == null) {
            return;
        }
        boolean hasPermissions = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without all three permissions the share is ignored, not kept for later.
        if (!hasPermissions) {
            return;
        }

        String type = intent.getType();
        // Needs a non-empty action and an image MIME type. For example, "image/jpeg" passes, while
        // "video/mp4" or a missing type returns here.
        if (TextUtils.isEmpty(intent.getAction()) || TextUtils.isEmpty(type) || !type.startsWith("image/")) {
            return;
        }
        Uri uri = null;
        // EXTRA_STREAM, the usual ACTION_SEND field, wins over the intent's data URI, as used by
        // ACTION_VIEW. With neither, nothing is opened.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (intent.getData() != null) {
            uri = intent.getData();
        } else {
            return;
        }
        loadImageFromUri(uri);
    }

    private void loadImageFromUri(Uri uri) {
        File file = FileStorage.getTempFile();
        Log.d("FilterSegmentLog", "file from intent: " + file);
        // Handed to PhotoRepository.loadPhoto, which runs it after copying the URI's content into
        // the temp file.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                // A missing file, or one of 100 bytes or less, counts as a failed copy and shows
                // the error toast instead.
                if (file.exists() && file.length() > 100) {
                    // Pushed on top of the current root, so back returns to the camera or
                    // permission screen.
                    router.pushController(RouterTransaction.with(new FilterScreen(file, 0)));
                } else {
                    Toast.makeText(MainActivity.this, R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
                }
            }
        };
        PhotoRepository.loadPhoto(uri, file, callback);
    }

    private void showRateDialog() {
        // The rate dialog is switched off in this build
        final boolean rateDialogOff = true;
        // The local constant is true, so the method returns here every time and neither the stored
        // flag nor the dialog below is reached.
        if (rateDialogOff || PreferencesStore.getDefault().getBoolean("rate_dialog_disabled", false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_app_title);
        builder.setMessage(R.string.you_like_vinci);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored on "yes" before leaving the app so the prompt is not offered again.
                PreferencesStore.getDefault().edit().putBoolean("rate_dialog_disabled", true).apply();
                String appPackageName = getPackageName();
                try {
                    // The market: scheme targets the Play Store app; if no activity handles it,
                    // the web page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                Toast.makeText(MainActivity.this, getString(R.string.set_rate_5_star), Toast.LENGTH_LONG).show();
            }
        });
        // "No" only closes the dialog and stores no flag, so a later qualifying launch can offer
        // it again.
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void logBuildMode() {
        // Always logs the same fixed text.
        Log.d("VinciAppMode", "DEBUG: false");
    }

    private void releaseResources() {
        // not implemented
    }
}
