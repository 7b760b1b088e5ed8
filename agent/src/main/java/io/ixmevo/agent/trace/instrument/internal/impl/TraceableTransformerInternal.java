/*
 * Exposes TraceInstrumenter's static config registry and its instance methods under the names
 * TraceableTransformer calls. Each method is a single delegation, and the class holds no state of
 * its own.
 */
package io.ixmevo.agent.trace.instrument.internal.impl;

import io.ixmevo.agent.thirdparty.javassist.NotFoundException;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.internal.invocation.TraceInstrumenter;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;

/**
 * The javassist engine behind TraceableTransformer, under the names the transformer uses. The
 * work is done by TraceInstrumenter.
 */
public class TraceableTransformerInternal extends TraceInstrumenter {

    public TraceableTransformerInternal(Instrumentation instrumentation, boolean useAsyncTransformer,
                                        int asyncTransformerDelay, boolean instrumentJdkClasses,
                                        boolean instrumentAlreadyLoadedClasses, boolean disableClassCaching) {
        // The six flags are passed on unchanged and in the same order.
        super(instrumentation, useAsyncTransformer, asyncTransformerDelay,
                instrumentJdkClasses, instrumentAlreadyLoadedClasses, disableClassCaching);
    }

    /**
     * Returns parseConfig's result without itself calling addConfig; registering the parsed config
     * is done through the overload that takes a TraceableConfig.
     */
    public static TraceableConfig addTraceableConfig(String traceableConfigExpression) {
        return parseConfig(traceableConfigExpression);
    }

    public static void addTraceableConfig(TraceableConfig traceableConfig) {
        addConfig(traceableConfig);
    }

    public static void removeTraceableConfig(TraceableConfig traceableConfig) {
        removeConfig(traceableConfig);
    }

    /**
     * Configs applied when classes load.
     */
    public static List<TraceableConfig> getTraceConfigs() {
        return getOnLoadConfigs();
    }

    /**
     * Configs applied only by retransforming already loaded classes.
     */
    public static List<TraceableConfig> getTraceConfigsNonLoad() {
        return getNonLoadConfigs();
    }

    /**
     * Null when no build-time metadata names traceable classes.
     */
    public static List<String> getTraceableClasses() {
        return getTraceableClassNames();
    }

    /**
     * Delegates to shouldInstrument; no class is transformed by this call.
     */
    public boolean mightBeEligibleForTransformation(Class<?> clazz) {
        return shouldInstrument(clazz);
    }

    public boolean retransform(Class<?> cls)
            throws UnmodifiableClassException, ClassNotFoundException, IOException, NotFoundException {
        // Returns redefineClass's result, and its checked exceptions pass through unchanged.
        return redefineClass(cls);
    }

}
