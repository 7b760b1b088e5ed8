package io.ixmevo.agent.trace.instrument.value;

import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Traceable value processor for processing values
 */
public interface TraceableValueProcessor {

    /**
     * Process the value
     *
     * @param span           Span the instrumentable to be traced belongs to
     * @param value          Value to be traced
     * @param traceableValueType Type of the traced instrumentable (argument,
     *                       return value, local variable, etc)
     * @return Processed value
     */
    Object process(IxmevoSpan span, Object value, TraceableValueType traceableValueType);

}
