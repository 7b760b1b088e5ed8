/*
 * Activates IxmevoSpans on the calling thread by linking each new scope to the one it replaces,
 * with the top of that chain held in a ThreadLocal. activate pushes the new scope, then notifies
 * the span listeners found through the span's tracer, and pops the scope again if a listener
 * failure is rethrown. close finishes the span when asked and then restores the previous scope.
 * Only closing the top scope has any effect, so scopes unwind innermost first.
 */
package io.ixmevo.agent.trace.scope.impl;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.scope.IxmevoScopeManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Collection;

/**
 * Scope manager keeping a per-thread stack of scopes: each scope remembers the scope it replaced
 * and restores it on close. Closing a scope that is not the active one of the calling thread
 * does nothing, so a scope handed to another thread cannot corrupt that thread's stack.
 */
public class ThreadLocalIxmevoScopeManager implements IxmevoScopeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLocalIxmevoScopeManager.class);

    /**
     * Each manager instance has its own ThreadLocal, so two managers keep separate stacks on the
     * same thread.
     */
    private final ThreadLocal<ThreadLocalIxmevoScope> activeScope = new ThreadLocal<ThreadLocalIxmevoScope>();

    public ThreadLocalIxmevoScopeManager() {
    }

    @Override
    public IxmevoScope activate(Span span, boolean finishSpanOnClose) {
        if (!(span instanceof IxmevoSpan)) {
            throw new IllegalArgumentException("Only 'IxmevoSpan' is allowed");
        }
        IxmevoSpan ixmevoSpan = (IxmevoSpan) span;
        // The new scope captures the current top before replacing it; with nothing active,
        // previousScope is null, and closing this scope later clears the thread's slot.
        ThreadLocalIxmevoScope scope = new ThreadLocalIxmevoScope(ixmevoSpan, finishSpanOnClose, activeScope.get());
        // Installed before listeners run, so a listener calling active() on this thread already
        // sees the new scope.
        activeScope.set(scope);
        try {
            notifySpanActivated(ixmevoSpan);
        } catch (Throwable t) {
            // Reached only when a listener with failOnError throws; the thread's stack is put back
            // as it was, and the original throwable is rethrown unwrapped.
            activeScope.set(scope.previousScope);
            ExceptionUtils.sneakyThrow(t);
        }
        return scope;
    }

    @Override
    public IxmevoScope active() {
        return activeScope.get();
    }

    private static void notifySpanActivated(IxmevoSpan span) {
        IxmevoTracer tracer = span.getTracer();
        Collection<IxmevoSpanListener> spanListeners = tracer != null ? tracer.spanListeners() : null;
        if (spanListeners == null) {
            return;
        }
        for (IxmevoSpanListener spanListener : spanListeners) {
            try {
                // A failing listener is logged and the loop continues, unless it has failOnError,
                // in which case later listeners are not notified.
                spanListener.onSpanActivated(span);
            } catch (Throwable t) {
                LOGGER.error("Error occurred while notifying span listener on span activation: " + spanListener, t);
                if (spanListener.failOnError()) {
                    ExceptionUtils.sneakyThrow(t);
                }
            }
        }
    }

    private final class ThreadLocalIxmevoScope implements IxmevoScope {

        private final IxmevoSpan span;
        private final boolean finishSpanOnClose;
        private final ThreadLocalIxmevoScope previousScope;

        private ThreadLocalIxmevoScope(IxmevoSpan span, boolean finishSpanOnClose,
                                       ThreadLocalIxmevoScope previousScope) {
            this.span = span;
            this.finishSpanOnClose = finishSpanOnClose;
            this.previousScope = previousScope;
        }

        @Override
        public IxmevoSpan span() {
            return span;
        }

        @Override
        public void close() {
            // -1 means no finish time was given, so the span uses its own current time.
            close(-1);
        }

        /**
         * The span is finished while this scope is still active, so span listeners see the
         * finishing span as the active one; the previous scope is restored afterwards.
         */
        @Override
        public void close(long finishMicros) {
            // A scope that is no longer the top here (already closed, covered by a newer scope, or
            // closed from another thread) is ignored, which also makes a second close harmless.
            if (activeScope.get() != this) {
                return;
            }
            try {
                if (finishSpanOnClose) {
                    if (finishMicros >= 0) {
                        span.finish(finishMicros);
                    } else {
                        span.finish();
                    }
                }
            } finally {
                // In finally, so the stack is restored even when finishing the span throws, e.g.
                // from a failOnError listener.
                activeScope.set(previousScope);
            }
        }

        @Override
        public String toString() {
            return "ThreadLocalIxmevoScope{span=" + span + ", finishSpanOnClose=" + finishSpanOnClose + '}';
        }

    }

}
