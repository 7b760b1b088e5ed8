/*
 * Read-only binary monitoring data whose type is always "Binary", exposing content type, content
 * data and file name.
 */
package io.ixmevo.agent.binary.model;

import io.ixmevo.agent.core.model.MonitoringData;

public interface BinaryMonitoringData extends MonitoringData {

    @Override
    default String getType() {
        return "Binary";
    }

    String getContentType();

    String getContentData();

    String getFileName();

}
