/*
 * Collects metric fields through chained with* calls, each returning this builder, and turns them
 * into a StandardMetric in build(), which passes every field through the metric's setters. The
 * builder keeps its values after build, so a second build yields another independent metric with
 * the same values, except that an unset timestamp is read from the clock at each build. The id and
 * applicationInfo fields belong to the base builder.
 */
package io.ixmevo.agent.metric.model.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import io.ixmevo.agent.metric.model.Metric;
import io.ixmevo.agent.metric.model.MetricBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Accumulates values and creates a new StandardMetric on each build. Without an id a random one is
 * generated, without application info the process-wide one, and without a timestamp the build time.
 */
public class StandardMetricBuilder
        extends BaseStandardApplicationAwareMonitoringDataBuilder<Metric, MetricBuilder>
        implements MetricBuilder {

    private String traceId;
    private String transactionId;
    private String spanId;

    private String metricName;
    /**
     * Boxed so that null marks an unset timestamp; an explicit withMetricTimestamp(0) is kept as 0
     * rather than replaced by the build time.
     */
    private Long metricTimestamp;

    /**
     * Allocated on the first withMetric or withMetrics call; if still null at build, the metric's
     * map also stays null because StandardMetric.setMetrics ignores a null map.
     */
    private Map<String, Object> metrics;
    private Map<String, Object> tags;

    @Override
    public MetricBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    @Override
    public MetricBuilder withTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public MetricBuilder withSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    @Override
    public MetricBuilder withMetricName(String metricName) {
        this.metricName = metricName;
        return this;
    }

    @Override
    public MetricBuilder withMetricTimestamp(long metricTimestamp) {
        this.metricTimestamp = metricTimestamp;
        return this;
    }

    /**
     * Repeated calls with the same key keep only the last value.
     */
    @Override
    public MetricBuilder withMetric(String key, Object value) {
        if (metrics == null) {
            metrics = new HashMap<String, Object>();
        }
        metrics.put(key, value);
        return this;
    }

    /**
     * Entries are added to those already collected, overwriting equal keys. A null argument makes
     * HashMap.putAll throw NullPointerException, whereas StandardMetric.setMetrics ignores null.
     */
    @Override
    public MetricBuilder withMetrics(Map<String, Object> metrics) {
        if (this.metrics == null) {
            this.metrics = new HashMap<String, Object>();
        }
        this.metrics.putAll(metrics);
        return this;
    }

    @Override
    public MetricBuilder withTag(String key, Object value) {
        if (tags == null) {
            tags = new HashMap<String, Object>();
        }
        tags.put(key, value);
        return this;
    }

    /**
     * Merges the same way as withMetrics, including the NullPointerException on a null map.
     */
    @Override
    public MetricBuilder withTags(Map<String, Object> tags) {
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.putAll(tags);
        return this;
    }

    @Override
    public Metric build() {
        // Application info given to the builder wins; otherwise the one MonitoringSupport holds at
        // build time is used.
        ApplicationInfo applicationInfo = this.applicationInfo != null
                ? this.applicationInfo : MonitoringSupport.getApplicationInfo();

        StandardMetric metric = new StandardMetric(id, applicationInfo);

        metric.setTraceId(traceId);
        metric.setTransactionId(transactionId);
        metric.setSpanId(spanId);
        metric.setMetricName(metricName);
        // Example: with no timestamp set, two builds one second apart get values about 1000 ms
        // apart; after withMetricTimestamp(42) both builds get 42.
        metric.setMetricTimestamp(metricTimestamp != null ? metricTimestamp : System.currentTimeMillis());
        // The maps are copied, so later with* calls do not change metrics already built.
        metric.setMetrics(metrics);
        metric.setTags(tags);

        return metric;
    }

}
