/*
 * Runs the app under Robolectric and reports on it. It starts the test server and prints the
 * loaded catalogue's photo and boomerang filters and the promo. It then builds MainActivity with
 * permissions granted, or the older activity with -Dolder=true. It advances the main looper for a
 * while and prints the screens shown. Last, it draws the window's decor view into a bitmap saved
 * as a PNG.
 */
package io.vinci.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.filter.FilterRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the app under Robolectric, its host here, against the
 * server stand-in; opens the main window with the permissions granted (and, with -Dshare=FILE,
 * an image shared to it; with -Dolder=true the older activity instead), prints what it shows and
 * writes a PNG of the window (-Dpng=FILE).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Server.start also points the app's API base URL at the server, so it must run before the
        // catalogue is loaded.
        System.out.println("server stand-in at " + Server.start().url());
        FilterRepository repository = AppServices.getFilterRepository();
        Device.catalogue();
        System.out.println("photo filters:");
        for (VinciFilter filter : repository.getPhotoFilters()) {
            System.out.println("  " + filter + "  " + filter.getFile());
        }
        System.out.println("boomerang filters:");
        for (VinciFilter filter : repository.getBmgFilters()) {
            System.out.println("  " + filter + "  " + filter.getFile());
        }
        // A promo counts as valid here only when isValid says so; otherwise just its once value is
        // printed.
        System.out.println("promo: " + repository.getPromo().getOnce() + (repository.getPromo().isValid() ? " (valid)" : ""));

        Application app = VinciApp.getInstance();
        // Permissions are granted before the activity is built, so it starts with camera and
        // storage access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MainActivity.class);
        String share = System.getProperty("share");
        // An empty -Dshare is treated as absent, so the main activity opens with a plain intent.
        if (share != null && !share.isEmpty()) {
            intent.setAction(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share)));
        }
        android.app.Activity activity;
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // The older activity is built without the intent, so -Dshare has no effect on it.
        if (Boolean.getBoolean("older")) {
            activity = Robolectric.buildActivity(io.vinci.android.ui.activity.MainActivity.class).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        }
        // Twenty rounds advance the main looper's clock by 100 ms each, two simulated seconds,
        // with 50 ms of real sleep each round for work on other threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("window shows: " + (activity instanceof MainActivity ? Screens.describe((MainActivity) activity)
                : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName()));
        String png = System.getProperty("png", "target/start.png");
        // Bitmap.createBitmap rejects a width or height of zero, which a window that was never
        // laid out would report, so both are at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + new File(png).getAbsolutePath());
    }
}
