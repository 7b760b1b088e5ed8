package io.ixmevo.agent.core.util.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Scheduled thread pool of the agent itself. Its package is excluded from executor instrumentation.
 */
public class IxmevoScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements IxmevoExecutor {

    public IxmevoScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

}
