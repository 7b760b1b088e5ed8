package io.ixmevo.agent.core.util;

import io.ixmevo.agent.core.util.thread.ManagedThread;
import io.ixmevo.agent.core.util.thread.ManagedThreadFactory;

import java.util.concurrent.ThreadFactory;

/**
 * Creates the agent's own threads, which are all {@link ManagedThread}s.
 * Thread names get the "ixmevo-" prefix.
 */
public final class ThreadUtils {

    static final String THREAD_NAME_PREFIX = "ixmevo-";

    private ThreadUtils() {
    }

    /**
     * @return a new, not started, non-daemon thread
     */
    public static Thread newThread(Runnable runnable, String name) {
        return new ManagedThread(runnable, THREAD_NAME_PREFIX + name);
    }

    /**
     * @return a new, not started, daemon thread
     */
    public static Thread newDaemonThread(Runnable runnable, String name) {
        Thread thread = newThread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * @return a factory of daemon threads
     */
    public static ThreadFactory newDaemonThreadFactory(String name) {
        return new ManagedThreadFactory(THREAD_NAME_PREFIX + name);
    }

}
