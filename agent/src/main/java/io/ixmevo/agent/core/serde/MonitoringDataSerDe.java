/*
 * Contract for turning monitoring data into the string a reporter sends.
 */
package io.ixmevo.agent.core.serde;

import io.ixmevo.agent.core.model.MonitoringData;

import java.io.IOException;

/**
 * Serializes monitoring data for reporting
 */
public interface MonitoringDataSerDe {

    String serialize(MonitoringData monitoringData) throws IOException;

}
