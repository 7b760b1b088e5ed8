package io.ixmevo.agent.trace.scope;

import io.ixmevo.agent.thirdparty.io.opentracing.Scope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Activation of an IxmevoSpan on the current thread. Closing it re-activates the scope that was
 * active before, and finishes the span when it was activated with finishSpanOnClose.
 */
public interface IxmevoScope extends Scope {

    @Override
    IxmevoSpan span();

    @Override
    void close();

    /**
     * Like close(), but a span finished here gets the given finish time (in microseconds).
     */
    void close(long finishMicros);

}
