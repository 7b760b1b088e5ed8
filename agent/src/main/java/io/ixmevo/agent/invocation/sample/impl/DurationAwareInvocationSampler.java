package io.ixmevo.agent.invocation.sample.impl;

import io.ixmevo.agent.invocation.model.Invocation;
import io.ixmevo.agent.invocation.sample.InvocationSampler;

/**
 * {@link InvocationSampler} implementation to sample given invocation
 * using transaction duration.
 *
 */
public class DurationAwareInvocationSampler implements InvocationSampler {

    /**
     * Zero or negative thresholds are not rejected.
     */
    private final long duration;
    private final boolean longerThan;

    /**
     * {@link DurationAwareInvocationSampler} constructor to create sampler to sample given invocation
     * if its transaction duration is greater than given transaction duration
     *
     * @param duration transaction duration
     */
    public DurationAwareInvocationSampler(long duration) {
        this.duration = duration;
        // The single-argument form always samples only invocations strictly longer than the
        // threshold.
        this.longerThan = true;
    }

    /**
     * {@link DurationAwareInvocationSampler} constructor to create sampler to sample given invocation
     * if its transaction duration is greater than or lower than given transaction duration
     *
     * @param duration transaction duration
     * @param longerThan true to sample if invocation transaction duration is greater, false to
     *                   sample if it is lower and equal
     */
    public DurationAwareInvocationSampler(long duration, boolean longerThan) {
        this.duration = duration;
        this.longerThan = longerThan;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSampled(Invocation invocation) {
        // A null invocation is never sampled, whichever mode is set.
        if (invocation != null) {
            // The two modes are exact complements. With a threshold of 100, an invocation lasting
            // 100 is sampled only when longerThan is false.
            if (longerThan) {
                return invocation.getDuration() > duration;
            } else {
                return invocation.getDuration() <= duration;
            }
        }
        return false;
    }

}
