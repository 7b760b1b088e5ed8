/*
 * Sets up, once per process, a single ByteBuddy agent that gathers every enabled
 * AdviceInstrumenter found by InstanceDiscovery and installs the result on the JVM
 * instrumentation. ensureInitialized and reset are synchronized and share the initialized flag and
 * resetter; resetter holds the installed transformer so reset can undo it by retransformation.
 * Before instrumenters run, the builder may get a bootstrap injection strategy and a listener that
 * injects helper classes into matching class loaders. Failures are logged rather than thrown, so
 * neither entry point lets an exception escape.
 */
package io.ixmevo.agent.trace.instrument.advice;

import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.instrument.InstrumentSupport;
import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.ClassFileLocator;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.loading.ClassInjector;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.utility.JavaModule;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.advice.helper.HelperInjector;
import io.ixmevo.agent.trace.instrument.advice.helper.HelperManager;
import io.ixmevo.agent.trace.instrument.advice.helper.HelperProvider;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Advice support for ByteBuddy
 */
public final class AdviceInstrumentSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdviceInstrumentSupport.class);

    /**
     * Set even when doInitialize logged a failure and returned early, so later calls do nothing
     * until reset clears it.
     */
    private static boolean initialized = false;

    /**
     * Null before installation, after a reset, or when initialization stopped before installOn.
     */
    private static ResettableClassFileTransformer resetter;

    private AdviceInstrumentSupport() {
    }

    /**
     * Ensures advice support is initialized
     */
    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    public static boolean isBootstrapInstrumentationEnabled() {
        // Defaults to true when the property is absent; BootstrapInjectionAwareAdviceInstrumenter
        // reads it too, so turning it off both skips the bootstrap strategy and disables those
        // instrumenters.
        return PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.instrument.bootstrap.enable",
                true);
    }

    private static boolean isHelperInjectionEnabled() {
        return PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.instrument.helper.enable",
                true);
    }

    private static void doInitialize() {
        try {
            InstrumentSupport.ensureActivated();

            Instrumentation instrumentation = InstrumentSupport.getInstrumentation();
            // Returning here leaves resetter null, so a later reset has nothing to undo.
            if (instrumentation == null) {
                LOGGER.error("Couldn't activate instrument support. So advices will not be supported");
                return;
            }
            ClassLoader agentClassLoader = AdviceInstrumentSupport.class.getClassLoader();

            AgentBuilder agentBuilder = AgentBuilderFactory.getAgentBuilder();

            if (isBootstrapInstrumentationEnabled()) {
                // A bootstrap strategy is required to make bootstrap injection aware advisers available
                AgentBuilder.InjectionStrategy injectionStrategy =
                        createBootstrapInjectionStrategy(instrumentation);
                agentBuilder = agentBuilder.with(injectionStrategy);
            }

            Collection<String> helperClassNames = HelperManager.getHelperClassNames();
            // Shared with the listener below; it stays false until after installOn, so types
            // processed while the agent is being installed get no helpers from the listener.
            final AtomicBoolean helpersEnabled = new AtomicBoolean(false);
            if (!helperClassNames.isEmpty() && isHelperInjectionEnabled()) {
                final HelperInjector helperInjector = new HelperInjector(
                        instrumentation,
                        agentClassLoader,
                        helperClassNames
                );
                // Built once and reused for every completed type; a class loader must pass both
                // checks before helpers are injected into it.
                final ElementMatcher.Junction<ClassLoader> classLoaderMatcher =
                        ClassLoaderMatchers.canSeeClassLoader(agentClassLoader)
                        .and(ClassLoaderMatchers.hasClassesNamed(HelperProvider.class.getName()));
                agentBuilder = agentBuilder
                        .with(new AgentBuilder.Listener.Adapter() {
                                  @Override
                                  public void onComplete(
                                          String typeName,
                                          ClassLoader classLoader,
                                          JavaModule module,
                                          boolean loaded) {
                                      // ByteBuddy calls onComplete once per processed type whether
                                      // or not it was transformed, so injection is keyed on the
                                      // class loader rather than on the type.
                                      if (helpersEnabled.get() && classLoaderMatcher.matches(classLoader)) {
                                          helperInjector.inject(typeName, classLoader, module);
                                      }
                                  }
                              }
                        );
            }

            // Each instrumenter receives the builder returned by the previous one; since
            // agentBuilder is reassigned only when instrument returns normally, a failing
            // instrumenter leaves the chain as it was before it.
            for (AdviceInstrumenter adviceInstrumenter : InstanceDiscovery.instancesOf(AdviceInstrumenter.class)) {
                try {
                    if (!adviceInstrumenter.isEnabled()) {
                        LOGGER.debug("Skipped instrumenter " + adviceInstrumenter.getClass().getName() + " as it is disabled ...");
                        continue;
                    }
                    LOGGER.debug("Instrumenting with " + adviceInstrumenter.getClass().getName() + " ...");
                    agentBuilder = adviceInstrumenter.instrument(
                            instrumentation, agentClassLoader, agentBuilder);
                } catch (LinkageError e) {
                    // The instrumented library is absent, as for any optional integration
                    LOGGER.debug("Skipped instrumenter " + adviceInstrumenter.getClass().getName() + " as its library is absent", e);
                } catch (Throwable t) {
                    LOGGER.warn("Couldn't run instrumenter " + adviceInstrumenter.getClass().getName(), t);
                }
            }

            // Installs all accumulated transformations in one step; the returned transformer is
            // kept so doReset can remove them.
            resetter = agentBuilder
                    .installOn(instrumentation);

            if (isHelperInjectionEnabled()) {
                helpersEnabled.set(true);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps agent start-up going; initialization simply stops at the
            // failing step.
            LOGGER.error("Couldn't initialize advice support. So advices couldn't not be instrumented", t);
        }
    }

    /**
     * Injects the bootstrap bridge class into the bootstrap class loader and creates an injection strategy
     * which uses instrumentation for the bootstrap class loader and reflection for the others.
     */
    private static AgentBuilder.InjectionStrategy createBootstrapInjectionStrategy(
            Instrumentation instrumentation) throws IOException {
        // ByteBuddy writes the injected classes as a jar into this temporary directory and appends
        // it to the bootstrap class path.
        File bootstrapDirectory = Files.createTempDirectory("ixmevo-agent-trace-bootstrap").toFile();
        ClassInjector classInjector = ClassInjector.UsingInstrumentation.of(
                bootstrapDirectory,
                ClassInjector.UsingInstrumentation.Target.BOOTSTRAP,
                instrumentation
        );
        ClassLoader classLoader = AdviceInstrumentSupport.class.getClassLoader();
        String bootstrapBridgeClassName =  "io.ixmevo.agent.trace.bootstrap.BootstrapBridge";
        // The bridge class bytes are read through the agent's own class loader; resolve() throws
        // if they cannot be found, which aborts doInitialize through its catch.
        ClassFileLocator.Resolution bootstrapBridgeClassResolution = ClassFileLocator.ForClassLoader.of(classLoader)
                .locate(bootstrapBridgeClassName);
        classInjector.injectRaw(Collections.singletonMap(bootstrapBridgeClassName, bootstrapBridgeClassResolution.resolve()));
        AgentBuilder.InjectionStrategy injectionStrategy = new AgentBuilder.InjectionStrategy.UsingInstrumentation(
                instrumentation, bootstrapDirectory) {
            @Override
            public ClassInjector resolve(ClassLoader classLoader, ProtectionDomain protectionDomain) {
                // A null class loader denotes the bootstrap loader, which gets the
                // instrumentation-based injector created above; every other loader is served by
                // reflection-based injection.
                return classLoader == null ? classInjector :
                        AgentBuilder.InjectionStrategy.UsingReflection.INSTANCE.resolve(classLoader, protectionDomain);
            }
        };
        return injectionStrategy;
    }

    /**
     * Resets advice support
     */
    public static synchronized void reset() {
        // Acts only after ensureInitialized has run; clearing the flag afterwards lets a later
        // ensureInitialized set everything up again.
        if (initialized) {
            doReset();
            initialized = false;
        }
    }

    private static void doReset() {
        try {
            // Instrumentation is looked up again because no reference to it is kept from
            // initialization.
            InstrumentSupport.ensureActivated();
            Instrumentation instrumentation = InstrumentSupport.getInstrumentation();
            if (instrumentation == null) {
                LOGGER.error("Couldn't activate instrument support. So advices will not be supported");
                return;
            }
            if (resetter != null) {
                // Retransformation deregisters the transformer and restores the classes it
                // changed; clearing resetter keeps a second reset from repeating this.
                resetter.reset(instrumentation, AgentBuilder.RedefinitionStrategy.RETRANSFORMATION);
                resetter = null;
            }
        } catch (Throwable t) {
            LOGGER.error("Couldn't initialize advice support. So advices couldn not be un-instrumented", t);
        }
    }

}
