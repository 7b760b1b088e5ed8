/*
 * Takes a fresh memory sample on each getMetric call and returns it as a new MemoryMetric with a
 * random UUID id. Heap and non-heap usage come from the MemoryMXBean and per-pool usage from each
 * MemoryPoolMXBean. The per-area keys are then built before four totals are added for the JVM
 * (app.*) and the machine (sys.*).
 */
package io.ixmevo.agent.metric.provider.impl.memory;

import com.sun.management.OperatingSystemMXBean;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.metric.provider.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.UUID;

public class MemoryMetricProvider implements MetricProvider<MemoryMetric> {

    /**
     * The cast to the com.sun.management interface gives access to physical memory sizes; a JVM
     * whose bean lacks it fails here with ClassCastException.
     */
    private final OperatingSystemMXBean operatingSystemMXBean =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public MemoryMetric getMemoryMetric() {
        MemoryMetric memoryMetric = new MemoryMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo());

        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        memoryMetric.setHeapMemoryUsage(memoryMXBean.getHeapMemoryUsage());
        memoryMetric.setNonHeapMemoryUsage(memoryMXBean.getNonHeapMemoryUsage());

        for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
            String poolName = memoryPoolMXBean.getName();
            MemoryUsage memoryUsage = memoryPoolMXBean.getUsage();
            // getUsage returns null for a pool that is no longer valid; skipping it keeps
            // buildMetrics from dereferencing null.
            if (memoryUsage != null) {
                memoryMetric.addPoolMemoryUsage(poolName, memoryUsage);
            }
        }

        // This must come after the loop because buildMetrics reads the pool usages collected
        // above.
        memoryMetric.buildMetrics();
        // Used heap is total minus free; for example, 512 MB total and 200 MB free give 312 MB.
        memoryMetric.setMetric("app.usedMemory",
                Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        memoryMetric.setMetric("app.maxMemory",
                Runtime.getRuntime().maxMemory());
        // Used physical memory is derived the same way: total physical minus free physical.
        memoryMetric.setMetric("sys.usedMemory",
                operatingSystemMXBean.getTotalPhysicalMemorySize() - operatingSystemMXBean.getFreePhysicalMemorySize());
        memoryMetric.setMetric("sys.maxMemory",
                operatingSystemMXBean.getTotalPhysicalMemorySize());

        return memoryMetric;
    }

    @Override
    public MemoryMetric getMetric() {
        return getMemoryMetric();
    }

}
