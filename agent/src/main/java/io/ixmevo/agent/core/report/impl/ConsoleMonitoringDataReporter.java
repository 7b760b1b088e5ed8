/*
 * Prints each serialized item as one line on standard output.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.serde.MonitoringDataSerDe;
import io.ixmevo.agent.core.serde.impl.JsonWrappedMonitoringDataSerDe;

/**
 * A {@link io.ixmevo.agent.core.report.MonitoringDataReporter} implementation
 * which prints serialized monitoring data to the console
 */
public class ConsoleMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> {

    public ConsoleMonitoringDataReporter() {
        // Defaults to the wrapped JSON serde rather than the plain JSON one the base class uses.
        super(new JsonWrappedMonitoringDataSerDe());
    }

    public ConsoleMonitoringDataReporter(MonitoringDataSerDe monitorDataSerDe) {
        super(monitorDataSerDe);
    }

    @Override
    protected void doReport(String serializedMonitorData) {
        // println adds the line break, so the serde output is written unchanged.
        System.out.println(serializedMonitorData);
    }

}
