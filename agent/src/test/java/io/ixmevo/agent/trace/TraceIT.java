/*
 * Runs small tracer programs under the agent and asserts on the Span and Invocation items reported
 * for them, matching spans by operation name and by ids the programs print on stdout. The tests
 * cover parent and child nesting, and the single invocation built from an entry span with its
 * database resource. They also cover span listeners configured through properties in plain and in
 * gzipped Base64 form, and context propagation through an injected text map read back as
 * upper-case HTTP headers.
 */
package io.ixmevo.agent.trace;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Spans made through TraceSupport's tracer, run under the agent; asserts on what the collector got. */
class TraceIT {

    /**
     * Indexes spans by operation name; when two spans share a name, as the two "orders" queries
     * do, the merge function keeps the first, so the map holds one span per name.
     */
    private static Map<String, JsonNode> byOperation(List<JsonNode> spans) {
        return spans.stream().collect(Collectors.toMap(s -> s.path("operationName").asText(), Function.identity(),
                (a, b) -> a));
    }

    /**
     * Returns the value of a key=value word printed by the child program, e.g. key "root" and word
     * "root=abc" give "abc". Splitting on whitespace means a value cannot contain spaces; a key
     * that was never printed fails the test.
     */
    private static String printed(AgentRun.Result result, String key) {
        for (String word : result.stdout.split("\\s+")) {
            if (word.startsWith(key + "=")) {
                return word.substring(key.length() + 1);
            }
        }
        throw new AssertionError("no " + key + " printed: " + result);
    }

    @Test
    void entryPointSpanAndChildrenAreReportedWithOneInvocation() throws Exception {
        AgentRun.Result result = AgentRun.with().run(TracePrograms.EntryPointWithChildren.class);
        assertEquals(0, result.exitCode, result.toString());

        List<JsonNode> spans = result.items("Span");
        // Four spans: handle, service and the two orders queries.
        assertEquals(4, spans.size(), result.toString());
        Map<String, JsonNode> byOperation = byOperation(spans);
        JsonNode root = byOperation.get("handle");
        assertEquals(printed(result, "root"), root.path("id").asText());
        // The entry span has no parent, whether the field comes back as JSON null or is absent.
        assertTrue(root.path("parentSpanId").isNull() || root.path("parentSpanId").isMissingNode(), root.toString());
        String serviceId = byOperation.get("service").path("id").asText();
        assertEquals(root.path("id").asText(), byOperation.get("service").path("parentSpanId").asText());
        for (JsonNode span : spans) {
            assertEquals(root.path("traceId").asText(), span.path("traceId").asText());
            // Both queries share one name, so each is checked against the service span here rather
            // than through the map.
            if ("orders".equals(span.path("operationName").asText())) {
                assertEquals(serviceId, span.path("parentSpanId").asText());
            }
        }

        List<JsonNode> invocations = result.items("Invocation");
        assertEquals(1, invocations.size(), result.toString());
        JsonNode invocation = invocations.get(0);
        // The one invocation is keyed by the entry span, and its resources fold the two queries on
        // one table into a single entry with count 2.
        assertEquals(root.path("id").asText(), invocation.path("spanId").asText());
        assertEquals(root.path("traceId").asText(), invocation.path("traceId").asText());
        JsonNode resources = invocation.path("resources");
        assertEquals(1, resources.size(), invocation.toString());
        JsonNode resource = resources.get(0);
        assertEquals("DB", resource.path("resourceType").asText());
        assertEquals("orders", resource.path("resourceName").asText());
        assertEquals("SELECT", resource.path("resourceOperation").asText());
        assertEquals(2, resource.path("resourceCount").asLong());
        // Each of the two queries sleeps 5 ms in the program, which is where the lower bound of 10
        // comes from.
        assertTrue(resource.path("resourceDuration").asLong() >= 10, resource.toString());
    }

    @Test
    void spanListenersConfiguredByPropertiesTagTheSpans() throws Exception {
        // One config names the listener type by its short name, the other by its fully qualified
        // name.
        String plain = "{\"type\":\"TagInjectorSpanListener\",\"config\":{\"tags\":{\"env\":\"it\"}}}";
        String gzippedJson = "{\"type\":\"io.ixmevo.agent.trace.span.impl.TagInjectorSpanListener\",\"config\":{\"tags\":{\"team\":\"core\"}}}";
        // The second config is gzipped and then Base64-encoded before being passed. Both listeners
        // must still tag every span, so both forms have to be read.
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(gzippedJson.getBytes(StandardCharsets.UTF_8));
        }
        // The two property keys end in a number and in a name.
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.span.listenerconfig1", plain,
                "ixmevo.agent.trace.span.listenerconfig.team", Base64.getEncoder().encodeToString(gzipped.toByteArray()))
                .run(TracePrograms.TwoSpans.class);
        assertEquals(0, result.exitCode, result.toString());

        List<JsonNode> spans = result.items("Span");
        assertEquals(2, spans.size(), result.toString());
        for (JsonNode span : spans) {
            assertEquals("it", span.path("tags").path("env").asText(), span.toString());
            assertEquals("core", span.path("tags").path("team").asText(), span.toString());
        }
    }

    @Test
    void contextInjectedIntoATextMapContinuesTheTrace() throws Exception {
        AgentRun.Result result = AgentRun.with().run(TracePrograms.PropagateThroughTextMap.class);
        assertEquals(0, result.exitCode, result.toString());

        // The server span continues the client's trace: it has the same trace id, the client span
        // as its parent, and the carried "tenant" baggage as a tag.
        JsonNode server = byOperation(result.items("Span")).get("serve");
        assertEquals(printed(result, "trace"), server.path("traceId").asText(), result.toString());
        assertEquals(printed(result, "client"), server.path("parentSpanId").asText());
        assertEquals("t1", server.path("tags").path("tenant").asText());
        // Extracting from headers without trace entries still lets a new entry span start a trace
        // of its own. A null trace id would print and serialize as the text "null", which the
        // second check rules out.
        JsonNode fresh = byOperation(result.items("Span")).get("fresh");
        assertEquals(printed(result, "fresh"), fresh.path("traceId").asText(), result.toString());
        assertNotEquals("null", fresh.path("traceId").asText(), fresh.toString());
        assertNotEquals(server.path("traceId").asText(), fresh.path("traceId").asText());
        // Three invocations, one for each entry span: call, serve and fresh.
        assertEquals(3, result.items("Invocation").size(), result.toString());
    }
}
