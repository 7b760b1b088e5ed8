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

class ThreadPropagationIT {

    @Test
    void workHandedToExecutorsAndThreadsIsAChildOfTheTracedMethod() throws Exception {
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", PropagationApp.class.getName())
                .run(PropagationApp.class);
        List<JsonNode> spans = spans(result);

        JsonNode run = span(spans, "PropagationApp$Worker.run");
        List<JsonNode> tasks = spans.stream()
                .filter(s -> s.path("operationName").asText().endsWith("PropagationApp$Worker.task"))
                .collect(Collectors.toList());
        assertEquals(3, tasks.size(), spans::toString);
        List<String> vias = tasks.stream()
                .map(t -> t.path("tags").path("method.args").path(0).path("value").asText())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("execute", "submit", "thread"), vias, spans::toString);
        for (JsonNode task : tasks) {
            assertChildOf(run, task);
        }
    }

}
