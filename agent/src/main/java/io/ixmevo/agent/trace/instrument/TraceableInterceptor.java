/*
 * Static hooks whose parameters describe one traced method call, each forwarding every argument
 * unchanged to TraceableInterceptorInternal, which does the actual work. Per-method settings
 * arrive as call arguments rather than being looked up: names, flags, source text and start line,
 * integer ordinals, and the Class objects of span factory, value processor, action and long-run
 * action implementations. onBefore and onAfter also receive a CallContext, while onError and
 * onLine take only the callee and their own data. The class keeps no state of its own, so its
 * signatures are the contract every caller must match exactly.
 */
package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.internal.impl.TraceableInterceptorInternal;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;

public final class TraceableInterceptor {

    private TraceableInterceptor() {
    }

    /**
     * Forwards the start-of-call data in the same order it was received; argNames and args travel
     * as two separate arrays, and the CallContext goes along so the internal side can read or
     * change values held in it.
     */
    public static void onBefore(CallContext callContext, Object callee, String methodDescriptor,
                                String operationName, String serviceName, String className, String domainName,
                                boolean entryPoint, boolean traceArguments, boolean serializeArgumentAsJson,
                                boolean traceLineByLine, int traceableLineModeOrdinal,
                                String methodSource, int methodStartLine,
                                Class<? extends TraceableSpanFactory> spanFactoryClass, int spanFactoryScopeOrdinal,
                                Class<? extends TraceableValueProcessor> valueProcessorClass, int valueProcessorScopeOrdinal,
                                Class<? extends TraceableAction> actionClass, int actionScopeOrdinal,
                                Class<? extends TraceableLongRunAction> longRunActionClass,
                                int longRunActionScopeOrdinal, long longRunLimit, String[] argNames, Object[] args) {
        TraceableInterceptorInternal.onBefore(
                callContext, callee, methodDescriptor, operationName, serviceName, className, domainName,
                entryPoint, traceArguments, serializeArgumentAsJson, traceLineByLine, traceableLineModeOrdinal,
                methodSource, methodStartLine,
                spanFactoryClass, spanFactoryScopeOrdinal, valueProcessorClass, valueProcessorScopeOrdinal,
                actionClass, actionScopeOrdinal, longRunActionClass, longRunActionScopeOrdinal,
                longRunLimit, argNames, args);
    }

    /**
     * Forwards the end-of-call data; the four Active flags and the return value are passed as
     * given, so any new parameter here must also be added to the internal onAfter in the same
     * position.
     */
    public static void onAfter(CallContext callContext, Object callee, boolean traceReturnValue,
                               boolean serializeReturnValueAsJson, boolean lineByLineTracingActive,
                               boolean valueProcessorActive, boolean actionActive, boolean longRunActionActive,
                               Object returnValue) {
        TraceableInterceptorInternal.onAfter(
                callContext, callee, traceReturnValue, serializeReturnValueAsJson, lineByLineTracingActive,
                valueProcessorActive, actionActive, longRunActionActive, returnValue);
    }

    /**
     * Forwards a thrown error together with the same activity flags as onAfter, except
     * valueProcessorActive; unlike onBefore and onAfter it takes no CallContext.
     */
    public static void onError(Object callee, boolean traceError, boolean lineByLineTracingActive,
                               boolean actionActive, boolean longRunActionActive,
                               Throwable error) {
        TraceableInterceptorInternal.onError(
                callee, traceError, lineByLineTracingActive, actionActive, longRunActionActive, error);
    }

    /**
     * Forwards one line event with its line number, source text and two parallel arrays of local
     * variable names and values, plus the flags for JSON serialization and value processing.
     */
    public static void onLine(Object callee, int line, String source, String[] localVarNames, Object[] localVarValues,
                              boolean serializeLocalVariablesAsJson, boolean valueProcessorActive) {
        TraceableInterceptorInternal.onLine(
                callee, line, source, localVarNames, localVarValues, serializeLocalVariablesAsJson,
                valueProcessorActive);
    }

}
