package io.ixmevo.agent.trace.instrument.integrations.spring.web;

import io.ixmevo.agent.core.util.PropertyUtils;

/**
 * Settings shared by the Spring web instrumenters (incoming requests through FilterChainProxy and
 * outgoing RestTemplate calls).
 */
public final class SpringWebHelper {

    private SpringWebHelper() {
    }

    /**
     * The Spring-specific property wins whenever it is set, even to false. Only when it is absent
     * does the global integrations switch decide.
     */
    public static boolean isEnabled() {
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.spring.disable");
        if (disabled != null) {
            return !disabled;
        }

        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

}
