package io.ixmevo.agent.test.trace.runner.core.sample;

import io.ixmevo.agent.core.sample.Sampler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Samples the first maxCount arguments and drops the rest.
 */
public class MaxCountAwareSampler<T> implements Sampler<T> {

    private final AtomicLong counter = new AtomicLong(0);

    private final long maxCount;

    public MaxCountAwareSampler(long maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public boolean isSampled(T arg) {
        // Counts every call, rejected ones too; with maxCount 3, calls one to three pass and the
        // fourth onward fail.
        return counter.incrementAndGet() <= maxCount;
    }

}
