package io.ixmevo.agent.core.sample;

/**
 * Decides whether the given argument (span, log, metric, invocation, ...) is sampled,
 * that is, kept and reported.
 *
 * @param <A> type of the sampled argument
 */
public interface Sampler<A> {

    boolean isSampled(A arg);

}
