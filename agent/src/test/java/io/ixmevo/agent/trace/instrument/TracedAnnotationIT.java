/*
 * Runs TracedApp under the agent and checks its spans. work is an entry point with its named
 * arguments and return value recorded, and helper and failing are its children. failing carries
 * error tags for its IllegalStateException, while untraced and main produce no span.
 */
package io.ixmevo.agent.trace.instrument;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;

import static io.ixmevo.agent.trace.instrument.SpanAssertions.assertChildOf;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.span;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.spans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TracedAnnotationIT {

    @Test
    void tracedMethodsBecomeNestedSpansWithTheAskedAttributes() throws Exception {
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", TracedApp.class.getName())
                .run(TracedApp.class);
        // The program must still print its result, 43, with the instrumentation in place.
        assertTrue(result.stdout.contains("result=43"), result::toString);
        List<JsonNode> spans = spans(result);

        JsonNode work = span(spans, "TracedApp$Service.work");
        assertTrue(work.path("entryPoint").asBoolean(), work::toString);
        JsonNode args = work.path("tags").path("method.args");
        // Arguments appear in declared order under their parameter names, n and name, with values
        // as text, so 21 appears as "21".
        assertEquals("n", args.path(0).path("name").asText(), work::toString);
        assertEquals("21", args.path(0).path("value").asText(), work::toString);
        assertEquals("name", args.path(1).path("name").asText(), work::toString);
        assertEquals("x", args.path(1).path("value").asText(), work::toString);
        assertEquals("43", work.path("tags").path("method.return_value").path("value").asText(), work::toString);

        JsonNode helper = span(spans, "TracedApp$Service.helper");
        assertChildOf(work, helper);
        // helper's span carries no argument tag at all.
        assertTrue(helper.path("tags").path("method.args").isMissingNode(), helper::toString);

        JsonNode failing = span(spans, "TracedApp$Service.failing");
        assertChildOf(work, failing);
        // The exception thrown in failing marks its span with error true and an error kind that
        // ends with the exception's class name.
        assertTrue(failing.path("tags").path("error").asBoolean(), failing::toString);
        assertTrue(failing.path("tags").path("error.kind").asText().endsWith("IllegalStateException"),
                failing::toString);

        assertFalse(spans.stream().anyMatch(s -> s.path("operationName").asText().endsWith(".untraced")),
                spans::toString);
        assertFalse(spans.stream().anyMatch(s -> s.path("operationName").asText().endsWith(".main")),
                spans::toString);
        // One invocation, for the single entry-point span, work.
        assertEquals(1, result.items("Invocation").size(), result::toString);
    }

}
