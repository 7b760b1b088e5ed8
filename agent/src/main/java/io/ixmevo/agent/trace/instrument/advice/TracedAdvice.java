/*
 * Static helpers for advice classes: getTracer delegates to TraceSupport, and onExit tags the
 * scope's span with any thrown error, then always closes the scope.
 */
package io.ixmevo.agent.trace.instrument.advice;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

public class TracedAdvice {

    protected TracedAdvice() {
    }

    public static IxmevoTracer getTracer() {
        return TraceSupport.getTracer();
    }

    public static void onExit(IxmevoScope scope, Throwable error) {
        IxmevoSpan span = scope.span();
        if (error != null) {
            span.tagError(error);
        }
        scope.close();
    }

}
