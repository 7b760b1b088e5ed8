/*
 * Holds thread counts from one sample. Each package-private setter stores the value in its field
 * and also copies it into the inherited metrics map under a key equal to the field name. No
 * separate build step is needed. The getters carry JsonIgnore, so serialization skips the fields.
 * The timestamp is either the construction time or the time passed in.
 */
package io.ixmevo.agent.metric.provider.impl.thread;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.metric.model.impl.StandardMetric;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonIgnore;

public class ThreadMetric extends StandardMetric {

    public static final String METRIC_NAME = "ThreadMetric";

    private int threadCount;
    private int daemonThreadCount;
    private int peakThreadCount;
    /**
     * Kept as long because it counts every thread started, which keeps growing, unlike the live
     * counts.
     */
    private long totalStartedThreadCount;

    public ThreadMetric(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
        this.setMetricName(METRIC_NAME);
        this.setMetricTimestamp(System.currentTimeMillis());
    }

    /**
     * Lets the caller set the sample time instead of the construction time.
     */
    public ThreadMetric(String id, ApplicationInfo applicationInfo, long time) {
        super(id, applicationInfo);
        this.setMetricName(METRIC_NAME);
        this.setMetricTimestamp(time);
    }

    @JsonIgnore
    public int getThreadCount() {
        return threadCount;
    }

    void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        // The map key must stay equal to the field name that readers of the metric map expect.
        setMetric("threadCount", threadCount);
    }

    @JsonIgnore
    public int getDaemonThreadCount() {
        return daemonThreadCount;
    }

    void setDaemonThreadCount(int daemonThreadCount) {
        this.daemonThreadCount = daemonThreadCount;
        setMetric("daemonThreadCount", daemonThreadCount);
    }

    @JsonIgnore
    public int getPeakThreadCount() {
        return peakThreadCount;
    }

    void setPeakThreadCount(int peakThreadCount) {
        this.peakThreadCount = peakThreadCount;
        setMetric("peakThreadCount", peakThreadCount);
    }

    @JsonIgnore
    public long getTotalStartedThreadCount() {
        return totalStartedThreadCount;
    }

    void setTotalStartedThreadCount(long totalStartedThreadCount) {
        this.totalStartedThreadCount = totalStartedThreadCount;
        setMetric("totalStartedThreadCount", totalStartedThreadCount);
    }

    @Override
    public String toString() {
        return "ThreadMetric{" +
                "threadCount=" + threadCount +
                ", daemonThreadCount=" + daemonThreadCount +
                ", peakThreadCount=" + peakThreadCount +
                ", totalStartedThreadCount=" + totalStartedThreadCount +
                '}';
    }

}
