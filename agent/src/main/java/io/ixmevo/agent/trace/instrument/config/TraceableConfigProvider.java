package io.ixmevo.agent.trace.instrument.config;

import java.util.Collection;

/**
 * Provider of traceable configs. Implementations are found through InstanceDiscovery when the
 * traceable transformer is initialized.
 */
public interface TraceableConfigProvider {

    /**
     * Disabled providers are skipped without asking for their configs.
     */
    default boolean isEnabled() {
        return true;
    }

    Collection<TraceableConfig> getTraceableConfigs();

}
