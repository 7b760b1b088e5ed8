/*
 * Holds the application info for application-aware monitoring data, adding it to the id handling
 * of the parent builder. The info is either set directly or rebuilt from existing data, and both
 * setters return the builder as its self type B so calls chain into subclass setters.
 */
package io.ixmevo.agent.core.model.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;
import io.ixmevo.agent.core.model.ApplicationAwareMonitoringDataBuilder;

public abstract class BaseStandardApplicationAwareMonitoringDataBuilder<M extends ApplicationAwareMonitoringData,
                                                                        B extends ApplicationAwareMonitoringDataBuilder<M, B>>
        extends BaseStandardMonitoringDataBuilder<M, B>
        implements ApplicationAwareMonitoringDataBuilder<M, B> {

    /**
     * Null unless set; builders then take the process-wide application info.
     */
    protected ApplicationInfo applicationInfo;

    public BaseStandardApplicationAwareMonitoringDataBuilder() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public B withApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
        // The unchecked cast holds only when the concrete subclass declares itself as B.
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public B withApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData) {
        // A null source leaves any info set earlier unchanged instead of clearing it.
        if (monitoringData != null) {
            // Builds a new ApplicationInfo from the ten application getters of the source,
            // replacing whatever was set before.
            this.applicationInfo = new ApplicationInfo(
                    monitoringData.getApplicationId(),
                    monitoringData.getApplicationInstanceId(),
                    monitoringData.getApplicationDomainName(),
                    monitoringData.getApplicationClassName(),
                    monitoringData.getApplicationName(),
                    monitoringData.getApplicationVersion(),
                    monitoringData.getApplicationStage(),
                    monitoringData.getApplicationRuntime(),
                    monitoringData.getApplicationRuntimeVersion(),
                    monitoringData.getApplicationTags());
        }
        return (B) this;
    }

}
