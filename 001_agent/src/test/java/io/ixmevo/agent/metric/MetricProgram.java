package io.ixmevo.agent.metric;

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

}
