package io.ixmevo.agent.metric.provider;

import io.ixmevo.agent.metric.model.Metric;

/**
 * A provider whose metric is measured from a mark: mark takes a baseline now, and the next metric
 * is measured from it. MetricSupport clears and sets the mark after each periodic report.
 *
 * @param <M> type of the provided metric
 */
public interface MarkableMetricProvider<M extends Metric> extends MetricProvider<M> {

    boolean isMarkingEnabled();

    void mark();

    void unmark();

}
