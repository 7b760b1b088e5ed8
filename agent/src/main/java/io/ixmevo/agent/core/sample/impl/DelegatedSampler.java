/*
 * Forwards sampling decisions to a delegate Sampler that can be replaced at runtime, sampling
 * everything when no delegate is set.
 */
package io.ixmevo.agent.core.sample.impl;

import io.ixmevo.agent.core.sample.Sampler;

public class DelegatedSampler<A> implements Sampler<A> {

    private volatile Sampler<A> delegatedSampler;

    public DelegatedSampler(Sampler<A> delegatedSampler) {
        this.delegatedSampler = delegatedSampler;
    }

    public Sampler<A> getDelegatedSampler() {
        return delegatedSampler;
    }

    public void setDelegatedSampler(Sampler<A> delegatedSampler) {
        this.delegatedSampler = delegatedSampler;
    }

    @Override
    public boolean isSampled(A arg) {
        // Reading the volatile field once means the null check and the call use the same delegate,
        // even if another thread swaps it meanwhile.
        Sampler<A> sampler = this.delegatedSampler;
        if (sampler == null) {
            return true;
        }

        return sampler.isSampled(arg);
    }

}
