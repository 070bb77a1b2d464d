/*
 * Makes sure a segmentation model file is on the device, downloading it when needed and setting
 * modelReady once it is present. onStartCommand runs startModelInit on a BackgroundTask, which
 * reads the segmentation entry from the filter repository, checks the stored file and streams the
 * file from its URL. Stage and fraction pairs go to handleProgress, which shows, updates and
 * removes a foreground notification with id 4 on the "tensorflow" channel. The static isLoading
 * flag shuts out overlapping runs, and onPostExecute either retries with a higher attempt number
 * or stops the service.
 */
package io.vinci.android;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;

import io.vinci.android.api.model.VinciResponses;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.common.DirectoryCleaner;
import io.vinci.android.filter.FilterRepository;
import io.vinci.android.storage.ModelFileStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TensorFlowInitService extends Service {
    /**
     * Static and volatile, so it is shared by every instance and thread. It is set before the task
     * starts and cleared in onPostExecute, and a call made while it is set returns without
     * scheduling any retry.
     */
    private static volatile boolean isLoading = false;
    /**
     * Set to true when the file is found or has finished downloading, and never reset to false in
     * this class.
     */
    public static boolean modelReady = false;

    /**
     * Built in onCreate and changed in place by handleProgress, so onCreate must run before any
     * progress is reported.
     */
    private NotificationCompat.Builder progressNotification;

    private enum DownloadStage {
        START_DOWNLOAD,
        PROGRESS_DOWNLOAD,
        END_DOWNLOAD,
        INIT_DONE,
    }

    /**
     * Uses id 4, the same id as startForeground, so the foreground notification is replaced rather
     * than a second one being added.
     */
    private void updateNotification() {
        Context context = VinciApp.getInstance().getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(4, progressNotification.build());
    }

    /**
     * The attempt number only limits retries; onStartCommand passes 0.
     */
    private void startModelInit(final int attempt) {
        Log.d("SegmentPeople", "start download or init model: " + attempt);
        if (isLoading) {
            Log.d("SegmentPeople", "start download or init model. Break. isLoading: " + isLoading);
            return;
        }
        // Set before execute so a second start command in the meantime hits the guard above.
        isLoading = true;
        new BackgroundTask<Void, Pair<DownloadStage, Float>, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) throws Throwable {
                try {
                    FilterRepository filterRepository = AppServices.getFilterRepository();
                    if (filterRepository == null) {
                        Log.d("SegmentPeople", "Not found filter service. Break.");
                        // Waits three seconds before failing, because onPostExecute retries at
                        // once and these pauses are the only spacing between attempts.
                        Thread.sleep(3 * 1000);
                        return false;
                    }
                    VinciResponses.Segmentation segmentation = filterRepository.getSegmentation();
                    if (segmentation == null) {
                        Thread.sleep(3 * 1000);
                        Log.d("SegmentPeople", "Not found segmentation. Break.");
                        return false;
                    }

                    // The path depends on the version, and its parent directory is what gets
                    // cleaned after a failed download.
                    final File modelFile = ModelFileStore.getModelFile(segmentation.getVersion());
                    final File directory = new File(modelFile.getParent());
                    // A file shorter than 100 bytes counts as missing
                    if (segmentation.getVersion() > 0 &&
                            100 > modelFile.length()) {
                        // Reached only when the version is positive and the file is under 100
                        // bytes; a version of 0 or less skips the download and counts as ready.
                        Log.d("SegmentPeople", "Model file not found. Start downloading file");
                        handleProgress(new Pair<>(DownloadStage.START_DOWNLOAD, 0f));
                        try {
                            URL url = new URL(segmentation.getAndroid());
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            // Can be -1 when the server sends no length, which the clamp below
                            // turns into 0 progress.
                            int fileLength = connection.getContentLength();
                            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                                 OutputStream output = new FileOutputStream(modelFile)) {
                                byte data[] = new byte[4096];
                                long total = 0;
                                int count;
                                while ((count = input.read(data, 0, data.length)) != -1) {
                                    total += count;
                                    output.write(data, 0, count);

                                    // Example: 2048 of 8192 bytes gives 0.25. With a length of -1
                                    // the ratio is negative and clamps to 0, and with a length of
                                    // 0 it is infinite and clamps to 1.
                                    float progress = Math.min(1f, Math.max(0f, (float) total / fileLength));
                                    Log.d("SegmentPeople", "download progress: " + progress);
                                    handleProgress(new Pair<>(DownloadStage.PROGRESS_DOWNLOAD, progress));
                                }
                            }
                            // Recorded only after both streams are closed without error.
                            ModelFileStore.setDownloadedVersion(segmentation.getVersion());
                        } catch (Throwable e) {
                            Log.e("SegmentPeople", "error download model", e);
                            // The length check only asks for 100 bytes, so a partly written file
                            // left in this directory could pass as complete on the next attempt.
                            DirectoryCleaner.clean(directory);
                            Thread.sleep(2000);
                            // Drops foreground state before failing; the retry sends
                            // START_DOWNLOAD again, which shows the notification again.
                            handleProgress(new Pair<>(DownloadStage.INIT_DONE, 0f));
                            return false;
                        }
                        modelReady = true;
                        handleProgress(new Pair<>(DownloadStage.INIT_DONE, 0f));
                        return true;
                    } else {
                        // No stage is sent on this path, so no notification is ever shown.
                        modelReady = true;
                        Log.d("SegmentPeople", "Model is downloaded.");
                        return true;
                    }
                } catch (Throwable e) {
                    Log.e("SegmentPeople", "error", e);
                    // Also covers errors from the repository lookup and from an interrupted sleep,
                    // and always ends with foreground state removed.
                    handleProgress(new Pair<>(DownloadStage.INIT_DONE, 0f));
                    return false;
                }
            }

            // doInBackground calls this directly, not through publishProgress, so these
            // notification calls run on the worker thread.
            protected void handleProgress(Pair<DownloadStage, Float> progress) {
                super.onProgressUpdate(progress);
                if (progress.first == DownloadStage.START_DOWNLOAD) {
                    startForegroundNotification();

                } else if (progress.first == DownloadStage.INIT_DONE) {
                    // The service itself stops in onPostExecute, after the last retry.
                    stopForeground(true);
                } else if (progress.first == DownloadStage.PROGRESS_DOWNLOAD) {
                    if (progress.second != null && progress.second > 0) {
                        progressNotification.setContentText(getString(R.string.download_updates));
                        // The fraction is scaled to the 100-step bar, so 0.25 becomes 25.
                        progressNotification.setProgress(100, (int) (progress.second * 100), false);
                    } else {
                        progressNotification.setContentText(getString(R.string.check_updates));
                        // Progress of 0 or null shows an indeterminate bar with the check text.
                        progressNotification.setProgress(100,0, true);
                    }

                    updateNotification();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Must be cleared before the retry, or the recursive call would stop at the
                // isLoading guard.
                isLoading = false;
                // Retry until the attempt limit is reached
                if (!success && 7 > attempt) {
                    // Retries happen for attempts 0 to 6, so there are at most eight runs before
                    // the service gives up.
                    startModelInit(attempt + 1);
                    return;
                }
                // Reached on success or after the last failure; onDestroy then cancels
                // notification 4.
                stopSelf();
            }

            @Override
            protected void onProgressUpdate(Pair<DownloadStage, Float> progress) {
                handleProgress(progress);
            }
        }.execute();
    }

    public static void launch(Context context) {
        Intent myIntent = new Intent(context, TensorFlowInitService.class);
        // A plain started service; each call leads to another onStartCommand.
        context.startService(myIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used in the started form.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel id matches createNotificationChannel, which runs only when a download
        // begins.
        progressNotification = new NotificationCompat.Builder(this, "tensorflow");
        progressNotification.setPriority(NotificationCompat.PRIORITY_MIN);
        progressNotification.setSmallIcon(android.R.drawable.stat_sys_download);
        progressNotification.setContentTitle(getString(R.string.app_name));
        progressNotification.setContentText(getString(R.string.check_updates));
        progressNotification.setWhen(System.currentTimeMillis());
        progressNotification.setOngoing(false);
        progressNotification.setDefaults(NotificationCompat.DEFAULT_ALL);

        // Starts with an indeterminate bar until a real fraction arrives.
        progressNotification.setProgress(100, 100, true);
    }

    private void startForegroundNotification() {
        try {
            // On Android O and later the channel has to exist before startForeground posts to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            // Any failure here is swallowed, so the download goes on even without a notification.
            startForeground(4, progressNotification.build());
            Context context = VinciApp.getInstance().getApplicationContext();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(4, progressNotification.build());
        } catch (Throwable ignored) {
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }
        try {
            // Deleting first lets the channel be created again with low importance and no sound,
            // since settings of an existing channel cannot be changed by the app.
            mNotificationManager.deleteNotificationChannel("tensorflow");
        } catch (Throwable ignored) {}

        try {
            NotificationChannel notificationChannel = new NotificationChannel("tensorflow", "Downloader", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        try {
            // Each step has its own try, so a failure in the first does not skip cancelling the
            // notification.
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        try {
            Context context = VinciApp.getInstance().getApplicationContext();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(4);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command begins again at attempt 0; if a run is already going, the guard
        // ignores the call.
        startModelInit(0);

        // The service is not restarted by the system if it is killed, so a new launch is needed.
        return Service.START_NOT_STICKY;
    }
}
