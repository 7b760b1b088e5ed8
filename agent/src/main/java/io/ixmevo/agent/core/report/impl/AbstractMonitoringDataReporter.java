/*
 * Gives reporters a serialize-then-send pipeline: report turns the item into a string with the
 * configured serde and passes it to the subclass's doReport, turning every failure into a
 * MonitoringDataReportException.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReportException;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.serde.MonitoringDataSerDe;
import io.ixmevo.agent.core.serde.impl.JsonMonitoringDataSerDe;

/**
 * Abstract base class for {@link MonitoringDataReporter} implementations
 * which serialize monitoring data before reporting it
 *
 * @param <M> type of the monitoring data
 */
public abstract class AbstractMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {

    protected MonitoringDataSerDe monitoringDataSerDe;

    public AbstractMonitoringDataReporter() {
        // Without an explicit serde, items are serialized with the JSON serde.
        this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
    }

    public AbstractMonitoringDataReporter(MonitoringDataSerDe monitoringDataSerDe) {
        this.monitoringDataSerDe = monitoringDataSerDe;
    }

    @Override
    public void report(M monitoringData) {
        String serializedMonitorData;
        try {
            serializedMonitorData = monitoringDataSerDe.serialize(monitoringData);
            doReport(serializedMonitorData);
        } catch (MonitoringDataReportException e) {
            throw e;
        } catch (Throwable t) {
            throw new MonitoringDataReportException(t);
        }
    }

    protected abstract void doReport(String serializedMonitorData) throws Exception;


}
