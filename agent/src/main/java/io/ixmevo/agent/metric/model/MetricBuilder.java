/*
 * Fluent builder for Metric, obtained from MetricSupport.builder; each with method returns the
 * builder so calls chain, and the self type parameter keeps inherited application-aware methods
 * chainable too.
 */
package io.ixmevo.agent.metric.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringDataBuilder;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface MetricBuilder extends ApplicationAwareMonitoringDataBuilder<Metric, MetricBuilder> {

    MetricBuilder withTraceId(String traceId);

    MetricBuilder withTransactionId(String transactionId);

    MetricBuilder withSpanId(String spanId);

    MetricBuilder withMetricName(String metricName);

    MetricBuilder withMetricTimestamp(long metricTimestamp);

    /**
     * Single entries and whole maps are both offered for metrics and tags.
     */
    MetricBuilder withMetric(String key, Object value);

    MetricBuilder withMetrics(Map<String, Object> metrics);

    MetricBuilder withTag(String key, Object value);

    MetricBuilder withTags(Map<String, Object> tags);

}
