/*
 * Environment start-up hook; ensureInitialized is synchronized and flag-guarded, so repeated
 * initialize calls set up only once.
 */
package io.ixmevo.agent.metric.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.metric.MetricSupport;

public class MetricSupportInitializer implements EnvironmentInitializer {

    @Override
    public void initialize() {
        MetricSupport.ensureInitialized();
    }

}
