/*
 * Posts empty messages (code 0) to a Handler on the main looper, delayed by a given time or by the
 * constructor's delay, and reports whether any such message is still queued.
 */
package io.vinci.android.util;

import android.os.Handler;
import android.os.Looper;

@SuppressWarnings("WeakerAccess,unused")
public class Debouncer {

    private final Handler mHandler;
    private long mDelayMillis;

    public Debouncer(long delayMillis) {
        mHandler = new Handler(Looper.getMainLooper());
        mDelayMillis = delayMillis;
    }

    public synchronized void postAfter(long delay) {
        mHandler.sendEmptyMessageDelayed(0, delay);
    }

    public synchronized boolean isPending() {
        return mHandler.hasMessages(0);
    }

    public synchronized void schedule() {
        postAfter(mDelayMillis);
    }

}
