package io.ixmevo.agent.core.instance;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Provides instances of classes by their {@link InstanceScope}.
 * Instances are created through the no-arg constructor of the class.
 */
public final class InstanceProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceProvider.class);

    private static final ConcurrentMap<Class<?>, Object> GLOBAL_INSTANCES = new ConcurrentHashMap<Class<?>, Object>();

    private InstanceProvider() {
    }

    /**
     * Returns the instance of the given class in the given scope. A null scope means
     * {@link InstanceScope#GLOBAL}. Returns null if the instance cannot be created.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> clazz, InstanceScope scope) {
        // GLOBAL is the only scope, and null (not configured) falls back to it
        Object instance = GLOBAL_INSTANCES.get(clazz);
        if (instance == null) {
            instance = createInstance(clazz);
            if (instance == null) {
                return null;
            }
            // Another thread may have created one at the same time, the first one wins
            Object existingInstance = GLOBAL_INSTANCES.putIfAbsent(clazz, instance);
            if (existingInstance != null) {
                instance = existingInstance;
            }
        }
        return (T) instance;
    }

    private static <T> T createInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable t) {
            LOGGER.error("Unable to create instance of class " + clazz.getName(), t);
            return null;
        }
    }

}
