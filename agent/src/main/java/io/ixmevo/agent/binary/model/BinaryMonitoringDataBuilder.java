/*
 * Fluent builder contract for binary monitoring data. Each with-method returns the builder so that
 * calls can be chained.
 */
package io.ixmevo.agent.binary.model;

import io.ixmevo.agent.core.model.MonitoringDataBuilder;

public interface BinaryMonitoringDataBuilder extends MonitoringDataBuilder<BinaryMonitoringData, BinaryMonitoringDataBuilder> {

    BinaryMonitoringDataBuilder withContentType(String contentType);

    BinaryMonitoringDataBuilder withContentData(String contentData);

    BinaryMonitoringDataBuilder withFileName(String fileName);

}
