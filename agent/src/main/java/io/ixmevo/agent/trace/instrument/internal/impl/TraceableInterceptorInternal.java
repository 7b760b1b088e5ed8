/*
 * Turns the before, after, error and per-line callbacks of an instrumented method into tracer
 * spans. onBefore builds a span (or gets one from a configured factory), pushes it on a per-thread
 * stack and stores per-call helpers as span properties: the line trace strategy, value processor,
 * action and long-run timer info. onAfter and onError read these helpers back from the active
 * span, run their closing callbacks, record the outcome, close the active scope and pop the stack.
 * onLine passes each executed line to the strategy stored on the active span. A per-thread flag
 * makes callbacks raised by the agent's own work return at once, and a per-span counter caps the
 * total size of serialized values.
 */
package io.ixmevo.agent.trace.instrument.internal.impl;

import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.TraceableInterceptor;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.config.TraceableLineMode;
import io.ixmevo.agent.trace.instrument.internal.SequencialLineTraceIxmevoSpanCallback;
import io.ixmevo.agent.trace.instrument.serialization.SerializationHelper;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.ArgInfo;
import io.ixmevo.agent.trace.instrument.value.LineInfo;
import io.ixmevo.agent.trace.instrument.value.LocalVariableInfo;
import io.ixmevo.agent.trace.instrument.value.ReturnValueInfo;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;
import io.ixmevo.agent.trace.instrument.value.TraceableValueType;
import io.ixmevo.agent.trace.instrument.value.ValueInfo;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.scope.IxmevoScopeManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanCallback;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All members are static and the constructor is private, so the class is only a holder for
 * callback logic and shared per-thread state.
 */
public class TraceableInterceptorInternal {

    /**
     * Logs under the TraceableInterceptor class name, not this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceableInterceptor.class);

    /**
     * One scheduler shared by all threads; handleLongRunOnBefore schedules a single timer task on
     * it for each call that has a long-run action.
     */
    private static final ScheduledExecutorService scheduledExecutorService =
            ExecutorUtils.newScheduledExecutorService("trace-longrun-detector");

    /**
     * Fetched once at class initialization; every span build, active-span lookup and scope close
     * in this class goes through this instance.
     */
    private static final IxmevoTracer tracer = TraceSupport.getTracer();

    // Guards against re-entrant interception from the agent's own code on the same thread
    public static final ThreadLocal<Boolean> threadLocalAvailable = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Starting at true lets the first callback on a new thread proceed; each public
            // callback sets it to false while it runs and restores true in its finally block.
            return true;
        }
    };

    // Marker pushed when no span was created, so after/error callbacks can skip processing
    private static final IxmevoSpan emptySpan = new StandardIxmevoSpan(
            null, null, null,
            null, null, null,
            null, null, null,
            null, null,null,
            null, null,null,
            null, -1, null,
            -1, -1, false,
            false, false, false);

    /**
     * onBefore pushes one entry per traced call once it has a span result (a real span or
     * emptySpan), and onAfter/onError pop one entry in their finally blocks, so pushes and pops
     * pair up per thread; the top entry is compared by identity with emptySpan.
     */
    private static final ThreadLocal<Stack<IxmevoSpan>> threadLocalIxmevoSpanStack = new ThreadLocal<Stack<IxmevoSpan>>() {
        @Override
        protected Stack<IxmevoSpan> initialValue() {
            return new Stack<IxmevoSpan>();
        }
    };

    /**
     * Intercept point codes carried in element 0 of the array that
     * TraceableInterceptorObserver.update dispatches on.
     */
    public static final int ON_BEFORE = 0;

    public static final int ON_AFTER = 1;

    public static final int ON_ERROR = 2;

    public static final int ON_LINE = 3;

    private TraceableInterceptorInternal() { }

    /**
     * Class name given to method spans when the caller supplies a null or empty class name.
     */
    private static final String METHOD_SPAN_CLASS_NAME = "Method";

    /**
     * Class name of the per-line child spans that SpannedLineTraceStrategy opens.
     */
    private static final String LINE_SPAN_CLASS_NAME = "Line";

    /**
     * Span property keys under which onBefore stores per-call helpers, so that later callbacks for
     * the same call can find them again from the active span.
     */
    private static final String VALUE_PROCESSOR_PROP = "IXMEVO::VALUE_PROCESSOR";

    private static final String ACTION_PROP = "IXMEVO::ACTION";

    private static final String LONG_RUN_INFO_PROP = "IXMEVO::LONG_RUN_INFO";

    /**
     * The strategy is stored under this key both on the method span and, in SPANNED mode, on each
     * line span, so a lookup through the active span finds it in either case.
     */
    private static final String LINE_TRACE_STRATEGY_PROP = "IXMEVO::LINE_TRACE_STRATEGY";

    /**
     * Holds an Integer running total of serialized characters recorded on one span;
     * checkAndAddSerializedValueSize reads and updates it.
     */
    private static final String SERIALIZED_VALUE_SIZE_PROP = "IXMEVO::SERIALIZED_VALUE_SIZE";

    /**
     * Recorded in place of a value when SerializationHelper says the value should not be
     * serialized.
     */
    private static final String SKIPPED_VALUE_SERIALIZATION_MESSAGE = "<Skipped>";

    /**
     * 200 * 1024 = 204800 characters per span, summed over arguments, return value and local
     * variables; it is compared with String.length, so it counts chars, not bytes.
     */
    private static final int MAX_SERIALIZED_VALUE_SIZE = 200 * 1024;

    /**
     * Caps how many executed lines SEQUENTIAL and SPANNED modes record for one method; read
     * through PropertyUtils under this key, with 100 as the default.
     */
    private static final int MAX_METHOD_LINE_COUNT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.instrument.method.line.count.max", 100);

    /**
     * Negative ordinals stand for a null enum value, and a helper class equal to its base type
     * (TraceableAction, TraceableLongRunAction, TraceableValueProcessor) means that helper is not
     * configured.
     */
    public static void onBefore(
            CallContext callContext,
            Object callee,
            String methodDescriptor,
            String operationName,
            String serviceName,
            String className,
            String domainName,
            boolean entryPoint,
            boolean traceArguments,
            boolean serializeArgumentAsJson,
            boolean traceLineByLine,
            int traceableLineModeOrdinal,
            String methodSource,
            int methodStartLine,
            Class<? extends TraceableSpanFactory> spanFactoryClass,
            int spanFactoryScopeOrdinal,
            Class<? extends TraceableValueProcessor> valueProcessorClass,
            int valueProcessorScopeOrdinal,
            Class<? extends TraceableAction> actionClass,
            int actionScopeOrdinal,
            Class<? extends TraceableLongRunAction> longRunActionClass,
            int longRunActionScopeOrdinal,
            long longRunLimit,
            String[] argNames,
            Object[] args) {
        // Arguments are stored on the call context before the re-entrancy guard, so they are
        // recorded even when the rest of the tracing is skipped.
        if (callContext != null) {
            callContext.setArgs(args);
        }

        // A nested call made while the flag is false returns here without pushing anything; its
        // matching onAfter/onError also sees the flag false and returns without popping, so the
        // stack stays balanced.
        if (!threadLocalAvailable.get()) {
            return;
        }
        // Cleared before any tracer, factory, processor, action or serializer code runs, so
        // instrumented methods reached from that code are not traced.
        threadLocalAvailable.set(false);
        try {
            // Each ordinal indexes the enum's values() array, so it must follow the enum's
            // declaration order; for example, -1 gives null, which is then passed on to
            // InstanceProvider as the scope.
            TraceableLineMode traceableLineMode = traceableLineModeOrdinal < 0 ? null : TraceableLineMode.values()[traceableLineModeOrdinal];
            InstanceScope spanFactoryScope = spanFactoryScopeOrdinal < 0 ? null : InstanceScope.values()[spanFactoryScopeOrdinal];
            InstanceScope valueProcessorScope = valueProcessorScopeOrdinal < 0 ? null : InstanceScope.values()[valueProcessorScopeOrdinal];
            InstanceScope actionScope = actionScopeOrdinal < 0 ? null : InstanceScope.values()[actionScopeOrdinal];
            InstanceScope longRunActionScope = longRunActionScopeOrdinal < 0 ? null : InstanceScope.values()[longRunActionScopeOrdinal];

            // A null or empty operation name falls back to the method descriptor.
            if (operationName == null || operationName.length() == 0) {
                operationName = methodDescriptor;
            }

            if (StringUtils.isNullOrEmpty(className)) {
                className = METHOD_SPAN_CLASS_NAME;
            }

            IxmevoSpan span;
            // With a factory, the factory alone decides how the span is created and activated and
            // may return null; without one, the builder's startActive call makes the new span
            // active, and onAfter/onError later close that active scope.
            if (spanFactoryClass != null) {
                TraceableSpanFactory spanFactory = InstanceProvider.getInstance(spanFactoryClass, spanFactoryScope);
                span = spanFactory.createSpan(callContext, callee, tracer, operationName, serviceName, className, domainName, args);
            } else {
                IxmevoSpanBuilder spanBuilder = tracer.buildSpan(operationName)
                        .withServiceName(serviceName)
                        .withClassName(className)
                        .withDomainName(domainName);
                if (entryPoint) {
                    spanBuilder = spanBuilder.entryPoint();
                }
                span = spanBuilder.startActive(true).span();
            }

            // A null span still pushes the emptySpan marker, so the matching onAfter/onError sees
            // it on top, skips all work and pops exactly one entry; initCompleted is never called
            // on this path.
            if (span == null) {
                threadLocalIxmevoSpanStack.get().push(emptySpan);
                return;
            } else {
                threadLocalIxmevoSpanStack.get().push(span);
            }

            if (traceLineByLine) {
                // The exception is thrown after the span was already pushed, and it reaches the
                // caller once the finally block has restored the flag.
                if (traceableLineMode == null) {
                    throw new IllegalArgumentException("Traceable line mode cannot be null when line by line tracing is enabled");
                }

                LineTraceStrategy lineTraceStrategy;
                switch (traceableLineMode) {
                    case CUMULATIVE:
                        lineTraceStrategy = new CumulativeLineTraceStrategy(span);
                        break;
                    case SEQUENTIAL:
                        lineTraceStrategy = new SequentialLineTraceStrategy(span);
                        break;
                    case SPANNED:
                        lineTraceStrategy = new SpannedLineTraceStrategy(span);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported traceable line mode: " + traceableLineMode);
                }

                // Storing the strategy on the span is how onLine and closeWhenTraceLineByLine find
                // it later through tracer.activeSpan().
                span.putProperty(LINE_TRACE_STRATEGY_PROP, lineTraceStrategy);
                // Only SEQUENTIAL mode adds a span callback built from the strategy to the span's
                // "IXMEVO::SPAN_CALLBACKS" list.
                if (lineTraceStrategy instanceof SequentialLineTraceStrategy) {
                    SequentialLineTraceStrategy sequentialLineTraceStrategy = (SequentialLineTraceStrategy) lineTraceStrategy;
                    IxmevoSpanCallback spanCallback = new SequencialLineTraceIxmevoSpanCallback(sequentialLineTraceStrategy);
                    span.putPropertyToList("IXMEVO::SPAN_CALLBACKS", spanCallback);
                }
            }

            // Actions run before arguments are processed, so the action sees the argument values
            // before any value processor replaces them.
            if (actionClass != null && actionClass != TraceableAction.class) {
                handleActionOnBefore(callContext, span, callee, args, actionClass, actionScope);
            }

            // The long-run timer starts here, before argument serialization, so the time spent
            // serializing arguments counts toward longRunLimit.
            if (longRunActionClass != null && longRunActionClass != TraceableLongRunAction.class) {
                handleLongRunOnBefore(span, args, longRunActionClass, longRunActionScope, longRunLimit);
            }

            if (traceArguments) {
                ArgInfo[] argInfos = null;

                // The processor is saved on the span only when args is non-null, and onAfter and
                // onLine read it only from there; with null args, return values and local
                // variables are not processed either. Processed values replace the entries of the
                // args array itself.
                if (valueProcessorClass != null && valueProcessorClass != TraceableValueProcessor.class) {
                    TraceableValueProcessor valueProcessor = InstanceProvider.getInstance(valueProcessorClass, valueProcessorScope);
                    if (args != null && valueProcessor != null) {
                        span.putProperty(VALUE_PROCESSOR_PROP, valueProcessor);
                        for (int i = 0; i < args.length; i++) {
                            args[i] = valueProcessor.process(span, args[i], TraceableValueType.ARGUMENT);
                        }
                    }
                }

                if (serializeArgumentAsJson) {
                    if (args != null) {
                        argInfos = new ArgInfo[args.length];
                        for (int i = 0; i < argInfos.length; i++) {
                            Object arg = args[i];
                            String argName = null;
                            // Missing names, or names shorter than args, fall back to "arg-" plus
                            // the index; for example, with two names and three arguments, the
                            // third is "arg-2".
                            if (argNames != null && i < argNames.length) {
                                argName = argNames[i];
                            }
                            if (argName == null) {
                                argName = "arg-" + i;
                            }
                            String argStr;
                            boolean raw = true;
                            // Serialization failures do not escape: the text becomes "[ERROR] "
                            // plus a generated message, and raw is set to false.
                            try {
                                boolean skipValueFromSerialization = SerializationHelper.shouldSkipValueFromSerialization(arg);
                                if (skipValueFromSerialization) {
                                    argStr = SKIPPED_VALUE_SERIALIZATION_MESSAGE;
                                } else {
                                    argStr = SerializationHelper.serializeData(arg);
                                }
                            } catch (Throwable t) {
                                argStr = "[ERROR] " + SerializationHelper.generateSerializationErrorMessage(t);
                                raw = false;
                            }
                            // A value over the per-span budget leaves a null slot instead of being
                            // dropped, so the array keeps its length and index i still matches
                            // args[i].
                            if (checkAndAddSerializedValueSize(span, argStr)) {
                                argInfos[i] = new ArgInfo(argName, arg == null ? null : arg.getClass().getName(), argStr, raw);
                            } else {
                                argInfos[i] = null;
                            }
                        }
                    }
                } else {
                    argInfos = processArgs(span, argNames, args);
                }
                // Set even when args is null, in which case the tag value is null.
                span.setTag("method.args", argInfos);
            }
            if (methodSource != null) {
                span.setTag("method.source", methodSource);
            }
            // A negative start line means unknown, and no tag is set.
            if (methodStartLine >= 0) {
                span.setTag("method.startLine", methodStartLine);
            }

            // Called only after all method tags are set; the finally block then re-enables
            // interception for this thread.
            span.initCompleted();
        } finally {
            threadLocalAvailable.set(true);
        }
    }

    /**
     * The boolean flags must match what onBefore set up for this call: each one selects a helper
     * that is expected to be stored on the active span.
     */
    public static void onAfter(
            CallContext callContext,
            Object callee,
            boolean traceReturnValue,
            boolean serializeReturnValueAsJson,
            boolean lineByLineTracingActive,
            boolean valueProcessorActive,
            boolean actionActive,
            boolean longRunActionActive,
            Object returnValue) {
        // Stored before the guard, as with arguments in onBefore.
        if (callContext != null) {
            callContext.setReturnValue(returnValue);
        }

        if (!threadLocalAvailable.get()) {
            return;
        }
        threadLocalAvailable.set(false);
        try {
            // Returning inside try still runs the finally block, so the emptySpan marker is
            // popped.
            if (threadLocalIxmevoSpanStack.get().peek() == emptySpan) {
                return;
            }

            // Line tracing is closed first: in SPANNED mode this closes any open line span, so the
            // activeSpan call below returns the method span rather than a line span.
            if (lineByLineTracingActive) {
                closeWhenTraceLineByLine();
            }

            IxmevoSpan span = tracer.activeSpan();

            // The long-run state is settled before the action runs, so a pending timer cannot
            // start a long run after the action's onAfter.
            if (longRunActionActive) {
                handleLongRunOnAfter(span, returnValue);
            }

            if (actionActive) {
                handleActionOnAfter(callContext, span, callee, returnValue);
            }

            if (traceReturnValue) {
                // A null return value skips the processor, as does a call whose processor was
                // never stored on the span.
                if (valueProcessorActive) {
                    TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_PROP);
                    if (returnValue != null && valueProcessor != null) {
                        returnValue = valueProcessor.process(span, returnValue, TraceableValueType.RETURN_VALUE);
                    }
                }

                ReturnValueInfo returnValueInfo;
                // Same skip, error-capture and raw handling as for arguments in onBefore.
                if (serializeReturnValueAsJson) {
                    String returnValueStr;
                    boolean raw = true;
                    try {
                        boolean skipValueFromSerialization = SerializationHelper.shouldSkipValueFromSerialization(returnValue);
                        if (skipValueFromSerialization) {
                            returnValueStr = SKIPPED_VALUE_SERIALIZATION_MESSAGE;
                        } else {
                            returnValueStr = SerializationHelper.serializeData(returnValue);
                        }
                    } catch (Throwable t) {
                        returnValueStr = "[ERROR] " + SerializationHelper.generateSerializationErrorMessage(t);
                        raw = false;
                    }
                    returnValueInfo = new ReturnValueInfo(
                            returnValue == null ? null : returnValue.getClass().getName(),
                            returnValueStr,
                            raw);
                } else {
                    returnValueInfo = processReturnValue(returnValue);
                }
                // Unlike arguments, a return value over the budget leaves no tag at all rather
                // than a null entry.
                if (checkAndAddSerializedValueSize(span, returnValueInfo.getValue())) {
                    span.setTag("method.return_value", returnValueInfo);
                }
            }

            // Closes the scope that onBefore activated; this is reached only if nothing above
            // threw.
            tracer.scopeManager().active().close();
        } finally {
            // Always pops, both after an emptySpan return and after an exception, which keeps the
            // per-thread stack paired with onBefore.
            threadLocalIxmevoSpanStack.get().pop();
            threadLocalAvailable.set(true);
        }
    }

    /**
     * There is no call context here; the flags play the same role as in onAfter.
     */
    public static void onError(
            Object callee,
            boolean traceError,
            boolean lineByLineTracingActive,
            boolean actionActive,
            boolean longRunActionActive,
            Throwable error) {
        if (!threadLocalAvailable.get()) {
            return;
        }
        threadLocalAvailable.set(false);
        try {
            if (threadLocalIxmevoSpanStack.get().peek() == emptySpan) {
                return;
            }

            // As in onAfter, any line spans are closed before the active scope is read, so that
            // scope belongs to the method span.
            if (lineByLineTracingActive) {
                closeWhenTraceLineByLine();
            }

            // The scope is looked up once and closed at the end, so the span tagged and passed to
            // the callbacks is the same one that is closed.
            IxmevoScope scope = tracer.scopeManager().active();
            IxmevoSpan span = scope.span();

            if (traceError) {
                span.tagError(error);
            }

            // Long-run handling comes before the action here too, matching the order in onAfter.
            if (longRunActionActive) {
                handleLongRunOnError(span, error);
            }

            if (actionActive) {
                handleActionOnError(span, callee, error);
            }

            scope.close();
        } finally {
            threadLocalIxmevoSpanStack.get().pop();
            threadLocalAvailable.set(true);
        }
    }

    /**
     * The time is read first so that the last line's duration does not include the lookup; the
     * strategy is found even when a SPANNED line span is active, because line spans carry the same
     * property.
     */
    private static void closeWhenTraceLineByLine() {
        long currentTimeNanos = System.nanoTime();
        IxmevoSpan span = tracer.activeSpan();
        LineTraceStrategy lineTraceStrategy = (LineTraceStrategy) span.getProperty(LINE_TRACE_STRATEGY_PROP);
        if (lineTraceStrategy != null) {
            lineTraceStrategy.onClose(span, currentTimeNanos);
        }
    }

    /**
     * Runs once per executed line while the method span (or, in SPANNED mode, a line span) is
     * active.
     */
    public static void onLine(
            Object callee,
            int line,
            String source,
            String[] localVarNames,
            Object[] localVarValues,
            boolean serializeLocalVariablesAsJson,
            boolean valueProcessorActive) {
        if (!threadLocalAvailable.get()) {
            return;
        }
        threadLocalAvailable.set(false);
        try {
            // Taken before local variables are processed or serialized, so that work is not
            // charged to the previous line's duration.
            long currentTimeNanos = System.nanoTime();

            IxmevoSpan span = tracer.activeSpan();
            // With no strategy on the active span the line is ignored; in SPANNED mode the span
            // here is the current line span, which also carries the value processor.
            LineTraceStrategy lineTraceStrategy = (LineTraceStrategy) span.getProperty(LINE_TRACE_STRATEGY_PROP);
            if (lineTraceStrategy != null) {
                LocalVariableInfo[] localVarInfos = null;

                // Both names and values must be present; otherwise the strategy gets null local
                // variable info.
                if (localVarNames != null && localVarValues != null) {
                    if (valueProcessorActive) {
                        TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_PROP);
                        if (localVarValues != null && valueProcessor != null) {
                            for (int i = 0; i < localVarValues.length; i++) {
                                localVarValues[i] = valueProcessor.process(span, localVarValues[i], TraceableValueType.LOCAL_VARIABLE);
                            }
                        }
                    }

                    // Unnamed slots fall back to "localVar-" plus the index; error capture and the
                    // skip marker work as for arguments.
                    if (serializeLocalVariablesAsJson) {
                        if (localVarValues != null) {
                            localVarInfos = new LocalVariableInfo[localVarValues.length];
                            for (int i = 0; i < localVarInfos.length; i++) {
                                Object localVarValue = localVarValues[i];
                                String localVarName = null;
                                if (localVarNames != null && i < localVarNames.length) {
                                    localVarName = localVarNames[i];
                                }
                                if (localVarName == null) {
                                    localVarName = "localVar-" + i;
                                }
                                String localVarStr;
                                boolean raw = true;
                                try {
                                    boolean skipValueFromSerialization = SerializationHelper.shouldSkipValueFromSerialization(localVarValue);
                                    if (skipValueFromSerialization) {
                                        localVarStr = SKIPPED_VALUE_SERIALIZATION_MESSAGE;
                                    } else {
                                        localVarStr = SerializationHelper.serializeData(localVarValue);
                                    }
                                } catch (Throwable t) {
                                    localVarStr = "[ERROR] " + SerializationHelper.generateSerializationErrorMessage(t);
                                    raw = false;
                                }
                                // In SPANNED mode the budget counter checked here belongs to the
                                // active line span, not the method span, so each line span has its
                                // own 204800-character total.
                                if (checkAndAddSerializedValueSize(span, localVarStr)) {
                                    localVarInfos[i] = new LocalVariableInfo(
                                            localVarName,
                                            localVarValue == null ? null : localVarValue.getClass().getName(),
                                            localVarStr,
                                            raw);
                                } else {
                                    localVarInfos[i] = null;
                                }
                            }
                        }
                    } else {
                        localVarInfos = processLocalVariables(span, localVarNames, localVarValues);
                    }
                }
                // localVarInfos may be null; each strategy decides whether to keep it.
                lineTraceStrategy.onLine(span, currentTimeNanos, line, source, localVarInfos);
            }
        } finally {
            threadLocalAvailable.set(true);
        }
    }

    // Tracks the total serialized size per span and rejects values beyond the limit
    private static boolean checkAndAddSerializedValueSize(IxmevoSpan span, String serializedValue) {
        // A span with no counter yet starts from zero.
        Integer currentSerializedValueSize = (Integer) span.getProperty(SERIALIZED_VALUE_SIZE_PROP);
        if (currentSerializedValueSize == null) {
            currentSerializedValueSize = 0;
        }
        // A null string counts as zero characters, so null values always fit while the total is at
        // or under the limit.
        int serializedValueSize = serializedValue != null ? serializedValue.length() : 0;
        int newSerializedValueSize = currentSerializedValueSize + serializedValueSize;
        // A rejected value adds nothing; for example, at 204000 a 1000-char value (205000) is
        // refused and the total stays 204000, so a later 700-char value (204700) is still
        // accepted.
        if (newSerializedValueSize > MAX_SERIALIZED_VALUE_SIZE) {
            return false;
        } else {
            span.putProperty(SERIALIZED_VALUE_SIZE_PROP, newSerializedValueSize);
            return true;
        }
    }

    /**
     * Used on the non-JSON paths: the object is wrapped as-is, and ValueInfo.getValue() is the
     * text that is counted against the budget.
     */
    private static ValueInfo processValue(Object value) {
        return new ValueInfo(value);
    }

    private static ReturnValueInfo processReturnValue(Object returnValue) {
        return new ReturnValueInfo(processValue(returnValue));
    }

    /**
     * Same naming fallback and budget handling as the JSON argument path, but there is no
     * try/catch here, so an exception from building a ValueInfo propagates to onBefore.
     */
    private static ArgInfo[] processArgs(IxmevoSpan span, String[] argNames, Object[] argValues) {
        ArgInfo[] argInfos = null;
        if (argValues != null) {
            argInfos = new ArgInfo[argValues.length];
            for (int i = 0; i < argValues.length; i++) {
                Object value = argValues[i];
                String argName = null;
                if (argNames != null && i < argNames.length) {
                    argName = argNames[i];
                }
                if (argName == null) {
                    argName = "arg-" + i;
                }
                ValueInfo valueInfo = processValue(value);
                if (checkAndAddSerializedValueSize(span, valueInfo.getValue())) {
                    argInfos[i] = new ArgInfo(argName, valueInfo);
                } else {
                    argInfos[i] = null;
                }
            }
        }
        return argInfos;
    }


    /**
     * Local-variable version of processArgs, using the "localVar-" prefix for missing names.
     */
    private static LocalVariableInfo[] processLocalVariables(IxmevoSpan span, String[] localVariableNames, Object[] localVariableValues) {
        LocalVariableInfo[] localVariableInfos = null;
        if (localVariableValues != null) {
            localVariableInfos = new LocalVariableInfo[localVariableValues.length];
            for (int i = 0; i < localVariableValues.length; i++) {
                Object value = localVariableValues[i];
                String localVariableName = null;
                if (localVariableNames != null && i < localVariableNames.length) {
                    localVariableName = localVariableNames[i];
                }
                if (localVariableName == null) {
                    localVariableName = "localVar-" + i;
                }
                ValueInfo valueInfo = processValue(value);
                if (checkAndAddSerializedValueSize(span, valueInfo.getValue())) {
                    localVariableInfos[i] = new LocalVariableInfo(localVariableName, valueInfo);
                } else {
                    localVariableInfos[i] = null;
                }
            }
        }
        return localVariableInfos;
    }

    /**
     * The action's onBefore runs before the action is stored; if it throws, nothing is stored, and
     * the later onAfter/onError find no action. The result is the action, or null when none is
     * configured.
     */
    private static TraceableAction handleActionOnBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args,
                                                       Class<? extends TraceableAction> actionClass,
                                                       InstanceScope actionScope) {
        if (actionClass != null && actionClass != TraceableAction.class) {
            TraceableAction action = InstanceProvider.getInstance(actionClass, actionScope);
            action.onBefore(callContext, span, callee, args);
            span.putProperty(ACTION_PROP, action);
            return action;
        } else {
            return null;
        }
    }

    /**
     * removeProperty makes the action run at most once per call; a call with no stored action does
     * nothing and returns null.
     */
    private static TraceableAction handleActionOnAfter(CallContext callContext, IxmevoSpan span, Object callee, Object returnValue) {
        TraceableAction action = (TraceableAction) span.removeProperty(ACTION_PROP);
        if (action != null) {
            action.onAfter(callContext, span, callee, returnValue);
        }
        return action;
    }

    /**
     * Error-side counterpart of handleActionOnAfter; it also removes the action, so it cannot fire
     * twice.
     */
    private static TraceableAction handleActionOnError(IxmevoSpan span, Object callee, Throwable error) {
        TraceableAction action = (TraceableAction) span.removeProperty(ACTION_PROP);
        if (action != null) {
            action.onError(span, callee, error);
        }
        return action;
    }

    /**
     * onInit runs on the calling thread; the timer task later runs onLongRunStart on the scheduler
     * thread after longRunLimit milliseconds, unless the call finishes first.
     */
    private static void handleLongRunOnBefore(IxmevoSpan span, Object[] args,
                                              Class<? extends TraceableLongRunAction> longRunActionClass,
                                              InstanceScope longRunActionScope,
                                              long longRunLimit) {
        if (longRunActionClass != null && longRunActionClass != TraceableLongRunAction.class) {
            final TraceableLongRunAction longRunAction = InstanceProvider.getInstance(longRunActionClass, longRunActionScope);
            longRunAction.onInit(span, longRunLimit);

            // Shared between the timer task and the thread that finishes the call; whichever
            // changes it first from NOT_STARTED_YET decides whether a long run took place.
            final AtomicInteger longRunActionState = new AtomicInteger(LongRunInfo.NOT_STARTED_YET);
            ScheduledFuture longRunFuture = scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Fails if the call already moved the state to LONG_RUN_FINISHED, so a timer
                    // firing late does nothing.
                    if (longRunActionState.compareAndSet(LongRunInfo.NOT_STARTED_YET, LongRunInfo.LONG_RUN_STARTED)) {
                        longRunAction.onLongRunStart(span, longRunLimit);
                    }
                }
            }, longRunLimit, TimeUnit.MILLISECONDS);
            LongRunInfo longRunInfo = new LongRunInfo(longRunFuture,
                    longRunAction,
                    longRunActionState);
            span.putProperty(LONG_RUN_INFO_PROP, longRunInfo);
        }
    }

    private static void handleLongRunOnAfter(IxmevoSpan span, Object returnValue) {
        LongRunInfo longRunInfo = (LongRunInfo) span.removeProperty(LONG_RUN_INFO_PROP);
        if (longRunInfo != null) {
            // If the timer already moved the state to LONG_RUN_STARTED, this compareAndSet fails
            // and the long run is ended once onLongRunStart has returned. If the call finished
            // first, the state becomes LONG_RUN_FINISHED and a late timer run does nothing.
            if (!longRunInfo.longRunActionState.compareAndSet(LongRunInfo.NOT_STARTED_YET, LongRunInfo.LONG_RUN_FINISHED)) {
                awaitLongRunStart(longRunInfo.longRunFuture);
                longRunInfo.longRunAction.onLongRunEnd(span);
            } else {
                // Winning the compareAndSet means the timer task has not started a long run, so
                // cancelling without interrupting is enough; a task that runs anyway finds the
                // state already changed.
                longRunInfo.longRunFuture.cancel(false);
            }
        }
    }

    /**
     * Error-side counterpart of handleLongRunOnAfter, with onLongRunError in place of
     * onLongRunEnd.
     */
    private static void handleLongRunOnError(IxmevoSpan span, Throwable error) {
        LongRunInfo longRunInfo = (LongRunInfo) span.removeProperty(LONG_RUN_INFO_PROP);
        if (longRunInfo != null) {
            if (!longRunInfo.longRunActionState.compareAndSet(LongRunInfo.NOT_STARTED_YET, LongRunInfo.LONG_RUN_FINISHED)) {
                awaitLongRunStart(longRunInfo.longRunFuture);
                longRunInfo.longRunAction.onLongRunError(span, error);
            } else {
                longRunInfo.longRunFuture.cancel(false);
            }
        }
    }

    /**
     * Blocks until the timer task has completed, so the end or error callback follows
     * onLongRunStart; if interrupted, it restores the thread's interrupt flag and stops waiting.
     */
    private static void awaitLongRunStart(ScheduledFuture longRunFuture) {
        try {
            longRunFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // onLongRunStart ended with an exception; the closing callback still follows it
        }
    }

    /**
     * Each strategy instance belongs to one method call: onBefore creates it per call, onLine
     * receives every executed line, and onClose runs once when the method returns or throws.
     */
    public static abstract class LineTraceStrategy {

        protected final IxmevoSpan ownerSpan;

        protected LineTraceStrategy(IxmevoSpan ownerSpan) {
            this.ownerSpan = ownerSpan;
        }

        /**
         * Package-private here; the subclasses override both methods as public.
         */
        abstract void onLine(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars);

        abstract void onClose(IxmevoSpan span, long currentTimeNanos);

    }

    /**
     * Adds up time per source line across repeated executions, such as loop iterations; the
     * TreeMap keeps entries in ascending line order, and no local variables or source text are
     * recorded.
     */
    public static class CumulativeLineTraceStrategy extends LineTraceStrategy {

        private Map<Integer, LineInfo> lineInfoMap = new TreeMap<Integer, LineInfo>();

        /**
         * -1 means no line has run yet, so there is no previous line to close.
         */
        private int latestExecutedLine = -1;

        private long latestExecutedLineStartTime = -1;

        private CumulativeLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }

        public Map<Integer, LineInfo> getLineInfoMap() {
            return lineInfoMap;
        }

        /**
         * Returns the existing entry for the line, or creates one with zero duration.
         */
        private LineInfo getOrCreateLineInfo(int line, String source, long currentTimeNanos) {
            LineInfo lineInfo = lineInfoMap.get(line);
            if (lineInfo == null) {
                lineInfo = new LineInfo(line, null, 0, null);
                lineInfoMap.put(line, lineInfo);
            }
            return lineInfo;
        }

        /**
         * Adds the time elapsed since the previous line started, in milliseconds by integer
         * division; for example, 2,500,000 ns adds 2 ms, and each run under 1 ms adds 0.
         */
        private void closePreviousLineInfoIfExist(long currentTimeNanos, String source) {
            if (latestExecutedLine != -1) {
                LineInfo latestExecutedLineInfo = getOrCreateLineInfo(latestExecutedLine, source, currentTimeNanos);
                long duration = latestExecutedLineInfo.getDuration();
                latestExecutedLineInfo.setDuration(duration + ((currentTimeNanos - latestExecutedLineStartTime) / 1000000L));
            }
        }

        @Override
        public void onLine(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars) {
            closePreviousLineInfoIfExist(currentTimeNanos, source);
            // putIfAbsent keeps the existing entry, and with it the duration already added up,
            // when a line runs again.
            lineInfoMap.putIfAbsent(line, new LineInfo(line, null, 0, null));
            latestExecutedLine = line;
            latestExecutedLineStartTime = currentTimeNanos;
        }

        @Override
        public void onClose(IxmevoSpan span, long currentTimeNanos) {
            // Charges the time since the last line started to that line.
            closePreviousLineInfoIfExist(currentTimeNanos, null);
        }

    }

    /**
     * Records one LineInfo per executed line in execution order; the same object goes into this
     * list and into the span's "method.lines" tag, so durations set later show up in both.
     */
    public static class SequentialLineTraceStrategy extends LineTraceStrategy {

        private List<LineInfo> lineInfoList = new ArrayList<LineInfo>(16);

        /**
         * Number of recorded lines; it equals the list size and stops growing at
         * MAX_METHOD_LINE_COUNT.
         */
        private int executedLineCount = 0;

        private long latestExecutedLineStartTime = -1;

        public SequentialLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }

        public int getLineInfoListSize() {
            return lineInfoList.size();
        }

        public LineInfo getLineInfo(int idx) {
            return lineInfoList.get(idx);
        }

        /**
         * Always adds to the last recorded entry, so once the cap is reached, the time of every
         * later unrecorded line is added to the last recorded line.
         */
        private void closePreviousLineInfoIfExist(long currentTimeNanos) {
            if (executedLineCount != 0) {
                LineInfo latestExecutedLineInfo = lineInfoList.get(executedLineCount - 1);
                long duration = latestExecutedLineInfo.getDuration();
                latestExecutedLineInfo.setDuration(duration + ((currentTimeNanos - latestExecutedLineStartTime) / 1000000L));
            }
        }

        @Override
        public void onLine(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars) {
            closePreviousLineInfoIfExist(currentTimeNanos);
            if (executedLineCount >= MAX_METHOD_LINE_COUNT) {
                latestExecutedLineStartTime = currentTimeNanos;
                return;
            }
            LineInfo lineInfo = new LineInfo(line, null, 0, localVars);
            this.lineInfoList.add(lineInfo);
            // The tag list is created on first use; in this mode the span passed in is the method
            // span, since no line spans are opened.
            List<LineInfo> lineInfoList = (List<LineInfo>) span.getTag("method.lines");
            if (lineInfoList == null) {
                lineInfoList = new ArrayList<LineInfo>(16);
                span.setTag("method.lines", lineInfoList);
            }
            lineInfoList.add(lineInfo);
            executedLineCount++;
            latestExecutedLineStartTime = currentTimeNanos;
        }

        @Override
        public void onClose(IxmevoSpan span, long currentTimeNanos) {
            closePreviousLineInfoIfExist(currentTimeNanos);
        }

    }

    public static class SpannedLineTraceStrategy extends LineTraceStrategy {

        /**
         * Number of line spans currently open: 0 or 1, because onLine closes one before opening
         * the next.
         */
        private int spannedLineCount = 0;

        /**
         * Total line spans opened for this call; once it reaches MAX_METHOD_LINE_COUNT, no more
         * are opened.
         */
        private int executedLineCount = 0;

        private long latestExecutedLineStartTime = -1;

        public SpannedLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }

        /**
         * The line span becomes active and gets copies of the value processor and this strategy,
         * so the next onLine or closeWhenTraceLineByLine finds them through the active span. Its
         * single LineInfo starts at zero duration and gets filled in when the span closes.
         */
        private IxmevoSpan openLineSpan(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars) {
            IxmevoSpan lineSpan = tracer.buildSpan("@" + line)
                    .withClassName(LINE_SPAN_CLASS_NAME)
                    .startActive(true).span();
            lineSpan.setTag("method.span.id", span.getId());
            TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_PROP);
            if (valueProcessor != null) {
                lineSpan.putProperty(VALUE_PROCESSOR_PROP, valueProcessor);
            }
            lineSpan.putProperty(LINE_TRACE_STRATEGY_PROP, this);
            lineSpan.setTag("method.lines", Arrays.asList(new LineInfo(line, source, 0, localVars)));
            lineSpan.initCompleted();
            return lineSpan;
        }

        // Closes the active line span and returns the span that becomes active afterwards
        private IxmevoSpan closeLineSpan(long currentTimeNanos) {
            // Assumes the active scope belongs to the line span opened by openLineSpan; closing it
            // brings back whatever was active before it.
            IxmevoScopeManager scopeManager = tracer.scopeManager();
            IxmevoScope scope = scopeManager.active();
            IxmevoSpan lineSpan = scope.span();
            scope.close();

            List<LineInfo> lineInfos = (List<LineInfo>) lineSpan.getTag("method.lines");
            // The fixed-size list created in openLineSpan allows set but not add; only its one
            // element gets the duration.
            if (lineInfos != null && lineInfos.size() == 1) {
                LineInfo lineInfo = lineInfos.get(0);
                lineInfo.setDuration((currentTimeNanos - latestExecutedLineStartTime) / 1000000L);
            }

            // After closing, this is the span that was active when the line span was opened,
            // normally the method span.
            return scopeManager.active().span();
        }

        @Override
        public void onLine(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars) {
            // When a line span is open, the span passed in is that line span; closing it swaps in
            // the method span, so the new line span's "method.span.id" points to the method, not
            // to the previous line.
            if (spannedLineCount > 0) {
                span = closeLineSpan(currentTimeNanos);
                spannedLineCount--;
            }
            // Past the cap, the previous line span is still closed, but no new one opens, so later
            // lines are not recorded and spannedLineCount stays at 0.
            if (executedLineCount >= MAX_METHOD_LINE_COUNT) {
                return;
            }
            openLineSpan(span, currentTimeNanos, line, source, localVars);
            spannedLineCount++;
            executedLineCount++;
            latestExecutedLineStartTime = currentTimeNanos;
        }

        @Override
        public void onClose(IxmevoSpan span, long currentTimeNanos) {
            // Closes any line span still open when the method ends, using the same end time for
            // its duration.
            while (spannedLineCount > 0) {
                closeLineSpan(currentTimeNanos);
                spannedLineCount--;
            }
        }

    }

    /**
     * Bundles what the after/error handlers need to settle a pending long-run timer.
     */
    private static class LongRunInfo {

        /**
         * The state moves only away from NOT_STARTED_YET, by compareAndSet, either to
         * LONG_RUN_STARTED (the timer) or to LONG_RUN_FINISHED (the call's end), so exactly one
         * side wins.
         */
        private static final int NOT_STARTED_YET = 0;
        private static final int LONG_RUN_STARTED = 1;
        private static final int LONG_RUN_FINISHED = 2;

        /**
         * Cancelled when the call wins the race, or awaited when the timer won, so that start
         * comes before end.
         */
        private final ScheduledFuture longRunFuture;
        private final TraceableLongRunAction longRunAction;
        private final AtomicInteger longRunActionState;

        private LongRunInfo(ScheduledFuture longRunFuture,
                            TraceableLongRunAction longRunAction,
                            AtomicInteger longRunActionState) {
            this.longRunFuture = longRunFuture;
            this.longRunAction = longRunAction;
            this.longRunActionState = longRunActionState;
        }
    }

    /**
     * Unpacks an Object[] whose element 0 is an intercept code and whose remaining elements are
     * the target method's parameters in declared order: 26 elements for ON_BEFORE, 10 for
     * ON_AFTER, 7 for ON_ERROR and 8 for ON_LINE.
     */
    public static class TraceableInterceptorObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            Object[] args = (Object[]) arg;
            // A wrong element type throws ClassCastException, and a null in a boolean, int or long
            // slot throws NullPointerException on unboxing.
            switch ((Integer) args[0]) {
                case TraceableInterceptorInternal.ON_BEFORE:
                    TraceableInterceptor.onBefore(
                            (CallContext) args[1],
                            args[2],
                            (String) args[3],
                            (String) args[4],
                            (String) args[5],
                            (String) args[6],
                            (String) args[7],
                            (boolean) args[8],
                            (boolean) args[9],
                            (boolean) args[10],
                            (boolean) args[11],
                            (int) args[12],
                            (String) args[13],
                            (int) args[14],
                            (Class<? extends TraceableSpanFactory>) args[15],
                            (int) args[16],
                            (Class<? extends TraceableValueProcessor>) args[17],
                            (int) args[18],
                            (Class<? extends TraceableAction>) args[19],
                            (int) args[20],
                            (Class<? extends TraceableLongRunAction>) args[21],
                            (int) args[22],
                            (long) args[23],
                            (String[]) args[24],
                            (Object[]) args[25]);
                    break;
                case TraceableInterceptorInternal.ON_AFTER:
                    TraceableInterceptor.onAfter(
                            (CallContext) args[1],
                            args[2],
                            (boolean) args[3],
                            (boolean) args[4],
                            (boolean) args[5],
                            (boolean) args[6],
                            (boolean) args[7],
                            (boolean) args[8],
                            args[9]);
                    break;
                case TraceableInterceptorInternal.ON_ERROR:
                    TraceableInterceptor.onError(
                            args[1],
                            (boolean) args[2],
                            (boolean) args[3],
                            (boolean) args[4],
                            (boolean) args[5],
                            (Throwable) args[6]);
                    break;
                case TraceableInterceptorInternal.ON_LINE:
                    TraceableInterceptor.onLine(
                            args[1],
                            (int) args[2],
                            (String) args[3],
                            (String[]) args[4],
                            (Object[]) args[5],
                            (boolean) args[6],
                            (boolean) args[7]);
                    break;
                default:
                    // Codes outside 0 to 3 are rejected rather than ignored.
                    throw new IllegalArgumentException("Unknown intercept point type: " + args[0]);
            }
        }
    }
}
