package io.ixmevo.agent.log.sample;

import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.log.model.Log;

/**
 * Binds Sampler to Log and adds no methods.
 */
public interface LogSampler extends Sampler<Log> {

}
