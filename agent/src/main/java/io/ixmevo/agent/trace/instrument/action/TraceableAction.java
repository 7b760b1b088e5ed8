/*
 * Optional callbacks around a traced call: onBefore gets the arguments, onAfter the return value,
 * onError the thrown error; each default does nothing.
 */
package io.ixmevo.agent.trace.instrument.action;

import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.span.IxmevoSpan;

public interface TraceableAction<T> {

    default void onBefore(CallContext callContext, IxmevoSpan span, T callee, Object[] args) {
    }

    default void onAfter(CallContext callContext, IxmevoSpan span, T callee, Object rv) {
    }

    default void onError(IxmevoSpan span, T callee, Throwable error) {
    }

}
