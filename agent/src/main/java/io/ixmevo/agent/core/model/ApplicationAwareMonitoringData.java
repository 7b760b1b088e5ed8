package io.ixmevo.agent.core.model;

import java.util.Map;

/**
 * Monitoring data which carries the information of the application it belongs to
 */
public interface ApplicationAwareMonitoringData extends MonitoringData {

    String getApplicationId();

    String getApplicationInstanceId();

    String getApplicationDomainName();

    String getApplicationClassName();

    String getApplicationName();

    String getApplicationVersion();

    String getApplicationStage();

    String getApplicationRuntime();

    String getApplicationRuntimeVersion();

    Map<String, Object> getApplicationTags();

}
