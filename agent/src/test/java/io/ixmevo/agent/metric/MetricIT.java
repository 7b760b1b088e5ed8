/*
 * Runs MetricProgram under the agent through AgentRun three times, with no extra properties, with
 * the periodic metrics disabled, and with a sampler class named by property, then checks the
 * "Metric" items the run collected. The first test checks the memory, thread, program and
 * recovered metrics and their fields. The other two check which metrics each setting removes.
 * byName picks a metric out of the collected list by its metricName.
 */
package io.ixmevo.agent.metric;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricIT {

    @Test
    void memoryAndThreadMetricsAreReportedAtStart() throws Exception {
        // Passing r.toString() as the assertion message prints the whole run when the exit code is
        // not 0.
        AgentRun.Result r = AgentRun.with().run(MetricProgram.class);
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> metrics = r.items("Metric");

        // A missing metric fails with an AssertionError that carries the whole result, so the
        // message shows what was collected.
        JsonNode memory = byName(metrics, "MemoryMetric").orElseThrow(() -> new AssertionError(r));
        // path() returns a missing node instead of null, and asLong() on it gives 0, so an absent
        // field fails these "> 0" checks rather than throwing.
        assertTrue(memory.path("metrics").path("Heap.used").asLong() > 0, memory.toString());
        assertTrue(memory.path("metrics").path("app.maxMemory").asLong() > 0, memory.toString());
        assertTrue(memory.path("metricTimestamp").asLong() > 0, memory.toString());

        JsonNode thread = byName(metrics, "ThreadMetric").orElseThrow(() -> new AssertionError(r));
        assertTrue(thread.path("metrics").path("threadCount").asInt() > 0, thread.toString());
        assertTrue(thread.path("metrics").path("totalStartedThreadCount").asLong() > 0, thread.toString());

        JsonNode program = byName(metrics, "ProgramMetric").orElseThrow(() -> new AssertionError(r));
        // 42 and "MetricProgram" are the value and tag MetricProgram passes to reportMetric.
        assertEquals(42, program.path("metrics").path("answer").asInt(), program.toString());
        assertEquals("MetricProgram", program.path("tags").path("source").asText(), program.toString());

        // A periodic provider whose first run threw is still collected.
        assertTrue(byName(metrics, "RecoveredMetric").isPresent(),
                "the provider was not collected after its failed run\n" + r);
    }

    @Test
    void metricDisableStopsPeriodicMetricsOnly() throws Exception {
        // The program's own reportMetric call still goes through; only the periodic memory and
        // thread providers stop.
        AgentRun.Result r = AgentRun.with("ixmevo.agent.metric.disable", "true").run(MetricProgram.class);
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> metrics = r.items("Metric");
        assertTrue(byName(metrics, "ProgramMetric").isPresent(), r.toString());
        assertFalse(byName(metrics, "MemoryMetric").isPresent(), metrics.toString());
        assertFalse(byName(metrics, "ThreadMetric").isPresent(), metrics.toString());
    }

    @Test
    void samplerKeepsRefusedMetricsFromBeingReported() throws Exception {
        // The property value is the sampler's class name; that sampler refuses MemoryMetric and
        // ProgramMetric, so ThreadMetric is the only checked metric left.
        AgentRun.Result r = AgentRun.with("ixmevo.agent.metric.sample.sampler",
                MetricProgram.NoMemoryNorProgramSampler.class.getName()).run(MetricProgram.class);
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> metrics = r.items("Metric");
        assertTrue(byName(metrics, "ThreadMetric").isPresent(), r.toString());
        assertFalse(byName(metrics, "MemoryMetric").isPresent(), metrics.toString());
        assertFalse(byName(metrics, "ProgramMetric").isPresent(), metrics.toString());
    }

    private static Optional<JsonNode> byName(List<JsonNode> metrics, String name) {
        // Returns the first match; an item without metricName gives "" from asText() and matches
        // no name used here.
        return metrics.stream().filter(m -> name.equals(m.path("metricName").asText())).findFirst();
    }

}
