package io.ixmevo.agent.core.instance;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Discovers implementations of a type from the <code>META-INF/services/&lt;type name&gt;</code>
 * resources of the agent's class loader.
 * <p>
 * Each listed class is loaded and instantiated (no-arg constructor) on its own, so a provider
 * which cannot be loaded (for example, because the optional library it links against is absent)
 * is skipped and the others are still returned.
 */
public final class InstanceDiscovery {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceDiscovery.class);

    private static final String SERVICES_PREFIX = "META-INF/services/";

    /**
     * Loadable implementation classes per type, resolved once. Instances are created on every call.
     */
    private static final ConcurrentMap<Class<?>, List<Class<?>>> IMPLEMENTATION_CLASSES =
            new ConcurrentHashMap<Class<?>, List<Class<?>>>();

    private InstanceDiscovery() {
    }

    /**
     * Returns new instances of the implementations of the given type, in the order they are listed.
     * Never returns null.
     */
    public static <T> List<T> instancesOf(Class<T> type) {
        List<Class<?>> implementationClasses = IMPLEMENTATION_CLASSES.get(type);
        if (implementationClasses == null) {
            implementationClasses = loadImplementationClasses(type, getClassLoader());
            List<Class<?>> existingImplementationClasses =
                    IMPLEMENTATION_CLASSES.putIfAbsent(type, implementationClasses);
            if (existingImplementationClasses != null) {
                implementationClasses = existingImplementationClasses;
            }
        }
        return createInstances(type, implementationClasses);
    }

    private static ClassLoader getClassLoader() {
        ClassLoader classLoader = InstanceDiscovery.class.getClassLoader();
        return classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    }

    private static List<Class<?>> loadImplementationClasses(Class<?> type, ClassLoader classLoader) {
        List<Class<?>> implementationClasses = new ArrayList<Class<?>>();
        for (String className : readImplementationClassNames(type, classLoader)) {
            try {
                Class<?> clazz = Class.forName(className, true, classLoader);
                if (!type.isAssignableFrom(clazz)) {
                    LOGGER.warn("Skipped " + className + " as it is not a " + type.getName());
                    continue;
                }
                implementationClasses.add(clazz);
            } catch (Throwable t) {
                // Includes LinkageError (NoClassDefFoundError, ExceptionInInitializerError, ...)
                // of providers whose optional dependencies are not on the classpath
                LOGGER.debug("Skipped " + className + " for " + type.getName() + " as it could not be loaded: " + t);
            }
        }
        return Collections.unmodifiableList(implementationClasses);
    }

    private static Set<String> readImplementationClassNames(Class<?> type, ClassLoader classLoader) {
        Set<String> classNames = new LinkedHashSet<String>();
        try {
            Enumeration<URL> resources = classLoader.getResources(SERVICES_PREFIX + type.getName());
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                try (InputStream in = resource.openStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int commentIndex = line.indexOf('#');
                        if (commentIndex >= 0) {
                            line = line.substring(0, commentIndex);
                        }
                        line = line.trim();
                        if (!line.isEmpty()) {
                            classNames.add(line);
                        }
                    }
                } catch (Throwable t) {
                    LOGGER.error("Unable to read " + resource, t);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Unable to find implementations of " + type.getName(), t);
        }
        return classNames;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> createInstances(Class<T> type, List<Class<?>> implementationClasses) {
        List<T> instances = new ArrayList<T>(implementationClasses.size());
        for (Class<?> clazz : implementationClasses) {
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                instances.add((T) constructor.newInstance());
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
                if (cause instanceof LinkageError) {
                    // A provider whose optional dependencies are not on the classpath
                    LOGGER.debug("Skipped " + clazz.getName() + " for " + type.getName() + " as it could not be linked: " + cause);
                } else {
                    LOGGER.warn("Skipped " + clazz.getName() + " for " + type.getName() + " as it could not be created", cause);
                }
            }
        }
        return instances;
    }

}
