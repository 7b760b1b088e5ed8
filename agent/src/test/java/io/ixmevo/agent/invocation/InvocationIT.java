/*
 * Runs small programs in a child JVM under the packaged agent and checks which Invocation items
 * reach the collector. It covers user tags set through InvocationAPI, and which of three
 * invocations each sampler setting lets through. The sampler is chosen by a system property naming
 * either a sampler class or a Factory class. resourceNames reduces a run's invocations to their
 * sorted applicationResourceName values.
 */
package io.ixmevo.agent.invocation;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Invocations of entry-point spans, run under the agent; asserts on what the collector got. */
class InvocationIT {

    private static List<String> resourceNames(AgentRun.Result result) throws Exception {
        // Sorted so the assertions do not depend on the order in which invocations were reported.
        return result.items("Invocation").stream().map(i -> i.path("applicationResourceName").asText())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void invocationApiTagsTheCurrentInvocation() throws Exception {
        AgentRun.Result result = AgentRun.with().run(InvocationPrograms.TagThroughApi.class);
        assertEquals(0, result.exitCode, result.toString());

        List<JsonNode> invocations = result.items("Invocation");
        assertEquals(1, invocations.size(), result.toString());
        JsonNode userTags = invocations.get(0).path("userTags");
        assertEquals("acme", userTags.path("customer").asText(), userTags.toString());
        assertEquals(3, userTags.path("items").asInt());
        assertTrue(userTags.path("vip").asBoolean());
        // The tag set after the entry-point scope closed must not reach the reported invocation,
        // while the tag set inside the child span's scope does.
        assertFalse(userTags.has("outside"));
    }

    @Test
    void everyInvocationIsReportedWithoutSampler() throws Exception {
        AgentRun.Result result = AgentRun.with().run(InvocationPrograms.QuickSlowFailing.class);
        assertEquals(0, result.exitCode, result.toString());
        assertEquals(List.of("failing", "quick", "slow"), resourceNames(result), result.toString());
    }

    @Test
    void errorAwareSamplerReportsOnlyErroneousInvocations() throws Exception {
        // The sampler is named by class; only the invocation marked through setError passes, so
        // one item remains.
        AgentRun.Result result = AgentRun.with("ixmevo.agent.invocation.sample.sampler",
                "io.ixmevo.agent.invocation.sample.impl.ErrorAwareInvocationSampler")
                .run(InvocationPrograms.QuickSlowFailing.class);
        assertEquals(0, result.exitCode, result.toString());

        assertEquals(List.of("failing"), resourceNames(result), result.toString());
        JsonNode failing = result.items("Invocation").get(0);
        assertTrue(failing.path("erroneous").asBoolean());
        assertEquals("IllegalStateException", failing.path("errorType").asText());
        // All three entry-point spans, one per try block of QuickSlowFailing, still arrive
        // although two of their invocations were dropped.
        assertEquals(3, result.items("Span").size(), "spans are not sampled by the invocation sampler");
    }

    @Test
    void durationAwareSamplerFromFactoryReportsOnlyLongInvocations() throws Exception {
        // Over100Millis builds a DurationAwareInvocationSampler(100); of the three invocations
        // only "slow", which sleeps 150 ms, exceeds that.
        AgentRun.Result result = AgentRun.with("ixmevo.agent.invocation.sample.samplerfactory",
                InvocationPrograms.Over100Millis.class.getName())
                .run(InvocationPrograms.QuickSlowFailing.class);
        assertEquals(0, result.exitCode, result.toString());

        assertEquals(List.of("slow"), resourceNames(result), result.toString());
    }
}
