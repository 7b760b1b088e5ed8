/*
 * Tests a CompositeMonitoringDataReporter over two delegates that both end in the same recording
 * target: the target itself, and a buffered reporter wrapping it. Direct delivery and delivery on
 * flush therefore land in one list, in the order they happen.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.PollingHttpMonitoringDataReporterTest.SampleData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CompositeMonitoringDataReporterTest {

    @Test
    void batchesAndFlushesReachTheWrappedReporters() {
        List<String> received = new ArrayList<String>();
        MonitoringDataReporter<SampleData> target = new MonitoringDataReporter<SampleData>() {
            @Override
            public void report(SampleData monitoringData) {
                received.add("item " + monitoringData.getValue());
            }

            @Override
            public void report(Collection<SampleData> monitoringDataCollection) {
                received.add("batch of " + monitoringDataCollection.size());
            }
        };
        // Flushes only when asked: its timed flush is an hour away
        BufferedMonitoringDataReporter<SampleData> buffered =
                new BufferedMonitoringDataReporter<SampleData>(target, 100, 3600000);
        try {
            CompositeMonitoringDataReporter<SampleData> composite =
                    new CompositeMonitoringDataReporter<SampleData>(target, buffered);
            // One report of two items reaches the target once directly, while the buffered
            // delegate only holds them, so the list has a single entry.
            composite.report(Arrays.asList(new SampleData(1), new SampleData(2)));
            assertEquals(Arrays.asList("batch of 2"), received);
            // Flushing the composite makes the buffered delegate pass its held pair on to the
            // target, which adds the second "batch of 2".
            composite.flush();
            assertEquals(Arrays.asList("batch of 2", "batch of 2"), received);
        } finally {
            // The buffered reporter is closed in finally, so it is released even when an assertion
            // fails.
            buffered.close();
        }
    }

}
