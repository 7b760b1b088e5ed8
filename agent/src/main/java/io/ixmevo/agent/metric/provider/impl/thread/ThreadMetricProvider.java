/*
 * Builds a new ThreadMetric with a random UUID id on each getMetric call, filling it from the
 * ThreadMXBean. Each setter call also records its value in the metric map.
 */
package io.ixmevo.agent.metric.provider.impl.thread;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.metric.provider.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.UUID;

public class ThreadMetricProvider implements MetricProvider<ThreadMetric> {

    public ThreadMetric getThreadMetric() {
        ThreadMetric threadMetric = new ThreadMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo());

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // The four counts are read by separate calls, so a thread that starts between them can
        // leave the counts slightly out of step.
        threadMetric.setThreadCount(threadMXBean.getThreadCount());
        threadMetric.setDaemonThreadCount(threadMXBean.getDaemonThreadCount());
        threadMetric.setPeakThreadCount(threadMXBean.getPeakThreadCount());
        threadMetric.setTotalStartedThreadCount(threadMXBean.getTotalStartedThreadCount());

        return threadMetric;
    }

    @Override
    public ThreadMetric getMetric() {
        return getThreadMetric();
    }

}
