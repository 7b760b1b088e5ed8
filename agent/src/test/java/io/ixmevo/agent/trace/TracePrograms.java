package io.ixmevo.agent.trace;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;

import java.util.HashMap;
import java.util.Map;

/** Small programs run by TraceIT in a child JVM under the agent. */
final class TracePrograms {

    private TracePrograms() {
    }

    /**
     * An entry point ("handle") whose children nest through the scope manager: a service call
     * with two queries of one table inside it. Prints the entry span's id.
     */
    public static class EntryPointWithChildren {
        public static void main(String[] args) throws Exception {
            IxmevoTracer tracer = TraceSupport.getTracer();
            try (IxmevoScope root = tracer.buildSpan("handle").withClassName("App").entryPoint().startActive(true)) {
                root.span().initCompleted();
                try (IxmevoScope service = tracer.buildSpan("service").withClassName("Service").startActive(true)) {
                    service.span().initCompleted();
                    for (int i = 0; i < 2; i++) {
                        try (IxmevoScope query = tracer.buildSpan("orders").withClassName("DB")
                                .withTag("topology.vertex", true).withTag("operation.type", "SELECT")
                                .startActive(true)) {
                            query.span().initCompleted();
                            Thread.sleep(5);
                        }
                    }
                }
                System.out.println("root=" + root.span().getId());
            }
        }
    }

    /** One entry span with one child, for the span listener configuration. */
    public static class TwoSpans {
        public static void main(String[] args) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            try (IxmevoScope root = tracer.buildSpan("handle").entryPoint().startActive(true)) {
                root.span().initCompleted();
                try (IxmevoScope child = tracer.buildSpan("work").startActive(true)) {
                    child.span().initCompleted();
                }
            }
        }
    }

    /**
     * A "client" span injects its context into a text map; after it ended, a "server" entry span
     * is started from the context extracted from those entries, sent as HTTP headers (upper case).
     * Then a "fresh" entry span is started from what a request without those headers gives.
     */
    public static class PropagateThroughTextMap {
        public static void main(String[] args) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            Map<String, String> headers = new HashMap<>();
            try (IxmevoScope client = tracer.buildSpan("call").entryPoint().startActive(true)) {
                client.span().setBaggageItem("tenant", "t1");
                tracer.inject(client.span().context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));
                System.out.println("client=" + client.span().getId() + " trace=" + client.span().getTraceId());
            }
            Map<String, String> received = new HashMap<>();
            headers.forEach((k, v) -> received.put(k.toUpperCase(), v));
            IxmevoSpanContext extracted = tracer.extract(Format.Builtin.HTTP_HEADERS, new Map2TextMapAdapter(received));
            try (IxmevoScope server = tracer.buildSpan("serve").asChildOf(extracted).entryPoint().startActive(true)) {
                IxmevoSpan span = server.span();
                span.setTag("tenant", span.getBaggageItem("tenant"));
            }
            IxmevoSpanContext none = tracer.extract(Format.Builtin.HTTP_HEADERS,
                    new Map2TextMapAdapter(new HashMap<>(Map.of("Accept", "*/*"))));
            try (IxmevoScope fresh = tracer.buildSpan("fresh").asChildOf(none).entryPoint().startActive(true)) {
                System.out.println("fresh=" + fresh.span().getTraceId());
            }
        }
    }
}
