package io.vinci.android.imageloader;

import android.os.Process;

import com.facebook.imagepipeline.f.f;
import com.facebook.imagepipeline.f.l;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fixed thread pools handed to the image pipeline. Decode and background pools have
 * numberOfCPUCores threads at background priority; the rest have one thread each.
 */
public class ExecutorSupplier implements f {

    private final Executor backgroundExecutor;
    private final Executor lightweightExecutor;
    private final Executor ioExecutor;
    private final Executor decodeExecutor;

    /**
     * numberOfCPUCores must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
     */
    public ExecutorSupplier(int numberOfCPUCores){
        final l threadFactory = new l(Process.THREAD_PRIORITY_BACKGROUND);
        // Single thread without the background-priority factory, returned by both a() and b().
        ioExecutor = Executors.newFixedThreadPool(1);
        decodeExecutor = Executors.newFixedThreadPool(numberOfCPUCores, threadFactory);
        backgroundExecutor = Executors.newFixedThreadPool(numberOfCPUCores, threadFactory);
        lightweightExecutor = Executors.newFixedThreadPool(1, threadFactory);
    }

    @Override
    public Executor a() {
        return ioExecutor;
    }

    @Override
    public Executor b() {
        return ioExecutor;
    }

    @Override
    public Executor c() {
        return decodeExecutor;
    }

    @Override
    public Executor d() {
        return backgroundExecutor;
    }

    @Override
    public Executor e() {
        return lightweightExecutor;
    }
}
