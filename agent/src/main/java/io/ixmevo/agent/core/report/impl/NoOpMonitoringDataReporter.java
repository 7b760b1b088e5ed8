/*
 * Accepts monitoring data and discards it. Report does nothing and never throws.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReportException;
import io.ixmevo.agent.core.report.MonitoringDataReporter;

public class NoOpMonitoringDataReporter implements MonitoringDataReporter {
    @Override
    public void report(MonitoringData monitoringData) throws MonitoringDataReportException {
        // Intentionally empty
    }
}
