/*
 * Supplies a map from each monitoring data class to the reporter that handles it.
 */
package io.ixmevo.agent.core.report;

import io.ixmevo.agent.core.model.MonitoringData;

import java.util.Map;

public interface MonitoringDataReporterTypeMapper {

    Map<Class<? extends MonitoringData>, MonitoringDataReporter> getMappings();

}
