/*
 * Sets up bytecode instrumentation for tracing: it gets an Instrumentation, registers a
 * TraceableTransformer and retransforms classes that were loaded before the agent started. Two
 * entry paths share the static initialized flag. ensureInitialized does everything in one call.
 * ensurePreInitializeAsync must run before ensureInitializedAsync and hands its result over
 * through preInitContext. Either path can instead pass the work to an AsyncInstrumenter daemon
 * thread, which activates instrumentation itself, optionally waits, and then retransforms each
 * modifiable loaded class the transformer might accept.
 */
package io.ixmevo.agent.trace.instrument.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentAsyncInitializer;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.instrument.InstrumentSupport;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.TraceInstrumentSupport;
import io.ixmevo.agent.trace.instrument.TraceableTransformer;
import io.ixmevo.agent.trace.instrument.advice.AdviceInstrumentSupport;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class TraceInstrumentSupportInitializer implements EnvironmentAsyncInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceInstrumentSupportInitializer.class);

    /**
     * Set once by ensurePreInitializeAsync and read by ensureInitializedAsync; it is also read
     * inside the runAsync task, which runs outside the class lock.
     */
    private static volatile PreInitContext preInitContext;

    /**
     * Guarded by the class lock and set by both paths, so whichever runs first wins; it is set
     * even when activation fails, so there is no retry.
     */
    private static boolean initialized;

    public void initialize() {
        ensureInitialized(null);
    }

    /**
     * A passed-in Instrumentation is used directly and the async instrumenter properties are
     * ignored; with null, instrumentation is activated on demand, either here or on the
     * AsyncInstrumenter thread, in which case this returns before any class is transformed.
     */
    public static synchronized void ensureInitialized(Instrumentation instrumentation) {
        if (!initialized && TraceInstrumentSupport.TRACE_INSTRUMENT_ENABLED) {
            // Ensure advice instrument support is initialized first
            AdviceInstrumentSupport.ensureInitialized();
            boolean disableInstrumentationOnLoad = PropertyUtils.getBooleanProperty(
                    "ixmevo.agent.trace.instrument.disableinstrumentationonload",
                    false
            );
            if (instrumentation == null) {
                boolean useAsyncInstrumenter = PropertyUtils.getBooleanProperty(
                        "ixmevo.agent.trace.instrument.useasyncinstrumenter",
                        false
                );
                // Values are milliseconds; the default -1, like any value of zero or below, means
                // no wait, since AsyncInstrumenter sleeps only for positive delays.
                int asyncInstrumenterDelayBeforeStart = PropertyUtils.getIntegerProperty(
                        "ixmevo.agent.trace.instrument.asyncinstrumenterdelaybeforestart",
                        -1
                );
                int asyncInstrumenterDelayBetweenInstrumentations = PropertyUtils.getIntegerProperty(
                        "ixmevo.agent.trace.instrument.asyncinstrumenterdelaybetweeninstrumentations",
                        -1
                );
                if (useAsyncInstrumenter) {
                    LOGGER.info("Starting async instrumenter thread ...");
                    new AsyncInstrumenter(
                            asyncInstrumenterDelayBeforeStart,
                            asyncInstrumenterDelayBetweenInstrumentations,
                            disableInstrumentationOnLoad
                    ).start();
                } else {
                    initAndRunTransformation(null, disableInstrumentationOnLoad);
                }
            } else {
                initAndRunTransformation(instrumentation, disableInstrumentationOnLoad);
            }
            // Reached whether activation succeeded or not and whether the thread has finished or
            // not, so later calls do nothing.
            initialized = true;
        }
    }

    @Override
    public void preInitializeAsync() {
        ensurePreInitializeAsync(null);
    }

    /**
     * First phase of the two-phase path: reads the properties and, unless the async instrumenter
     * is chosen, activates instrumentation and registers the transformer now, leaving
     * retransformation of loaded classes to ensureInitializedAsync. Later calls do nothing because
     * preInitContext is already set; initialized is not touched here.
     */
    public static synchronized void ensurePreInitializeAsync(Instrumentation instrumentation) {
        if (preInitContext == null) {
            TraceableTransformer transformer = null;
            boolean disableInstrumentationOnLoad = PropertyUtils.getBooleanProperty(
                    "ixmevo.agent.trace.instrument.disableinstrumentationonload",
                    false
            );
            boolean useAsyncInstrumenter = PropertyUtils.getBooleanProperty(
                    "ixmevo.agent.trace.instrument.useasyncinstrumenter",
                    false
            );
            if (useAsyncInstrumenter) {
                // Association with real Instrumentation will be done in async instrumenter thread
            } else {
                transformer = initTransformation(instrumentation, disableInstrumentationOnLoad);
            }
            // transformer is null here when the async instrumenter is chosen or when activation
            // failed; ensureInitializedAsync tells the two apart through useAsyncInstrumenter.
            preInitContext = new PreInitContext(transformer, disableInstrumentationOnLoad, useAsyncInstrumenter);
        }
    }

    @Override
    public CompletableFuture initializeAsync() {
        return ensureInitializedAsync();
    }

    /**
     * Second phase, which throws IllegalStateException if pre-initialization has not run. In the
     * direct case the returned future completes when retransformation of loaded classes ends. In
     * the async instrumenter case, or when already initialized, it is already complete.
     */
    public static synchronized CompletableFuture ensureInitializedAsync() {
        if (preInitContext == null) {
            throw new IllegalStateException("Initialized has not pre-initialized yet!");
        }
        if (!initialized) {
            // Transformation runs either in a common pool task or in the async instrumenter thread
            int asyncInstrumenterDelayBeforeStart = PropertyUtils.getIntegerProperty(
                    "ixmevo.agent.trace.instrument.asyncinstrumenterdelaybeforestart",
                    -1
            );
            int asyncInstrumenterDelayBetweenInstrumentations = PropertyUtils.getIntegerProperty(
                    "ixmevo.agent.trace.instrument.asyncinstrumenterdelaybetweeninstrumentations",
                    -1
            );
            if (!preInitContext.useAsyncInstrumenter) {
                // Set here as well because the returns below skip the assignment after the
                // if/else.
                initialized = true;
                // Null means activation failed during pre-initialization, so there is nothing to
                // retransform.
                if (preInitContext.transformer == null) {
                    return CompletableFuture.completedFuture(null);
                }
                // runAsync without an executor runs on ForkJoinPool.commonPool. The transformer
                // was already added in pre-initialization, unless on-load instrumentation is
                // disabled, so classes loaded meanwhile already reach it.
                return CompletableFuture.runAsync(
                        () -> runTransformation(preInitContext.transformer, preInitContext.disableInstrumentationOnLoad));
            } else {
                LOGGER.info("Starting async instrumenter thread ...");
                new AsyncInstrumenter(
                        asyncInstrumenterDelayBeforeStart,
                        asyncInstrumenterDelayBetweenInstrumentations,
                        preInitContext.disableInstrumentationOnLoad
                ).start();
            }
            initialized = true;
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Returns null only when activation was needed and failed; a caller-supplied Instrumentation
     * is taken as ready. With disableInstrumentationOnLoad the transformer is created but not
     * added, so it does not see newly loaded classes.
     */
    private static TraceableTransformer initTransformation(Instrumentation instrumentation,
                                                           boolean disableInstrumentationOnLoad) {
        TraceableTransformer transformer = null;
        boolean activated = true;
        if (instrumentation == null) {
            activated = InstrumentSupport.ensureActivated();
            if (activated) {
                LOGGER.debug("Activated instrumentation support");
                instrumentation = InstrumentSupport.getInstrumentation();
            }
        }
        if (activated) {
            // Register transformer before retransforming already loaded classes
            transformer = new TraceableTransformer(instrumentation, false);
            if (!disableInstrumentationOnLoad) {
                instrumentation.addTransformer(transformer);
            }
        } else {
            // The warning is skipped when InstrumentSupport.INSTRUMENTATION_DISABLED is set, so
            // only an unexpected activation failure is logged.
            if (!InstrumentSupport.INSTRUMENTATION_DISABLED) {
                LOGGER.warn("Unable to activate instrumentation support. So there will be no automated tracing!");
            }
        }
        return transformer;
    }

    /**
     * Retransforms already loaded classes in two passes: first the trace configs that are not
     * instrumented on load, then, only when on-load instrumentation is disabled, every traceable
     * class name. Failures are handled per class: a class that cannot be found is skipped
     * silently, and any other exception is logged before the loop continues.
     */
    private static void runTransformation(TraceableTransformer transformer,
                                          boolean disableInstrumentationOnLoad) {
        // Then retransform already loaded classes according to configurations
        Set<Class<?>> instrumentedClasses = new HashSet<>();
        for (TraceableConfig traceableConfig : TraceableTransformer.getTraceConfigsNonLoad()) {
            if (!traceableConfig.isInstrumentOnLoad()) {
                try {
                    // The pattern's source text is passed as a class name.
                    Class<?> clazz = ClassUtils.getClassWithException(traceableConfig.getClassPattern().pattern());
                    // Several configs can name the same class; for example, two configs for one
                    // class give a single retransform call.
                    if (instrumentedClasses.contains(clazz)) {
                        continue;
                    }
                    transformer.retransform(clazz);
                    instrumentedClasses.add(clazz);
                } catch (ClassNotFoundException e) {
                    // Ignore it and continue
                } catch (Exception e) {
                    LOGGER.error(
                            String.format(
                                    "Error occurred while retransforming class '%s' for instrumentation",
                                    traceableConfig.getClassPattern().pattern()
                            ),
                            e
                    );
                }
            }
        }
        // This pass is not checked against instrumentedClasses, so a class handled in the first
        // pass can be retransformed again.
        if (disableInstrumentationOnLoad) {
            List<String> traceableClasses = TraceableTransformer.getTraceableClasses();
            // A null list means there are no traceable classes and the pass is skipped.
            if (traceableClasses != null) {
                for (String traceableClassName : traceableClasses) {
                    try {
                        Class<?> clazz = ClassUtils.getClassWithException(traceableClassName);
                        transformer.retransform(clazz);
                    } catch (ClassNotFoundException e) {
                        // Ignore it and continue
                    } catch (Exception e) {
                        LOGGER.error(
                                String.format(
                                        "Error occurred while retransforming class '%s' for instrumentation",
                                        traceableClassName
                                ),
                                e
                        );
                    }
                }
            }
        }
    }

    /**
     * Shared by the synchronous path and the async thread. The retransform pass is skipped when
     * activation failed, and the possibly null transformer is returned so the thread can stop.
     */
    private static TraceableTransformer initAndRunTransformation(Instrumentation instrumentation,
                                                                 boolean disableInstrumentationOnLoad) {
        TraceableTransformer transformer = initTransformation(instrumentation, disableInstrumentationOnLoad);
        if (transformer != null) {
            runTransformation(transformer, disableInstrumentationOnLoad);
        }
        return transformer;
    }

    /**
     * Carries the pre-initialization result to ensureInitializedAsync and cannot change once
     * created.
     */
    private static class PreInitContext {

        private final TraceableTransformer transformer;
        private final boolean disableInstrumentationOnLoad;
        private final boolean useAsyncInstrumenter;

        private PreInitContext(TraceableTransformer transformer,
                               boolean disableInstrumentationOnLoad,
                               boolean useAsyncInstrumenter) {
            this.transformer = transformer;
            this.disableInstrumentationOnLoad = disableInstrumentationOnLoad;
            this.useAsyncInstrumenter = useAsyncInstrumenter;
        }

    }

    /**
     * A daemon thread, so it never keeps the JVM from exiting; all activation and retransformation
     * happen off the caller's thread.
     */
    private static class AsyncInstrumenter extends Thread {
        private final int delayBeforeStart;
        private final int delayBetweenInstrumentations;
        private final boolean disableInstrumentationOnLoad;

        private AsyncInstrumenter(int delayBeforeStart, int delayBetweenInstrumentations,
                                  boolean disableInstrumentationOnLoad) {
            this.delayBeforeStart = delayBeforeStart;
            this.delayBetweenInstrumentations = delayBetweenInstrumentations;
            this.disableInstrumentationOnLoad = disableInstrumentationOnLoad;
            setName("Async Instrumenter");
            setDaemon(true);
        }

        @Override
        public void run() {
            // An interrupt cuts the wait short and the work goes on.
            if (delayBeforeStart > 0) {
                try {
                    Thread.sleep(delayBeforeStart);
                } catch (InterruptedException ignored) {
                }
            }
            TraceableTransformer transformer = initAndRunTransformation(null, disableInstrumentationOnLoad);
            if (transformer == null) {
                // Instrumentation support could not be activated
                return;
            }
            // After the configured passes, scans all loaded classes for the rest; a class already
            // handled there is retransformed again if it passes the filter.
            Instrumentation instrumentation = transformer.getInstrumentation();
            try {
                Class[] loadedClasses = instrumentation.getAllLoadedClasses();
                List<Class> classesToBeInstrumented = new ArrayList<Class>(loadedClasses.length);
                for (Class loadedClass : loadedClasses) {
                    // Classes the JVM cannot modify, such as primitives and arrays, are dropped
                    // before the transformer is asked.
                    if (instrumentation.isModifiableClass(loadedClass) &&
                            transformer.mightBeEligibleForTransformation(loadedClass)) {
                        classesToBeInstrumented.add(loadedClass);
                    }
                }
                // The guard avoids building a string of the whole list when debug logging is off.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Retransforming classes: " + classesToBeInstrumented + " ...");
                }
                for (Class classToBeInstrumented : classesToBeInstrumented) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Retransforming " + classToBeInstrumented + " ...");
                    }
                    try {
                        // The pause follows only retransforms that return true; for example, with
                        // a 50 ms delay and 4 classes of which 3 return true, the thread sleeps
                        // 150 ms in total.
                        if (transformer.retransform(classToBeInstrumented)) {
                            if (delayBetweenInstrumentations > 0) {
                                try {
                                    Thread.sleep(delayBetweenInstrumentations);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catching Throwable per class keeps one failing class, even one that
                        // throws an Error, from stopping the rest.
                        LOGGER.error("Error occurred while retransforming " + classToBeInstrumented, e);
                    }
                }
            } catch (Throwable e) {
                // Reached when the scan itself fails, for example when getAllLoadedClasses or the
                // eligibility check throws; no class is retransformed by this loop then.
                LOGGER.error("Error occurred while retransforming all loaded classes", e);
            } finally {
                LOGGER.info("Finished async instrumenter");
            }
        }

    }

}
