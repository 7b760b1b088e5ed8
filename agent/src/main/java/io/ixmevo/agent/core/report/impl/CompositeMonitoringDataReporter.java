/*
 * Sends each call to a list of reporters in iteration order. Single items, batches and flushes all
 * go through one loop. Depending on stopReportingOnFail, that loop either stops at the first
 * failure or calls every reporter and then throws one combined exception.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReportException;
import io.ixmevo.agent.core.report.MonitoringDataReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * A {@link MonitoringDataReporter} implementation which actually wraps
 * multiple {@link MonitoringDataReporter} instances.
 *
 * @param <M> type of the monitoring data
 */
public class CompositeMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {

    /**
     * When true, the first failing reporter ends the call and later reporters are skipped.
     */
    private final boolean stopReportingOnFail;
    private final Collection<MonitoringDataReporter<M>> reporters;

    public CompositeMonitoringDataReporter(MonitoringDataReporter<M>... reporters) {
        this(false, reporters);
    }

    public CompositeMonitoringDataReporter(boolean stopReportingOnFail, MonitoringDataReporter<M>... reporters) {
        this.stopReportingOnFail = stopReportingOnFail;
        // The varargs reporters are copied into a new list.
        this.reporters = new ArrayList<MonitoringDataReporter<M>>(reporters.length);
        for (int i = 0; i < reporters.length; i++) {
            this.reporters.add(reporters[i]);
        }
    }

    public CompositeMonitoringDataReporter(Collection<MonitoringDataReporter<M>> reporters) {
        this(false, reporters);
    }

    public CompositeMonitoringDataReporter(boolean stopReportingOnFail, Collection<MonitoringDataReporter<M>> reporters) {
        this.stopReportingOnFail = stopReportingOnFail;
        // The given collection is kept as is, so later changes to it alter which reporters are
        // called.
        this.reporters = reporters;
    }

    @Override
    public void report(M monitoringData) {
        forEachReporter(reporter -> reporter.report(monitoringData));
    }

    /**
     * Each reporter gets the whole collection, so a buffering reporter batches it as its own.
     */
    @Override
    public void report(Collection<M> monitoringDataCollection) {
        forEachReporter(reporter -> reporter.report(monitoringDataCollection));
    }

    @Override
    public void flush() {
        forEachReporter(MonitoringDataReporter::flush);
    }

    private void forEachReporter(Consumer<MonitoringDataReporter<M>> call) {
        MonitoringDataReportException exception = null;
        for (MonitoringDataReporter<M> reporter : reporters) {
            try {
                call.accept(reporter);
            } catch (Throwable e) {
                // The failure is rethrown as a MonitoringDataReportException, and any other
                // throwable is wrapped, so callers see one exception type.
                if (stopReportingOnFail) {
                    if (e instanceof MonitoringDataReportException) {
                        throw (MonitoringDataReportException) e;
                    }
                    throw new MonitoringDataReportException(e);
                }
                // In collect mode each failure becomes a suppressed exception on one exception
                // that has no message. With three reporters where the second and third fail, all
                // three are called and the thrown exception holds two suppressed entries.
                if (exception == null) {
                    exception = new MonitoringDataReportException();
                }
                if (!(e instanceof MonitoringDataReportException)) {
                    e = new MonitoringDataReportException(e);
                }
                exception.addSuppressed(e);
            }
        }
        if (exception != null) {
            throw exception;
        }
    }
}
