/*
 * Holds one metric sample: a name, a timestamp, trace, transaction and span ids, and two
 * string-keyed maps of values and tags, on top of the id and application info passed to the base
 * class. Plain setters overwrite single fields. setMetric, setTag and the bulk setters write into
 * HashMaps that are allocated lazily. The get and remove lookups return null while a map is
 * unallocated. StandardMetricBuilder fills an instance through these setters.
 */
package io.ixmevo.agent.metric.model.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringData;
import io.ixmevo.agent.metric.model.MutableMetric;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable metric record. The metrics and tags maps are created on first use, so their getters
 * return null until something has been set. Map setters merge into what is already held.
 */
@SuppressWarnings("unchecked")
public class StandardMetric extends BaseStandardApplicationAwareMonitoringData implements MutableMetric {

    /**
     * These three ids are stored as given, with no checks, and stay null unless a setter or the
     * builder supplies them.
     */
    protected String traceId;
    protected String transactionId;
    protected String spanId;

    protected String metricName;
    /**
     * Defaults to 0 when never set; StandardMetricBuilder always sets it, using the build time
     * when no timestamp was given.
     */
    protected long metricTimestamp;

    /**
     * Subclasses may fill this map directly (MemoryMetric does); it starts as null.
     */
    protected Map<String, Object> metrics;

    /**
     * Like metrics, starts as null and is allocated by setTag or by setTags with a non-null map.
     */
    protected Map<String, Object> tags;

    public StandardMetric(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public long getMetricTimestamp() {
        return metricTimestamp;
    }

    @Override
    public void setMetricTimestamp(long metricTimestamp) {
        this.metricTimestamp = metricTimestamp;
    }

    /**
     * The cast is unchecked, so because of erasure a value of the wrong type is not caught here;
     * it fails with ClassCastException where the caller uses the result as M. A null result means
     * no map, no such key, or a key stored with a null value.
     */
    @Override
    public <M> M getMetric(String key) {
        if (metrics != null) {
            return (M) metrics.get(key);
        }
        return null;
    }

    /**
     * Returns the held map itself rather than a copy, so changes made through it change this
     * metric.
     */
    @Override
    public Map<String, Object> getMetrics() {
        return metrics;
    }

    /**
     * A null map is ignored; otherwise its entries are merged in, overwriting equal keys.
     */
    @Override
    public void setMetrics(Map<String, Object> metrics) {
        if (metrics == null) {
            return;
        }
        if (this.metrics == null) {
            this.metrics = new HashMap<String, Object>();
        }
        this.metrics.putAll(metrics);
    }

    /**
     * A null value is stored as an entry, so the key still appears in getMetrics() even though
     * getMetric returns null for it.
     */
    @Override
    public void setMetric(String key, Object value) {
        if (metrics == null) {
            metrics = new HashMap<String, Object>();
        }
        metrics.put(key, value);
    }

    /**
     * Returns the removed value, or null if the map was never allocated or had no such entry; the
     * map stays allocated, even if empty, after the last removal.
     */
    @Override
    public <M> M removeMetric(String key) {
        if (metrics != null) {
            return (M) metrics.remove(key);
        }
        return null;
    }

    /**
     * Same unchecked cast and null rules as getMetric, applied to the tags map.
     */
    @Override
    public <T> T getTag(String key) {
        if (tags != null) {
            return (T) tags.get(key);
        }
        return null;
    }

    /**
     * Like getMetrics, this hands out the live map, not a copy.
     */
    @Override
    public Map<String, Object> getTags() {
        return tags;
    }

    /**
     * A null map is ignored; otherwise its entries are merged in, overwriting equal keys.
     */
    @Override
    public void setTags(Map<String, Object> tags) {
        if (tags == null) {
            return;
        }
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.putAll(tags);
    }

    @Override
    public void setTag(String key, Object value) {
        if (tags == null) {
            tags = new HashMap<String, Object>();
        }
        tags.put(key, value);
    }

    @Override
    public <T> T removeTag(String key) {
        if (tags != null) {
            return (T) tags.remove(key);
        }
        return null;
    }

    /**
     * Prints only the fields declared in this class; the id and application info given to the base
     * class are not included.
     */
    @Override
    public String toString() {
        return "StandardMetric{" +
                "metricName='" + metricName + '\'' +
                ", metricTimestamp=" + metricTimestamp +
                ", traceId='" + traceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", spanId='" + spanId + '\'' +
                ", metrics=" + metrics +
                ", tags=" + tags +
                '}';
    }

}
