package io.ixmevo.agent.core.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon {@link ManagedThread}s named <code>&lt;name&gt;-&lt;sequence&gt;</code>.
 */
public class ManagedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger sequence = new AtomicInteger();

    public ManagedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new ManagedThread(r, name + "-" + sequence.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

}
