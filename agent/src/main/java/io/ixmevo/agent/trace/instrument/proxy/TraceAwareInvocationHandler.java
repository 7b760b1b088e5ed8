/*
 * Forwards each proxied method call to the wrapped object while the given span is active through
 * the tracer's scope manager, and closes that scope once the call ends.
 */
package io.ixmevo.agent.trace.instrument.proxy;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class TraceAwareInvocationHandler implements InvocationHandler {

    private final Object delegate;
    private final IxmevoTracer tracer;
    private final IxmevoSpan span;

    TraceAwareInvocationHandler(Object delegate, IxmevoTracer tracer, IxmevoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // When the span is null, the call is forwarded without touching the scope manager.
        IxmevoScope scope = span == null ? null : tracer.scopeManager().activate(span, false);
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // This unwraps the reflection wrapper so callers get the delegate's own exception
            // rather than InvocationTargetException.
            throw e.getCause();
        } finally {
            // Closing in finally ends the activation even when the delegate throws.
            if (scope != null) {
                scope.close();
            }
        }
    }

}
