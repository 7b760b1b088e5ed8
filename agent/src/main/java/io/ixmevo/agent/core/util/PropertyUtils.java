package io.ixmevo.agent.core.util;

import io.ixmevo.agent.core.entity.Ordered;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.property.FileSystemAwarePropertyAccessor;
import io.ixmevo.agent.core.property.PropertyAccessor;
import io.ixmevo.agent.core.property.WorkingDirectoryAwarePropertyAccessor;
import io.ixmevo.agent.core.property.provider.PropertyProvider;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class for reading agent properties.
 * <p>
 * A property is looked up in these sources, the first one defining it wins:
 * <ol>
 *     <li>JVM system properties (e.g. <code>-Dixmevo.agent.apikey=...</code>)</li>
 *     <li>environment variables, the property name upper-cased with dots replaced by underscores
 *     (e.g. <code>IXMEVO_AGENT_APIKEY</code>)</li>
 *     <li>the configuration file {@value #CONFIG_FILE_NAME} in the working directory
 *     (and its profile specific variant, see {@link io.ixmevo.agent.core.property.ProfileProvider})</li>
 *     <li>discovered {@link PropertyProvider}s, ascending by their order</li>
 * </ol>
 */
public final class PropertyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUtils.class);

    public static final String CONFIG_FILE_NAME = "ixmevo-agent.properties";

    public static final String API_KEY_PROPERTY_NAME = "ixmevo.agent.apikey";

    private static final String AGENT_ENVIRONMENT_VARIABLE_PREFIX = "IXMEVO_AGENT_";

    private static volatile FileSystemAwarePropertyAccessor configFilePropertyAccessor;

    private static volatile List<PropertyProvider> propertyProviders;
    // Set while the providers are being discovered, so that a provider which reads properties
    // in its constructor does not trigger discovery again
    private static boolean discoveringPropertyProviders;

    private PropertyUtils() {
    }

    public static String getApiKey() {
        return getStringProperty(API_KEY_PROPERTY_NAME);
    }

    /**
     * @return value of the property, or null if it is not defined
     */
    public static String getStringProperty(String propertyName) {
        return getStringProperty(propertyName, System.getProperties(), System.getenv(),
                getConfigFilePropertyAccessor(), getPropertyProviders());
    }

    public static String getStringProperty(String propertyName, String defaultValue) {
        String value = getStringProperty(propertyName);
        return value != null ? value : defaultValue;
    }

    /**
     * @return value of the property, or null if it is not defined
     */
    public static Boolean getBooleanProperty(String propertyName) {
        String value = getStringProperty(propertyName);
        return value != null ? Boolean.valueOf(value.trim()) : null;
    }

    public static boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        Boolean value = getBooleanProperty(propertyName);
        return value != null ? value : defaultValue;
    }

    /**
     * A value which is not an integer is logged and the default value is returned.
     */
    public static int getIntegerProperty(String propertyName, int defaultValue) {
        String value = getStringProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid integer value '" + value + "' of property " + propertyName
                    + ", using default value " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Returns the properties of all sources merged by their precedence. Environment variables
     * appear only if they start with {@value #AGENT_ENVIRONMENT_VARIABLE_PREFIX}, under their
     * property name (lower-cased, underscores replaced by dots).
     */
    public static Map<String, String> getProperties() {
        return getProperties(System.getProperties(), System.getenv(),
                getConfigFilePropertyAccessor(), getPropertyProviders());
    }

    /**
     * Maps a property name to the name of its environment variable,
     * e.g. <code>ixmevo.agent.apikey</code> to <code>IXMEVO_AGENT_APIKEY</code>.
     */
    static String toEnvironmentVariableName(String propertyName) {
        return propertyName.toUpperCase(Locale.ENGLISH).replace('.', '_');
    }

    static String getStringProperty(String propertyName,
                                    Properties systemProperties,
                                    Map<String, String> environmentVariables,
                                    PropertyAccessor configFilePropertyAccessor,
                                    List<? extends PropertyAccessor> propertyProviders) {
        String value = systemProperties.getProperty(propertyName);
        if (value != null) {
            return value;
        }
        value = environmentVariables.get(toEnvironmentVariableName(propertyName));
        if (value != null) {
            return value;
        }
        if (configFilePropertyAccessor != null) {
            value = configFilePropertyAccessor.getProperty(propertyName);
            if (value != null) {
                return value;
            }
        }
        for (PropertyAccessor propertyProvider : propertyProviders) {
            try {
                value = propertyProvider.getProperty(propertyName);
            } catch (Throwable t) {
                LOGGER.error("Unable to get property " + propertyName + " from "
                        + propertyProvider.getClass().getName(), t);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static Map<String, String> getProperties(Properties systemProperties,
                                             Map<String, String> environmentVariables,
                                             FileSystemAwarePropertyAccessor configFilePropertyAccessor,
                                             List<PropertyProvider> propertyProviders) {
        Map<String, String> properties = new HashMap<String, String>();
        // Lowest precedence first, so that the ones with higher precedence overwrite
        for (int i = propertyProviders.size() - 1; i >= 0; i--) {
            PropertyProvider propertyProvider = propertyProviders.get(i);
            try {
                List<String> propertyNames = propertyProvider.getProvidedPropertyNames();
                if (propertyNames != null) {
                    for (String propertyName : propertyNames) {
                        String value = propertyProvider.getProperty(propertyName);
                        if (value != null) {
                            properties.put(propertyName, value);
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Unable to get properties from " + propertyProvider.getClass().getName(), t);
            }
        }
        if (configFilePropertyAccessor != null) {
            properties.putAll(configFilePropertyAccessor.getProperties());
        }
        for (Map.Entry<String, String> e : environmentVariables.entrySet()) {
            String name = e.getKey();
            if (name.startsWith(AGENT_ENVIRONMENT_VARIABLE_PREFIX) && e.getValue() != null) {
                properties.put(name.toLowerCase(Locale.ENGLISH).replace('_', '.'), e.getValue());
            }
        }
        for (String name : systemProperties.stringPropertyNames()) {
            String value = systemProperties.getProperty(name);
            if (value != null) {
                properties.put(name, value);
            }
        }
        return properties;
    }

    private static FileSystemAwarePropertyAccessor getConfigFilePropertyAccessor() {
        FileSystemAwarePropertyAccessor propertyAccessor = configFilePropertyAccessor;
        if (propertyAccessor == null) {
            synchronized (PropertyUtils.class) {
                propertyAccessor = configFilePropertyAccessor;
                if (propertyAccessor == null) {
                    propertyAccessor = new WorkingDirectoryAwarePropertyAccessor(CONFIG_FILE_NAME);
                    configFilePropertyAccessor = propertyAccessor;
                }
            }
        }
        return propertyAccessor;
    }

    private static List<PropertyProvider> getPropertyProviders() {
        List<PropertyProvider> providers = propertyProviders;
        if (providers != null) {
            return providers;
        }
        synchronized (PropertyUtils.class) {
            if (propertyProviders != null) {
                return propertyProviders;
            }
            if (discoveringPropertyProviders) {
                return Collections.emptyList();
            }
            discoveringPropertyProviders = true;
            try {
                providers = new ArrayList<PropertyProvider>(InstanceDiscovery.instancesOf(PropertyProvider.class));
                Collections.sort(providers, Comparator.comparingInt(Ordered::order));
                propertyProviders = Collections.unmodifiableList(providers);
            } catch (Throwable t) {
                LOGGER.error("Unable to discover property providers", t);
                propertyProviders = Collections.emptyList();
            } finally {
                discoveringPropertyProviders = false;
            }
            return propertyProviders;
        }
    }

}
