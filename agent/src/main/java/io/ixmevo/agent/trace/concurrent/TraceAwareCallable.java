package io.ixmevo.agent.trace.concurrent;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.concurrent.Callable;

/**
 * Calls the delegate with the span of the submitting thread active, so spans started by the task
 * become its children. The span is not finished here.
 */
public class TraceAwareCallable<V> implements Callable<V> {

    private final Callable<V> delegate;
    private final IxmevoTracer tracer;
    private final IxmevoSpan span;

    public TraceAwareCallable(Callable<V> delegate, IxmevoTracer tracer, IxmevoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public V call() throws Exception {
        IxmevoScope scope = tracer.scopeManager().activate(span, false);
        try {
            return delegate.call();
        } finally {
            scope.close();
        }
    }

}
