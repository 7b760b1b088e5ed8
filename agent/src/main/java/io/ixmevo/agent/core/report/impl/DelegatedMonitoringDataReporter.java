/*
 * Forwards every reporter call to a delegate that can be replaced at runtime; while no delegate is
 * set, reports and flushes do nothing.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReportException;
import io.ixmevo.agent.core.report.MonitoringDataReporter;

import java.util.Collection;

/**
 * A {@link MonitoringDataReporter} implementation which just delegates actual operations
 * to another {@link MonitoringDataReporter} implementation which
 * can be dynamically set later or changed
 *
 * @param <M> type of the monitoring data
 */
public class DelegatedMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {

    /**
     * Declared volatile so a delegate set on one thread is seen by reporting threads without
     * locking.
     */
    private volatile MonitoringDataReporter<M> delegatedMonitoringDataReporter;

    public DelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
        this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
    }

    public MonitoringDataReporter<M> getDelegatedMonitoringDataReporter() {
        return delegatedMonitoringDataReporter;
    }

    public void setDelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
        this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
    }

    @Override
    public void report(M monitoringData) throws MonitoringDataReportException {
        // Reading the field once into a local keeps the null check and the call on the same
        // delegate even if it is swapped meanwhile; the other methods do the same.
        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if (monitoringDataReporter != null) {
            monitoringDataReporter.report(monitoringData);
        }
    }

    @Override
    public void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if (monitoringDataReporter != null) {
            monitoringDataReporter.report(monitoringDataCollection);
        }
    }

    @Override
    public void flush() throws MonitoringDataReportException {
        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if (monitoringDataReporter != null) {
            monitoringDataReporter.flush();
        }
    }

    @Override
    public <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
        // Looks inside the delegate rather than at this wrapper. While a delegate that is not of
        // the requested type is set, asking for this class returns null; only when no delegate is
        // set does it check itself.
        MonitoringDataReporter<M> monitoringDataReporter = delegatedMonitoringDataReporter;
        if (monitoringDataReporter != null) {
            return monitoringDataReporter.unwrap(clazz);
        }
        return MonitoringDataReporter.super.unwrap(clazz);
    }

}
