/*
 * Runs the agent end to end in a child JVM around an almost empty program and checks what it
 * reports. The cases are batched POSTs carrying the API key, no POSTs without a key, startup by
 * attaching to a running JVM, and console output in place of posting when that reporter is chosen.
 * Given an argument, Idle blocks on stdin, which lets the attach test load the agent before
 * LoadedLater is loaded.
 */
package io.ixmevo.agent.it;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.tools.attach.VirtualMachine;
import io.ixmevo.agent.api.trace.annotations.Traced;
import io.ixmevo.stubs.collector.CollectorStub;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The agent's start, reporting and reporter choice, run as a user runs it. */
class StartIT {

    /**
     * A program that does nothing of its own; with an argument it waits for a line on stdin, then
     * calls a traced method of a class that it loads only then.
     */
    public static class Idle {
        public static void main(String[] args) throws Exception {
            // Without arguments main returns at once, so only what the agent produces on its own,
            // such as metrics, is reported.
            if (args.length > 0) {
                // Blocks until the test writes a byte or closes the child's stdin.
                System.in.read();
                // LoadedLater is first loaded here, after the agent was attached, which is why its
                // traced method yields a span.
                new LoadedLater().run();
            }
        }
    }

    public static class LoadedLater {
        @Traced(entryPoint = true)
        public void run() {
        }
    }

    @Test
    void postsMonitoringDataInBatchesWithTheApiKey() throws Exception {
        // A batch size of 1 makes every POST carry a one-item array, which the item count check
        // below relies on.
        AgentRun.Result result = AgentRun.with("ixmevo.agent.report.polling.batch.size", "1").run(Idle.class);

        assertEquals(0, result.exitCode, result.toString());
        assertFalse(result.requests.isEmpty(), result.toString());
        for (CollectorStub.Request request : result.requests) {
            assertEquals("ApiKey " + AgentRun.API_KEY, request.authorization);
            assertTrue(request.body.startsWith("["), request.body);
        }
        List<JsonNode> items = result.items();
        assertEquals(result.requests.size(), items.size(), "one item a batch");
        for (JsonNode item : items) {
            assertEquals(AgentRun.API_KEY, item.path("apiKey").asText());
            assertTrue(item.path("data").isObject(), item.toString());
        }
        assertFalse(result.items("Metric").isEmpty(), result.toString());
    }

    @Test
    void withoutApiKeyNothingIsPosted() throws Exception {
        AgentRun.Result result = AgentRun.with().without("ixmevo.agent.apikey").run(Idle.class);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.requests.isEmpty());
        // The child still exits with 0; the missing key only produces the warning on stderr.
        assertTrue(result.stderr.contains("API key is not set"), result.stderr);
    }

    @Test
    void attachingToARunningJvmStartsTheAgent() throws Exception {
        AgentRun.Running running = AgentRun.with().withoutAgent().start(Idle.class, "wait");
        // Attaches through the Attach API by the child's process id while the child waits on
        // stdin.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(running.process.pid()));
        try {
            vm.loadAgent(AgentRun.agentJar());
        } finally {
            vm.detach();
        }
        // Closing the stream after the newline ends the wait in either case, letting main run
        // LoadedLater and exit.
        try (OutputStream in = running.process.getOutputStream()) {
            in.write('\n');
        }
        AgentRun.Result result = running.await();

        assertEquals(0, result.exitCode, result.toString());
        assertFalse(result.items("Metric").isEmpty(), result.toString());
        List<JsonNode> spans = result.items("Span");
        assertEquals(1, spans.size(), result.toString());
        assertTrue(spans.get(0).path("operationName").asText().endsWith("LoadedLater.run"), result.toString());
        // The single invocation is tied to that span through its spanId field.
        assertEquals(spans.get(0).path("id").asText(), result.items("Invocation").get(0).path("spanId").asText());
    }

    @Test
    void consoleReporterReportsInsteadWhenChosen() throws Exception {
        AgentRun.Result result = AgentRun.with("ixmevo.agent.metric.report.reporter",
                "io.ixmevo.agent.core.report.impl.ConsoleMonitoringDataReporter").run(Idle.class);

        assertEquals(0, result.exitCode, result.toString());
        // With the console reporter, metrics are printed to stdout as JSON and none are posted.
        assertTrue(result.items("Metric").isEmpty(), result.toString());
        assertTrue(result.stdout.contains("\"type\":\"Metric\""), result.stdout);
    }
}
