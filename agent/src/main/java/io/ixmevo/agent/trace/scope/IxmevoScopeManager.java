package io.ixmevo.agent.trace.scope;

import io.ixmevo.agent.thirdparty.io.opentracing.ScopeManager;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Keeps the active scope of each thread. Only IxmevoSpans can be activated.
 */
public interface IxmevoScopeManager extends ScopeManager {

    @Override
    IxmevoScope activate(Span span, boolean finishSpanOnClose);

    /**
     * Null when no scope is active on the current thread.
     */
    @Override
    IxmevoScope active();

    @Override
    default IxmevoScope activate(Span span) {
        return activate(span, false);
    }

    @Override
    default IxmevoSpan activeSpan() {
        IxmevoScope scope = active();
        return scope != null ? scope.span() : null;
    }

}
