package io.ixmevo.agent.trace.instrument.action;

import io.ixmevo.agent.trace.span.IxmevoSpan;

public interface TraceableLongRunAction {

    /**
     * Place to make long running configurations
     *
     * @param traceableSpan the span that on-going long run will be associated
     * @param longRunLimit  limit of long run
     */
    default void onInit(IxmevoSpan traceableSpan, long longRunLimit) {
    }

    /**
     * Unlike onInit, the start, end and error hooks have no default and must be implemented.
     */
    void onLongRunStart(IxmevoSpan traceableSpan, long longRunLimit);

    void onLongRunEnd(IxmevoSpan traceableSpan);

    void onLongRunError(IxmevoSpan traceableSpan, Throwable error);

}
