package io.ixmevo.agent.core.report;

import io.ixmevo.agent.core.model.MonitoringData;

/**
 * An interface for buffered monitoring data reporters
 *
 * @param <M> type of the monitoring data
 */
public interface BufferingMonitoringDataReporter<M extends MonitoringData> extends MonitoringDataReporter<M> {

    /**
     * Compare with getMaxBufferSize to see how full the buffer is.
     */
    int getCurrentBufferSize();

    int getMaxBufferSize();

}
