/*
 * Supplies the Fresco image pipeline with four fixed thread pools, one for each kind of work, and
 * the pipeline calls the for* methods to choose where each stage runs. Every pool is created once
 * in the constructor, and each getter returns that same instance on every call. Local storage
 * reads and writes share one pool. The decode and general background pools are sized by the core
 * count the caller passes in.
 */
package io.vinci.android.imageloader;

import android.os.Process;

import com.facebook.imagepipeline.core.PriorityThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorSupplier implements com.facebook.imagepipeline.core.ExecutorSupplier {

    private final Executor backgroundExecutor;
    private final Executor lightweightExecutor;
    private final Executor ioExecutor;
    private final Executor decodeExecutor;

    public ExecutorSupplier(int numberOfCPUCores){
        // Gives threads background scheduling priority; it is shared by the decode, background and
        // lightweight pools.
        final PriorityThreadFactory threadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
        // Single thread without the background-priority factory, returned for local storage reads and writes.
        ioExecutor = Executors.newFixedThreadPool(1);
        // numberOfCPUCores must be at least 1, because Executors.newFixedThreadPool throws
        // IllegalArgumentException for zero or negative sizes.
        decodeExecutor = Executors.newFixedThreadPool(numberOfCPUCores, threadFactory);
        backgroundExecutor = Executors.newFixedThreadPool(numberOfCPUCores, threadFactory);
        // A single thread, so lightweight tasks run one after another.
        lightweightExecutor = Executors.newFixedThreadPool(1, threadFactory);
    }

    @Override
    public Executor forLocalStorageRead() {
        return ioExecutor;
    }

    @Override
    public Executor forLocalStorageWrite() {
        return ioExecutor;
    }

    @Override
    public Executor forDecode() {
        return decodeExecutor;
    }

    @Override
    public Executor forBackgroundTasks() {
        return backgroundExecutor;
    }

    @Override
    public Executor forLightweightBackgroundTasks() {
        return lightweightExecutor;
    }
}
