package io.ixmevo.agent.trace.instrument.advice.helper;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.ClassFileLocator;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.DynamicType;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.loading.ClassInjector;
import io.ixmevo.agent.thirdparty.net.bytebuddy.utility.JavaModule;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Defines helper classes in the class loader of an instrumented type, so that advice code inlined
 * into that type can call them. The class bytes are read through the agent's class loader. Each
 * loader gets the helpers once; the agent's own loader is skipped as it has them already.
 */
public class HelperInjector implements AgentBuilder.Transformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelperInjector.class);

    private final Instrumentation instrumentation;

    private final ClassLoader agentClassLoader;

    private final List<String> helperClassNames;

    /**
     * Weak keys let injected loaders be collected. Guarded by itself.
     */
    private final Map<ClassLoader, Boolean> injectedClassLoaders = new WeakHashMap<ClassLoader, Boolean>();

    private volatile boolean injectedIntoBootstrap;

    /**
     * Loaded lazily on the first injection, in the order given.
     */
    private volatile Map<String, byte[]> helperClassBytes;

    public HelperInjector(Instrumentation instrumentation,
                          ClassLoader agentClassLoader,
                          Collection<String> helperClassNames) {
        this.instrumentation = instrumentation;
        this.agentClassLoader = agentClassLoader;
        this.helperClassNames = new ArrayList<String>(helperClassNames);
    }

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
                                            TypeDescription typeDescription,
                                            ClassLoader classLoader,
                                            JavaModule module,
                                            ProtectionDomain protectionDomain) {
        inject(typeDescription.getName(), classLoader, module);
        return builder;
    }

    /**
     * Injects the helper classes into the given class loader (null for the bootstrap loader)
     * unless that was done before. Failures are logged, never thrown.
     *
     * @param typeName name of the type whose instrumentation needs the helpers
     * @param classLoader class loader to inject into
     * @param module module of the type
     */
    public void inject(String typeName, ClassLoader classLoader, JavaModule module) {
        if (helperClassNames.isEmpty() || classLoader == agentClassLoader) {
            return;
        }
        try {
            if (classLoader == null) {
                synchronized (this) {
                    if (!injectedIntoBootstrap) {
                        injectIntoBootstrap();
                        injectedIntoBootstrap = true;
                    }
                }
            } else {
                synchronized (injectedClassLoaders) {
                    if (!injectedClassLoaders.containsKey(classLoader)) {
                        createClassInjector(classLoader).injectRaw(getHelperClassBytes());
                        injectedClassLoaders.put(classLoader, Boolean.TRUE);
                    }
                }
            }
            LOGGER.debug("Injected helper classes " + helperClassNames + " into class loader " + classLoader
                    + " for type " + typeName);
        } catch (Throwable t) {
            LOGGER.error("Couldn't inject helper classes " + helperClassNames + " into class loader " + classLoader
                    + " for type " + typeName, t);
        }
    }

    private static ClassInjector createClassInjector(ClassLoader classLoader) {
        if (ClassInjector.UsingReflection.isAvailable()) {
            return new ClassInjector.UsingReflection(classLoader);
        }
        return new ClassInjector.UsingUnsafe(classLoader);
    }

    private void injectIntoBootstrap() throws IOException {
        File tempDirectory = Files.createTempDirectory("ixmevo-agent-trace-helper").toFile();
        ClassInjector.UsingInstrumentation
                .of(tempDirectory, ClassInjector.UsingInstrumentation.Target.BOOTSTRAP, instrumentation)
                .injectRaw(getHelperClassBytes());
    }

    private Map<String, byte[]> getHelperClassBytes() throws IOException {
        Map<String, byte[]> classBytes = helperClassBytes;
        if (classBytes == null) {
            classBytes = new LinkedHashMap<String, byte[]>();
            ClassFileLocator classFileLocator = ClassFileLocator.ForClassLoader.of(agentClassLoader);
            for (String helperClassName : helperClassNames) {
                classBytes.put(helperClassName, classFileLocator.locate(helperClassName).resolve());
            }
            classBytes = Collections.unmodifiableMap(classBytes);
            helperClassBytes = classBytes;
        }
        return classBytes;
    }

}
