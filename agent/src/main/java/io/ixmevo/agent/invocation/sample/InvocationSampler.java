package io.ixmevo.agent.invocation.sample;

import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.invocation.model.Invocation;

/**
 * Base invocation sampler interface to be inherited by other specific invocation samplers.
 *
 */
public interface InvocationSampler extends Sampler<Invocation> {
}
