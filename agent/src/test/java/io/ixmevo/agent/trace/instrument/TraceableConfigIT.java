/*
 * Runs ConfiguredApp with traceable configs given as properties instead of annotations. The first
 * test checks the attributes set in the configs: entry point, argument and return value tags, and
 * a renamed operation and class. It also checks that a config with an unknown attribute is logged
 * and skipped while the others still apply. The second test caps recorded lines at three and
 * checks that the last recorded line's duration stays within the method's own duration.
 */
package io.ixmevo.agent.trace.instrument;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static io.ixmevo.agent.trace.instrument.SpanAssertions.assertChildOf;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.span;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.spans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceableConfigIT {

    /**
     * Regex for the nested class with dots and dollar escaped; each config appends #method and
     * semicolon-separated attributes.
     */
    private static final String CALCULATOR = "io\\.ixmevo\\.agent\\.trace\\.instrument\\.ConfiguredApp\\$Calculator";

    @Test
    void methodsNamedByTraceableConfigsAreTraced() throws Exception {
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", ConfiguredApp.class.getName(),
                "ixmevo.agent.trace.instrument.traceableconfig1",
                CALCULATOR + "#compute;entryPoint=true;traceArguments=true;traceReturnValue=true",
                "ixmevo.agent.trace.instrument.traceableconfig2",
                CALCULATOR + "#square;operationName=square;className=Math",
                // Malformed: skipped with an error, the others still apply
                "ixmevo.agent.trace.instrument.traceableconfig3", CALCULATOR + "#offset;traceArgs=true")
                .run(ConfiguredApp.class);
        // compute(3, 4) is 3*3 + 4*4 + 0 = 25, so the program still computes the same result under
        // instrumentation.
        assertTrue(result.stdout.contains("result=25"), result::toString);
        // traceArgs is not a known attribute, so config 3 is rejected with this message on stderr.
        assertTrue(result.stderr.contains("Unknown traceable config attribute: traceArgs"), result::toString);
        List<JsonNode> spans = spans(result);

        JsonNode compute = span(spans, "ConfiguredApp$Calculator.compute");
        assertTrue(compute.path("entryPoint").asBoolean(), compute::toString);
        // Arguments are recorded by their declared name, "a", and their values as text, so b = 4
        // appears as "4".
        assertEquals("a", compute.path("tags").path("method.args").path(0).path("name").asText(), compute::toString);
        assertEquals("4", compute.path("tags").path("method.args").path(1).path("value").asText(), compute::toString);
        assertEquals("25", compute.path("tags").path("method.return_value").path("value").asText(),
                compute::toString);

        List<JsonNode> squares = spans.stream().filter(s -> "square".equals(s.path("operationName").asText()))
                .collect(Collectors.toList());
        // compute calls square twice, for 3 and for 4, and both spans use the configured operation
        // name and class name.
        assertEquals(2, squares.size(), spans::toString);
        for (JsonNode square : squares) {
            assertChildOf(compute, square);
            assertEquals("Math", square.path("className").asText(), square::toString);
        }
        // offset gets no span because its only config was the malformed one.
        assertFalse(spans.stream().anyMatch(s -> s.path("operationName").asText().endsWith(".offset")),
                spans::toString);
        // One invocation, from compute, the only method configured as an entry point in this run.
        assertEquals(1, result.items("Invocation").size(), result::toString);
    }

    @Test
    void linesPastTheLineCapDoNotInflateTheLastRecordedLine() throws Exception {
        // With the argument 8, main runs pause(8), a loop of eight 50 ms steps, traced line by
        // line with a cap of 3 lines.
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", ConfiguredApp.class.getName(),
                "ixmevo.agent.trace.instrument.method.line.count.max", "3",
                "ixmevo.agent.trace.instrument.traceableconfig1",
                CALCULATOR + "#pause;entryPoint=true;traceLineByLine=true;traceLineMode=SEQUENTIAL")
                .run(ConfiguredApp.class, "8");
        JsonNode pause = span(spans(result), "ConfiguredApp$Calculator.pause");

        JsonNode lines = pause.path("tags").path("method.lines");
        // Exactly the cap: no line past the third is recorded.
        assertEquals(3, lines.size(), pause::toString);
        // The loop runs 8 x 50 ms; the lines after the cap are not recorded and add nothing to the third one.
        assertTrue(lines.path(2).path("duration").asLong() <= pause.path("duration").asLong(), pause::toString);
    }

}
