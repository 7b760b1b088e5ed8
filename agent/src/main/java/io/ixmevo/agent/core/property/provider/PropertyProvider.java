package io.ixmevo.agent.core.property.provider;

import io.ixmevo.agent.core.entity.Ordered;
import io.ixmevo.agent.core.property.PropertyAccessor;

import java.util.List;

/**
 * Interface for the {@link PropertyAccessor} implementations which can provide property names
 */
public interface PropertyProvider extends PropertyAccessor, Ordered {

    /**
     * Used to provide configured property keys
     *
     * @return list of property keys
     */
    List<String> getProvidedPropertyNames();

}
