package io.ixmevo.agent.core.property;

/**
 * Interface for mutable property accessors
 * Implementations allow write operation on {@link PropertyAccessor}
 */
public interface MutablePropertyAccessor extends PropertyAccessor {

    /**
     * Return values and null handling are set by each implementation, not by this interface.
     */
    String putProperty(String propertyName, String propertyValue);

    String putPropertyIfAbsent(String propertyName, String propertyValue);

    String removeProperty(String propertyName);

}
