/*
 * Creates and caches one helper object per class loader and helper class name. It loads the class
 * through the given loader and gets the instance from InstanceProvider with global scope.
 * getHelperClassNames gathers the names that every discovered HelperProvider offers. getHelper
 * finds the loader's map first, then the named entry in it; both levels check, lock, then check
 * again, so concurrent callers create at most one map per loader and one helper per name.
 */
package io.ixmevo.agent.trace.instrument.advice.helper;

import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for user level helper classes which are used in advice classes for now
 */
public final class HelperManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelperManager.class);

    /**
     * Weak keys let a loader's entry go once the loader is otherwise unreachable. The synchronized
     * wrapper is also the lock used when creating a loader's map.
     */
    private static final Map<ClassLoader, Map<String, Object>> classLoaderHelperMap =
            Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Object>>());

    private HelperManager() {
    }

    public static Collection<String> getHelperClassNames() {
        // A set, so a name offered by several providers appears once.
        Set<String> helperClassNames = new HashSet<String>();
        for (HelperProvider helperProvider : InstanceDiscovery.instancesOf(HelperProvider.class)) {
            helperClassNames.addAll(helperProvider.helperClassNames());
        }
        return helperClassNames;
    }

    private static Map<String, Object> getHelperMap(ClassLoader classLoader) {
        Map<String, Object> helperMap = classLoaderHelperMap.get(classLoader);
        if (helperMap == null) {
            synchronized (classLoaderHelperMap) {
                helperMap = classLoaderHelperMap.get(classLoader);
                if (helperMap == null) {
                    helperMap = new ConcurrentHashMap<String, Object>();
                    classLoaderHelperMap.put(classLoader, helperMap);
                }
            }
        }
        return helperMap;
    }

    private static Object createHelper(ClassLoader classLoader, String helperClassName) {
        try {
            Class<?> helperClass = classLoader.loadClass(helperClassName);
            return InstanceProvider.getInstance(helperClass, InstanceScope.GLOBAL);
        } catch (Exception e) {
            LOGGER.error("Unable to create helper class " + helperClassName + " over classloader " + classLoader, e);
            // A null loader ends here too: loadClass on null throws a NullPointerException, which
            // this catch logs.
            return null;
        }
    }

    public static <T> T getHelper(ClassLoader classLoader, String helperClassName) {
        Map<String, Object> helperMap = getHelperMap(classLoader);
        Object helper = helperMap.get(helperClassName);
        if (helper == null) {
            synchronized (helperMap) {
                helper = helperMap.get(helperClassName);
                if (helper == null) {
                    helper = createHelper(classLoader, helperClassName);
                    // A failed creation is not cached, so the next call for the same name tries
                    // again.
                    if (helper != null) {
                        helperMap.put(helperClassName, helper);
                    }
                }
            }
        }
        // The cast to T is unchecked here, so a wrong T fails only at the caller's assignment; the
        // result is null when creation failed.
        return (T) helper;
    }

}
