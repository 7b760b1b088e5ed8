package io.ixmevo.agent.core.property;

/**
 * Interface for property accessors (configuration sources)
 */
public interface PropertyAccessor {

    /**
     * @param propertyName name of the property
     * @return value of the property, or null if this source does not define it
     */
    String getProperty(String propertyName);

}
