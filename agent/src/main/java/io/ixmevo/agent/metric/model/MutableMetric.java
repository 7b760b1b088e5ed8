/*
 * Writable metric; MetricSupport.associateWithTraceIfAvailable uses these setters to copy the
 * active span's application info and its trace, transaction and span IDs onto a metric before
 * collection or reporting.
 */
package io.ixmevo.agent.metric.model;

import io.ixmevo.agent.core.model.MutableApplicationAwareMonitoringData;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface MutableMetric extends Metric, MutableApplicationAwareMonitoringData {

    void setTraceId(String traceId);

    void setTransactionId(String transactionId);

    void setSpanId(String spanId);

    void setMetricName(String metricName);

    void setMetricTimestamp(long metricTimestamp);

    void setMetrics(Map<String, Object> metrics);

    void setMetric(String key, Object value);

    <M> M removeMetric(String key);

    void setTags(Map<String, Object> tags);

    void setTag(String key, Object value);

    <T> T removeTag(String key);

}
