package io.ixmevo.agent.core.util;

import io.ixmevo.agent.core.factory.Factory;
import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

/**
 * Creates instances configured through properties
 */
public final class InstanceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceUtils.class);

    private InstanceUtils() {
    }

    /**
     * Same as {@link #getInstanceFromProperties(String, String, InstanceScope, Object)} with no default.
     */
    public static <T> T getInstanceFromProperties(String factoryPropName, String classPropName, InstanceScope scope) {
        return getInstanceFromProperties(factoryPropName, classPropName, scope, null);
    }

    /**
     * If the factory property names a {@link Factory} class, returns the instance it creates.
     * Otherwise, if the class property names a class, returns its instance in the given scope
     * (see {@link InstanceProvider}). Otherwise, or if that fails (logged), returns the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstanceFromProperties(String factoryPropName, String classPropName,
                                                  InstanceScope scope, T defaultInstance) {
        String factoryClassName = PropertyUtils.getStringProperty(factoryPropName);
        if (StringUtils.hasValue(factoryClassName)) {
            try {
                Class<Factory<T>> factoryClass = ClassUtils.getClassWithException(factoryClassName.trim());
                Factory<T> factory = InstanceProvider.getInstance(factoryClass, scope);
                if (factory != null) {
                    T instance = factory.create();
                    if (instance != null) {
                        return instance;
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Unable to create instance from factory " + factoryClassName
                        + " set by property " + factoryPropName, t);
            }
        }
        String className = PropertyUtils.getStringProperty(classPropName);
        if (StringUtils.hasValue(className)) {
            try {
                Class<T> clazz = ClassUtils.getClassWithException(className.trim());
                T instance = InstanceProvider.getInstance(clazz, scope);
                if (instance != null) {
                    return instance;
                }
            } catch (Throwable t) {
                LOGGER.error("Unable to create instance of " + className + " set by property " + classPropName, t);
            }
        }
        return defaultInstance;
    }

}
