/*
 * Defines the contract that every reporter shares: a single-item report, plus defaults for batch
 * reporting, flushing and type unwrapping that implementations may override.
 */
package io.ixmevo.agent.core.report;

import io.ixmevo.agent.core.model.MonitoringData;

import java.util.Collection;

/**
 * An interface for monitoring data reporting operations with various implementations
 *
 * @param <M> type of the monitoring data
 */
public interface MonitoringDataReporter<M extends MonitoringData> {

    void report(M monitoringData) throws MonitoringDataReportException;

    /**
     * Reports every item even after earlier ones fail. Each failure adds one line naming the item
     * and its message, and one exception holding only that text is thrown at the end, so two
     * failures give a header plus two lines.
     */
    default void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
        StringBuilder errorMsgBuilder = null;
        for (M monitoringData : monitoringDataCollection) {
            try {
                report(monitoringData);
            } catch (Throwable t) {
                if (errorMsgBuilder == null) {
                    errorMsgBuilder = new StringBuilder("MonitoringData report errors:\n");
                }

                errorMsgBuilder
                        .append("\t - ")
                        .append("Error occurred while reporting monitoring data ")
                        .append(monitoringData)
                        .append(": " + t.getMessage())
                        .append("\n");
            }
        }

        if (errorMsgBuilder != null) {
            throw new MonitoringDataReportException(errorMsgBuilder.toString());
        }
    }

    default void flush() throws MonitoringDataReportException {
        // Nothing to do by default
    }

    /**
     * Returns this reporter cast to the requested type when its runtime class is that type or a
     * subtype, otherwise null.
     */
    default <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
        if (clazz.isAssignableFrom(getClass())) {
            return clazz.cast(this);
        }
        return null;
    }

}
