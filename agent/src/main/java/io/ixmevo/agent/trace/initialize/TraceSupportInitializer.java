/*
 * Environment initializer hook that, when run, makes sure trace support is initialized by
 * delegating to TraceSupport.
 */
package io.ixmevo.agent.trace.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.trace.TraceSupport;

public class TraceSupportInitializer implements EnvironmentInitializer {

    @Override
    public void initialize() {
        TraceSupport.ensureInitialized();
    }

}
