package io.ixmevo.agent.metric.provider;

import io.ixmevo.agent.metric.model.Metric;

/**
 * Supplies one metric per call. Implementations listed in
 * META-INF/services/io.ixmevo.agent.metric.provider.MetricProvider are found by MetricSupport.
 *
 * @param <M> type of the provided metric
 */
public interface MetricProvider<M extends Metric> {

    /**
     * @return a newly collected metric, or null when there is nothing to report
     */
    M getMetric();

}
