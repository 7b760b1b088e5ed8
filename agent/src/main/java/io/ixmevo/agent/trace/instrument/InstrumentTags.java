/*
 * Shared string keys with a common method prefix, naming per-method trace data such as arguments,
 * return value, source, lines and span id.
 */
package io.ixmevo.agent.trace.instrument;

public interface InstrumentTags {

    String METHOD_ARGS = "method.args";
    String METHOD_RETURN_VALUE = "method.return_value";
    String METHOD_SOURCE = "method.source";
    String METHOD_LINES = "method.lines";
    String METHOD_START_LINE = "method.startLine";
    String METHOD_SPAN_ID = "method.span.id";

}
