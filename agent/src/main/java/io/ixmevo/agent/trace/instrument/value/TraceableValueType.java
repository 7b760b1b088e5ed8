/*
 * Kinds of traced values passed to TraceableValueProcessor.process.
 */
package io.ixmevo.agent.trace.instrument.value;

public enum TraceableValueType {

    ARGUMENT,
    RETURN_VALUE,
    LOCAL_VARIABLE;

}
