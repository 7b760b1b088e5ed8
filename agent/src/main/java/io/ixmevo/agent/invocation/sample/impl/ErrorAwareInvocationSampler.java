package io.ixmevo.agent.invocation.sample.impl;

import io.ixmevo.agent.invocation.model.Invocation;
import io.ixmevo.agent.invocation.sample.InvocationSampler;

/**
 * {@link InvocationSampler} implementation to sample given invocation
 * using transaction error status.
 *
 */
public class ErrorAwareInvocationSampler implements InvocationSampler {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSampled(Invocation invocation) {
        // A null invocation is never sampled. Otherwise only invocations marked erroneous are
        // sampled.
        if (invocation != null) {
            return invocation.isErroneous();
        }
        return false;
    }

}
