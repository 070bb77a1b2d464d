/*
 * Sets up app-wide state when the process starts: storage directories, a main-thread Handler, the
 * image loader and shared services. It then begins loading photo filters and defers Facebook SDK
 * setup by two seconds. Static helpers expose the instance and post or cancel runnables on the
 * main looper. They work only after onCreate has assigned the handler.
 */
package io.vinci.android;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;

import io.vinci.android.storage.FileStorage;
import io.vinci.android.imageloader.ImageLoader;

/**
 * This is Vinci Android app class.
 */
public class VinciApp extends Application {

    /**
     * Set when the class is initialized, so getElapsedMillis measures from class load;
     * elapsedRealtime ignores wall-clock changes.
     */
    private static final long startTimeMillis = SystemClock.elapsedRealtime();

    public static VinciApp getInstance() {
        return instance;
    }

    public static void cancelDelayed(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void runDelayed(Runnable runnable, long millis) {
        mainHandler.postDelayed(runnable, millis);
    }

    private void initFacebookSdk() {
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    private static VinciApp instance;

    private Tracker tracker;

    private static Handler mainHandler;

    /**
     * The analytics tracker of the older screens.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public int getElapsedMillis() {
        return (int) (SystemClock.elapsedRealtime() - startTimeMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileStorage.ensureDirectories();

        // Both statics are assigned before ImageLoader.init and runDelayed, which use them.
        instance = this;
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        ImageLoader.init(instance);
        AppServices.initServices(instance);
        AppServices.getFilterRepository().getPhotoFilters();

        // Posted on the main handler with a 2000 ms delay.
        VinciApp.runDelayed(() -> initFacebookSdk(), 2000);

        AppLog.logInfo("VinciApp.onCreate end: " + VinciApp.getInstance().getElapsedMillis());
    }
}
