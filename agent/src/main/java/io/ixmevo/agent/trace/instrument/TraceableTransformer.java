/*
 * ClassFileTransformer that takes its options from agent properties and delegates all work to a
 * single TraceableTransformerInternal it builds at construction. The static methods manage the
 * TraceableConfig entries and list transformed classes through static calls on
 * TraceableTransformerInternal, so they need no transformer instance. Each constructor chains down
 * to the six-argument one, filling any option not given from the property constants.
 */
package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.instrument.InstrumentSupport;
import io.ixmevo.agent.thirdparty.javassist.NotFoundException;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.internal.impl.TraceableTransformerInternal;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.List;

public class TraceableTransformer implements ClassFileTransformer {

    /**
     * These defaults are static final, so each property is read once when this class is
     * initialized and later property changes do not affect them.
     */
    public static final boolean USE_ASYNC_TRANSFORMER = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.instrument.useasynctransformer", false);
    public static final int ASYNC_TRANSFORMER_DELAY = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.trace.instrument.asynctransformerdelay", -1);
    public static final boolean INSTRUMENT_JDK_CLASSES = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.instrument.instrumentjdkclasses", false);
    public static final boolean INSTRUMENT_ALREADY_LOADED_CLASSES = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.instrument.instrumentalreadyloadedclasses", false);
    public static final boolean DISABLE_CLASS_CACHING = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.instrument.disableclasscaching", false);

    private final TraceableTransformerInternal traceableTransformerInternal;

    /**
     * Takes the Instrumentation from InstrumentSupport at construction time and every other option
     * from the property constants above.
     */
    public TraceableTransformer() {
        this(InstrumentSupport.getInstrumentation(),
                USE_ASYNC_TRANSFORMER, ASYNC_TRANSFORMER_DELAY,
                INSTRUMENT_JDK_CLASSES, INSTRUMENT_ALREADY_LOADED_CLASSES, DISABLE_CLASS_CACHING);
    }

    /**
     * Lets a caller choose the Instrumentation and async mode while the delay, JDK class,
     * already-loaded class and caching options keep their property defaults.
     */
    public TraceableTransformer(Instrumentation instrumentation, boolean useAsyncTransformer) {
        this(instrumentation, useAsyncTransformer, ASYNC_TRANSFORMER_DELAY,
                INSTRUMENT_JDK_CLASSES, INSTRUMENT_ALREADY_LOADED_CLASSES, DISABLE_CLASS_CACHING);
    }

    public TraceableTransformer(Instrumentation instrumentation, boolean useAsyncTransformer, int asyncTransformerDelay,
                                boolean instrumentJdkClasses, boolean instrumentAlreadyLoadedClasses,
                                boolean disableClassCaching) {
        // The internal transformer is created once here and receives every option; this instance
        // holds no other state, so all behavior below depends on it.
        this.traceableTransformerInternal = new TraceableTransformerInternal(instrumentation, useAsyncTransformer,
                asyncTransformerDelay, instrumentJdkClasses, instrumentAlreadyLoadedClasses, disableClassCaching);
    }

    /**
     * Add Traceable Config to all Traceable Transformer Chain
     *
     * @param traceableConfigExpression traceable config expression
     * @return traceable config
     */
    public static TraceableConfig addTraceableConfig(String traceableConfigExpression) {
        return TraceableTransformerInternal.addTraceableConfig(traceableConfigExpression);
    }

    /**
     * Add TraceableConfig to all Traceable Transformer Chain
     *
     * @param traceableConfig traceable config to add
     */
    public static void addTraceableConfig(TraceableConfig traceableConfig) {
        TraceableTransformerInternal.addTraceableConfig(traceableConfig);
    }

    /**
     * Remove TraceableConfig from all Traceable Transformer Chain
     *
     * @param traceableConfig traceable config to remove
     */
    public static void removeTraceableConfig(TraceableConfig traceableConfig) {
        TraceableTransformerInternal.removeTraceableConfig(traceableConfig);
    }

    /**
     * Get transformer config
     *
     * @return Transformer config
     */
    public static List<TraceableConfig> getTraceableConfigs() {
        // The public name getTraceableConfigs maps to the internal getTraceConfigs; both return
        // the config list as produced there.
        return TraceableTransformerInternal.getTraceConfigs();
    }

    /**
     * Get TraceableConfig without loading the TraceableConfig class(es)
     *
     * @return traceable config
     */
    public static List<TraceableConfig> getTraceConfigsNonLoad() {
        return TraceableTransformerInternal.getTraceConfigsNonLoad();
    }

    /**
     * Get transformed class names
     *
     * @return transformed bytecode classes
     */
    public static List<String> getTraceableClasses() {
        return TraceableTransformerInternal.getTraceableClasses();
    }

    public Instrumentation getInstrumentation() {
        return traceableTransformerInternal.getInstrumentation();
    }

    public boolean mightBeEligibleForTransformation(Class clazz) {
        return traceableTransformerInternal.mightBeEligibleForTransformation(clazz);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws IllegalClassFormatException {
        // Returns whatever the internal transformer returns; under the ClassFileTransformer
        // contract a null result leaves the class bytes unchanged.
        return traceableTransformerInternal.transform(
                loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }

    public boolean retransform(Class cls)
            throws UnmodifiableClassException, ClassNotFoundException, IOException, NotFoundException {
        // Retransforms an already loaded class through the internal transformer; the boolean
        // result and all four checked exceptions come straight from it.
        return traceableTransformerInternal.retransform(cls);
    }

}
