package io.ixmevo.agent.trace.span;

/**
 * Callback kept in a span's "IXMEVO::SPAN_CALLBACKS" property; it is told about every child span
 * started while that span is active.
 */
public interface IxmevoSpanCallback {

    void onChildSpanStarted(IxmevoSpan childSpan);

}
