/*
 * Shares one cached thread pool and one main-thread handler among all tasks: execute runs
 * onPreExecute on the calling thread, then doInBackground on a worker, then posts onPostExecute to
 * the main thread.
 */
package io.vinci.android.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and delivers the result on the main thread.
 * A Throwable thrown by doInBackground is delivered as a null result. After cancel nothing more is
 * delivered.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean running;
    private volatile boolean cancelled;

    protected abstract Result doInBackground(Params... params) throws Throwable;

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress value) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        running = true;
        onPreExecute();
        executor.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (Throwable t) {
                // The error is printed and the task still completes, with a null result.
                t.printStackTrace();
            }
            final Result delivered = result;
            mainHandler.post(() -> {
                // running stays true until delivery reaches the main thread, even after the worker
                // has finished.
                running = false;
                if (!cancelled) {
                    onPostExecute(delivered);
                }
            });
        });
        return this;
    }

    /**
     * Cancelling does not stop the worker; doInBackground runs on and only the delivery is
     * skipped.
     */
    public void cancel() {
        cancelled = true;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
