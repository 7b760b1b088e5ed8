/*
 * Hooks invocation support into environment initialization by calling
 * InvocationSupport.ensureInitialized from initialize.
 */
package io.ixmevo.agent.invocation.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.invocation.InvocationSupport;

public class InvocationSupportInitializer implements EnvironmentInitializer {

    @Override
    public void initialize() {
        InvocationSupport.ensureInitialized();
    }

}
