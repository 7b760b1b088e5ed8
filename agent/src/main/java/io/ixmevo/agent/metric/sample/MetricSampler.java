/*
 * Binds the generic Sampler to Metric values.
 */
package io.ixmevo.agent.metric.sample;

import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.metric.model.Metric;

public interface MetricSampler extends Sampler<Metric> {

}
