/*
 * Read-only view of one metric record: a name, a timestamp, trace, transaction and span IDs, and
 * two string-keyed maps holding measured values and tags.
 */
package io.ixmevo.agent.metric.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;

import java.util.Map;

@SuppressWarnings({"rawtypes"})
public interface Metric extends ApplicationAwareMonitoringData {

    // Implementations that do not override this report the type name "Metric".
    @Override
    default String getType() {
        return "Metric";
    }

    String getTraceId();

    String getTransactionId();

    String getSpanId();

    String getMetricName();

    long getMetricTimestamp();

    <M> M getMetric(String key);

    Map<String, Object> getMetrics();

    <T> T getTag(String key);

    Map<String, Object> getTags();

}
