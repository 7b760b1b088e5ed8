/*
 * Marks monitoring data whose fields may change after construction.
 */
package io.ixmevo.agent.core.model;

public interface MutableMonitoringData extends MonitoringData {

}
