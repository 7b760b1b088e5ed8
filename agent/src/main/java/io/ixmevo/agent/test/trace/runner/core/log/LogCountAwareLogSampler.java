/*
 * Admits only the first maxLogCount logs, counting each call atomically so that concurrent threads
 * share one limit.
 */
package io.ixmevo.agent.test.trace.runner.core.log;

import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.sample.LogSampler;

import java.util.concurrent.atomic.AtomicLong;

public class LogCountAwareLogSampler implements LogSampler {

    private final AtomicLong logCounter = new AtomicLong(0);

    private final long maxLogCount;

    public LogCountAwareLogSampler(long maxLogCount) {
        this.maxLogCount = maxLogCount;
    }

    @Override
    public boolean isSampled(Log log) {
        // The counter is incremented before the comparison, so with maxLogCount 2 the calls return
        // true, true, then false.
        return logCounter.incrementAndGet() <= maxLogCount;
    }

}
