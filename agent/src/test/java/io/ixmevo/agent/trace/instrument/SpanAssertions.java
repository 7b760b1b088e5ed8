/*
 * Helpers shared by the instrumentation tests. spans checks that the child JVM exited with 0
 * before returning its Span items, span picks exactly one span by the end of its operation name,
 * and assertChildOf compares parent and trace ids. Suffix matching lets a test name a span by
 * simple class and method without the package.
 */
package io.ixmevo.agent.trace.instrument;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lookups over the spans the collector stand-in received. */
final class SpanAssertions {

    private SpanAssertions() {
    }

    static List<JsonNode> spans(AgentRun.Result result) throws IOException {
        // The exit code is checked first, so a crashed program fails here with its output instead
        // of later on a missing span.
        assertEquals(0, result.exitCode, result::toString);
        return result.items("Span");
    }

    /** The only span whose operation name ends with the given suffix. */
    static JsonNode span(List<JsonNode> spans, String operationSuffix) {
        List<JsonNode> found = spans.stream()
                .filter(s -> s.path("operationName").asText().endsWith(operationSuffix))
                .collect(Collectors.toList());
        // Zero matches and several matches both fail, so a suffix has to be unique among the
        // spans.
        assertEquals(1, found.size(), () -> "spans named *" + operationSuffix + " in " + spans);
        return found.get(0);
    }

    static void assertChildOf(JsonNode parent, JsonNode child) {
        assertEquals(parent.path("id").asText(), child.path("parentSpanId").asText(), child::toString);
        assertEquals(parent.path("traceId").asText(), child.path("traceId").asText(), child::toString);
        // Without this check, two spans that both lack ids would pass the equality checks above
        // with empty strings.
        assertTrue(!parent.path("id").asText().isEmpty(), parent::toString);
    }

}
