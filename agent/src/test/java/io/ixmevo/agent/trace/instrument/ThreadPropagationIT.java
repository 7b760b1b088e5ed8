/*
 * Runs PropagationApp and checks that each task handed off inside the traced run call becomes a
 * child span of run in the same trace. The hand-off paths are submit, execute, a new thread, a
 * pool worker started during the call and the Kotlin dispatcher. The warm-up dispatch and the
 * later submit run with no span active, and the after task must not join run's trace.
 */
package io.ixmevo.agent.trace.instrument;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static io.ixmevo.agent.trace.instrument.SpanAssertions.assertChildOf;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.span;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.spans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadPropagationIT {

    @Test
    void workHandedToExecutorsThreadsAndCoroutinesIsAChildOfTheTracedMethod() throws Exception {
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", PropagationApp.class.getName())
                .run(PropagationApp.class);
        List<JsonNode> spans = spans(result);

        JsonNode run = span(spans, "PropagationApp$Worker.run");
        // Task spans are grouped by their first argument, which names the hand-off path, so the
        // sorted key list shows that every path produced a span.
        Map<String, List<JsonNode>> tasks = spans.stream()
                .filter(s -> s.path("operationName").asText().endsWith("PropagationApp$Worker.task"))
                .collect(Collectors.groupingBy(t -> t.path("tags").path("method.args").path(0).path("value").asText()));
        assertEquals(List.of("after", "coroutine", "execute", "lazy", "submit", "thread", "warm-up"),
                tasks.keySet().stream().sorted().collect(Collectors.toList()), spans::toString);
        // warm-up and after are left out here because they run outside the traced call.
        for (String via : List.of("coroutine", "execute", "lazy", "submit", "thread")) {
            assertEquals(1, tasks.get(via).size(), spans::toString);
            assertChildOf(run, tasks.get(via).get(0));
        }
        // Submitted with no span active, to the pool whose worker the traced call started
        JsonNode after = tasks.get("after").get(0);
        // The after task runs on the pool thread that was created inside run. Having no parent and
        // a different trace id shows that thread did not keep run's context.
        assertTrue(after.path("parentSpanId").isNull() || after.path("parentSpanId").isMissingNode(), after::toString);
        assertNotEquals(run.path("traceId").asText(), after.path("traceId").asText(), after::toString);
        // Exactly one invocation must be keyed by run's span id, however many children it has.
        assertEquals(1, result.items("Invocation").stream()
                .filter(i -> run.path("id").asText().equals(i.path("spanId").asText())).count(), result::toString);
    }

}
