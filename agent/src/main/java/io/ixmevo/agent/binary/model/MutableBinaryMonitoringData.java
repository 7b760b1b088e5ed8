/*
 * Binary monitoring data that can also be changed after construction through setters for its three
 * content fields.
 */
package io.ixmevo.agent.binary.model;

import io.ixmevo.agent.core.model.MutableMonitoringData;

public interface MutableBinaryMonitoringData extends BinaryMonitoringData, MutableMonitoringData {

    void setContentType(String contentType);

    void setContentData(String contentData);

    void setFileName(String fileName);

}
