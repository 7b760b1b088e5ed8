package io.ixmevo.agent.trace.concurrent;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Runs the delegate with the span of the submitting thread active, so spans started by the task
 * become its children. The span is not finished here.
 */
public class TraceAwareRunnable implements Runnable {

    private final Runnable delegate;
    private final IxmevoTracer tracer;
    private final IxmevoSpan span;

    public TraceAwareRunnable(Runnable delegate, IxmevoTracer tracer, IxmevoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public void run() {
        IxmevoScope scope = tracer.scopeManager().activate(span, false);
        try {
            delegate.run();
        } finally {
            scope.close();
        }
    }

}
