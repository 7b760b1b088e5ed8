package io.ixmevo.agent.invocation;

import io.ixmevo.agent.api.invocation.annotations.InvocationAPI;
import io.ixmevo.agent.core.factory.Factory;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.invocation.sample.impl.DurationAwareInvocationSampler;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;

/** Small programs run by InvocationIT in a child JVM under the agent. */
final class InvocationPrograms {

    private InvocationPrograms() {
    }

    /** User code tagging its invocation through the public API, inside and after it. */
    public static class TagThroughApi {
        public static void main(String[] args) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            try (IxmevoScope root = tracer.buildSpan("checkout").entryPoint().startActive(true)) {
                InvocationAPI.setTag("customer", "acme");
                try (IxmevoScope child = tracer.buildSpan("price").startActive(true)) {
                    InvocationAPI.setTag("items", 3);
                }
                InvocationAPI.setTag("vip", true);
            }
            InvocationAPI.setTag("outside", "x");
        }
    }

    /**
     * Three invocations: "quick", "slow" (sleeps 150 ms) and "failing" (quick, marked erroneous
     * by user code).
     */
    public static class QuickSlowFailing {
        public static void main(String[] args) throws Exception {
            IxmevoTracer tracer = TraceSupport.getTracer();
            try (IxmevoScope quick = tracer.buildSpan("quick").entryPoint().startActive(true)) {
                InvocationSupport.setApplicationResourceName("quick");
            }
            try (IxmevoScope slow = tracer.buildSpan("slow").entryPoint().startActive(true)) {
                InvocationSupport.setApplicationResourceName("slow");
                Thread.sleep(150);
            }
            try (IxmevoScope failing = tracer.buildSpan("failing").entryPoint().startActive(true)) {
                InvocationSupport.setApplicationResourceName("failing");
                InvocationSupport.setError(new IllegalStateException("boom"));
            }
        }
    }

    /** Factory for property ixmevo.agent.invocation.sample.samplerfactory: invocations over 100 ms. */
    public static class Over100Millis implements Factory<Sampler> {
        @Override
        public Sampler create() {
            return new DurationAwareInvocationSampler(100);
        }
    }
}
