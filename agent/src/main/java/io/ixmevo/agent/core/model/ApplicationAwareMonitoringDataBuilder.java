/*
 * Adds two ways for a fluent builder to fill the application fields of the data it builds, each
 * returning the builder type B so calls can chain.
 */
package io.ixmevo.agent.core.model;

import io.ixmevo.agent.core.app.ApplicationInfo;

public interface ApplicationAwareMonitoringDataBuilder<M extends ApplicationAwareMonitoringData,
                                                       B extends ApplicationAwareMonitoringDataBuilder<M, B>>
        extends MonitoringDataBuilder<M, B> {

    B withApplicationInfo(ApplicationInfo applicationInfo);

    /**
     * Takes the application fields of the given monitoring data
     */
    B withApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData);

}
