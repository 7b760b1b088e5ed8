package io.ixmevo.agent.core.model;

public interface MutableMonitoringData extends MonitoringData {

    void setId(String id);

}
