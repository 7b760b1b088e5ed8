/*
 * Environment-initializer hook that calls BinarySupport.ensureInitialized, which sets up the
 * binary reporter only once.
 */
package io.ixmevo.agent.binary.initialize;

import io.ixmevo.agent.binary.BinarySupport;
import io.ixmevo.agent.core.initialize.EnvironmentInitializer;

public class BinarySupportInitializer implements EnvironmentInitializer {

    @Override
    public void initialize() {
        BinarySupport.ensureInitialized();
    }

}
