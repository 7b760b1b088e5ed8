package io.ixmevo.agent.metric;

import io.ixmevo.agent.metric.model.Metric;
import io.ixmevo.agent.metric.sample.MetricSampler;

/**
 * Child program of MetricIT: reports one metric of its own through the metric API, then stays up
 * long enough for the periodic providers' first run (at agent start) to be reported.
 */
public class MetricProgram {

    public static void main(String[] args) throws Exception {
        MetricSupport.reportMetric(MetricSupport.builder()
                .withMetricName("ProgramMetric")
                .withMetric("answer", 42)
                .withTag("source", "MetricProgram")
                .build());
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
