/*
 * Holds one snapshot of JVM memory usage (heap, non-heap and each memory pool) and flattens it
 * into the inherited metrics map. A provider in the same package fills it through the
 * package-private setters and addPoolMemoryUsage, then calls buildMetrics. That call writes four
 * entries per area, keyed "<area>.init", ".committed", ".used" and ".max". The raw MemoryUsage
 * getters carry JsonIgnore, so serialization skips them.
 */
package io.ixmevo.agent.metric.provider.impl.memory;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.metric.model.impl.StandardMetric;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

public class MemoryMetric extends StandardMetric {

    public static final String METRIC_NAME = "MemoryMetric";

    private MemoryUsage heapMemoryUsage;
    private MemoryUsage nonHeapMemoryUsage;
    private Map<String, MemoryUsage> poolMemoryUsages = new HashMap<String, MemoryUsage>();

    public MemoryMetric(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
        this.setMetricName(METRIC_NAME);
        // The timestamp is taken when the object is built, not when the usages are later set.
        this.setMetricTimestamp(System.currentTimeMillis());
    }

    public MemoryMetric(String id, ApplicationInfo applicationInfo, long time) {
        super(id, applicationInfo);
        this.setMetricName(METRIC_NAME);
        this.setMetricTimestamp(time);
    }

    @JsonIgnore
    public MemoryUsage getHeapMemoryUsage() {
        return heapMemoryUsage;
    }

    MemoryMetric setHeapMemoryUsage(MemoryUsage heapMemoryUsage) {
        this.heapMemoryUsage = heapMemoryUsage;
        return this;
    }

    @JsonIgnore
    public MemoryUsage getNonHeapMemoryUsage() {
        return nonHeapMemoryUsage;
    }

    MemoryMetric setNonHeapMemoryUsage(MemoryUsage nonHeapMemoryUsage) {
        this.nonHeapMemoryUsage = nonHeapMemoryUsage;
        return this;
    }

    @JsonIgnore
    public Map<String, MemoryUsage> getPoolMemoryUsages() {
        return poolMemoryUsages;
    }

    /**
     * A repeated pool name replaces the earlier usage, so each pool gives one set of keys.
     */
    void addPoolMemoryUsage(String poolName, MemoryUsage memoryUsage) {
        poolMemoryUsages.put(poolName, memoryUsage);
    }

    void buildMetrics() {
        if (metrics == null) {
            // Sized for four keys per area; for example, 3 pools give (2 + 3) * 4 = 20.
            metrics = new HashMap<String, Object>((2 + poolMemoryUsages.size()) * 4);
        }

        // Heap and non-heap usage must be set before this call, because addMemoryUsage
        // dereferences them and a null here throws NullPointerException.
        addMemoryUsage(metrics, "Heap", heapMemoryUsage);
        addMemoryUsage(metrics, "Non-Heap", nonHeapMemoryUsage);

        for (Map.Entry<String, MemoryUsage> entry : poolMemoryUsages.entrySet()) {
            String poolName = entry.getKey();
            MemoryUsage memoryUsage = entry.getValue();
            addMemoryUsage(metrics, poolName, memoryUsage);
        }
    }

    private void addMemoryUsage(Map<String, Object> values, String prefix, MemoryUsage memoryUsage) {
        // MemoryUsage.getMax returns -1 when the maximum is undefined, and that value is stored as
        // is.
        values.put(prefix + ".init", memoryUsage.getInit());
        values.put(prefix + ".committed", memoryUsage.getCommitted());
        values.put(prefix + ".used", memoryUsage.getUsed());
        values.put(prefix + ".max", memoryUsage.getMax());
    }

    @Override
    public String toString() {
        return "MemoryMetric{" +
                "heapMemoryUsage=" + heapMemoryUsage +
                ", nonHeapMemoryUsage=" + nonHeapMemoryUsage +
                ", poolMemoryUsages=" + poolMemoryUsages +
                '}';
    }
}
