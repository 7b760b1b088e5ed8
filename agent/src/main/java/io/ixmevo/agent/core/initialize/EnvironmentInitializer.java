package io.ixmevo.agent.core.initialize;

import io.ixmevo.agent.core.entity.Ordered;

/**
 * Discovered through {@link io.ixmevo.agent.core.instance.InstanceDiscovery} at agent start
 * and run once, ascending by {@link #order()}.
 */
public interface EnvironmentInitializer extends Ordered {

    void initialize();

}
