/*
 * Checks that the test-run sampler gives each trace id its own sampler from the supplied factory,
 * here a cap of two spans. Spans flagged with the no-sample property pass without using that cap,
 * and a span with no trace id is refused.
 */
package io.ixmevo.agent.test.trace.runner.core.sample;

import io.ixmevo.agent.trace.span.IxmevoSpan;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The span sampler installed while a test run is active. */
class TestTraceAwareSamplerTest {

    /** A span of the given trace; runner spans carry the no-sample property. */
    private static IxmevoSpan span(String traceId, boolean runnerSpan) {
        // Builds the span as a dynamic proxy that answers only getTraceId and getProperty; any
        // other call throws, so a passing test also shows the sampler asks a span for nothing
        // else.
        return (IxmevoSpan) Proxy.newProxyInstance(IxmevoSpan.class.getClassLoader(), new Class<?>[] {IxmevoSpan.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getTraceId")) {
                        return traceId;
                    }
                    if (method.getName().equals("getProperty")) {
                        // Runner spans answer TRUE for the no-sample property name and null for
                        // any other key; ordinary spans answer null for every key.
                        return runnerSpan && TestTraceAwareSampler.NO_SAMPLE_PROP_NAME.equals(args[0]) ? Boolean.TRUE : null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void eachTraceHasItsOwnBudgetWhichRunnerSpansDoNotUse() {
        TestTraceAwareSampler<IxmevoSpan> sampler = new TestTraceAwareSampler<>(() -> new MaxCountAwareSampler<>(2));

        // With a cap of 2 on trace-1: the first ordinary span counts 1, the runner span counts
        // nothing, and the next ordinary span counts 2, so the one after it is the third and is
        // refused.
        assertTrue(sampler.isSampled(span("trace-1", false)));
        assertTrue(sampler.isSampled(span("trace-1", true)));
        assertTrue(sampler.isSampled(span("trace-1", false)));
        assertFalse(sampler.isSampled(span("trace-1", false)), "third span of the trace");
        assertTrue(sampler.isSampled(span("trace-1", true)), "runner spans are always sampled");
        assertTrue(sampler.isSampled(span("trace-2", false)), "another trace has its own budget");
        assertFalse(sampler.isSampled(span(null, false)), "a span outside any trace");
    }
}
