package io.ixmevo.agent.integrations.spring.web.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;

/**
 * Used to initialize {@link SpringWebSupport}
 * after the other initializers
 */
public class SpringWebSupportInitializer implements EnvironmentInitializer {

    @Override
    public void initialize() {
        // Relies on the other initializers having run first, which is why order() returns the
        // maximum value.
        SpringWebSupport.ensureInitialized();
    }

    @Override
    public int order() {
        return Integer.MAX_VALUE; // So runs the last
    }

}
