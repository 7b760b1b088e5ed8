package io.ixmevo.agent.core.model;

import io.ixmevo.agent.core.app.ApplicationInfo;

public interface MutableApplicationAwareMonitoringData extends ApplicationAwareMonitoringData, MutableMonitoringData {

    /**
     * Copies the fields of the given application info
     */
    void setApplicationInfo(ApplicationInfo applicationInfo);

    /**
     * Copies the application fields of the given monitoring data
     */
    void setApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData);

}
