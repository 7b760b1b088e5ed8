package io.ixmevo.agent.core.util;

import io.ixmevo.agent.core.util.executor.IxmevoScheduledThreadPoolExecutor;
import io.ixmevo.agent.core.util.executor.IxmevoThreadPoolExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Creates the agent's executors. Their threads are daemon
 * {@link io.ixmevo.agent.core.util.thread.ManagedThread}s, so they never keep the JVM alive.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * @return a single threaded scheduled executor
     */
    public static ScheduledExecutorService newScheduledExecutorService(String name) {
        return new IxmevoScheduledThreadPoolExecutor(1, ThreadUtils.newDaemonThreadFactory(name));
    }

    public static ExecutorService newFixedExecutorService(int threadCount, String name) {
        return new IxmevoThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), ThreadUtils.newDaemonThreadFactory(name));
    }

    /**
     * Executor running at most <code>parallelism</code> tasks at once and holding at most
     * <code>maxInFlight</code> tasks (queued plus running). A task submitted beyond that is
     * rejected with a {@link java.util.concurrent.RejectedExecutionException}.
     */
    public static ExecutorService newMaxSizedExecutorService(int parallelism, int maxInFlight, String name) {
        int queueCapacity = Math.max(1, maxInFlight - parallelism);
        return new IxmevoThreadPoolExecutor(parallelism, parallelism, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(queueCapacity), ThreadUtils.newDaemonThreadFactory(name));
    }

    /**
     * Executor creating threads as needed and reusing idle ones (idle threads end after 60 seconds).
     */
    public static ExecutorService newCachedExecutorService(String name) {
        return new IxmevoThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), ThreadUtils.newDaemonThreadFactory(name));
    }

}
