package io.ixmevo.agent.metric;

import io.ixmevo.agent.metric.model.Metric;
import io.ixmevo.agent.metric.provider.MetricProvider;
import io.ixmevo.agent.metric.sample.MetricSampler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Child program of MetricIT: reports one metric of its own through the metric API, registers a
 * periodic provider whose first run throws, then stays up long enough for the periodic providers'
 * first run (at agent start) to be reported.
 */
public class MetricProgram {

    public static void main(String[] args) throws Exception {
        MetricSupport.reportMetric(MetricSupport.builder()
                .withMetricName("ProgramMetric")
                .withMetric("answer", 42)
                .withTag("source", "MetricProgram")
                .build());
        // The first run throws, the second reports RecoveredMetric; the third starts only after that report.
        CountDownLatch runs = new CountDownLatch(3);
        MetricSupport.registerPeriodicMetricProvider((MetricProvider) () -> {
            runs.countDown();
            if (runs.getCount() == 2) {
                throw new IllegalStateException("first run fails");
            }
            return MetricSupport.builder().withMetricName("RecoveredMetric").withMetric("recovered", 1).build();
        }, 100);
        runs.await(10, TimeUnit.SECONDS);
        Thread.sleep(1000);
    }

    /** Set as ixmevo.agent.metric.sample.sampler: refuses the memory metric and the program's own. */
    public static class NoMemoryNorProgramSampler implements MetricSampler {
        @Override
        public boolean isSampled(Metric metric) {
            return !"MemoryMetric".equals(metric.getMetricName()) && !"ProgramMetric".equals(metric.getMetricName());
        }
    }

}
