package io.ixmevo.agent.log;

import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Child program of StdoutLogIT: prints to stdout and stderr outside any span, then once inside an
 * entry-point span (which gets its own invocation), printing that span's ids; then sleeps for the
 * milliseconds of its argument, if given.
 */
public class StdoutLogProgram {

    public static void main(String[] args) throws Exception {
        System.out.println("plain stdout line");
        System.err.println("plain stderr line");
        try (IxmevoScope scope = TraceSupport.getTracer().buildSpan("stdout-program").entryPoint(true).startActive(true)) {
            IxmevoSpan span = scope.span();
            System.out.println("in span " + span.getTraceId() + " " + span.getTransactionId() + " " + span.getId());
        }
        // Stays up the given milliseconds, while the agent's reporter threads fail and print.
        Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) : 0);
    }

}
