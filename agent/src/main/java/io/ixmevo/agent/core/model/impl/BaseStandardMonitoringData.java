package io.ixmevo.agent.core.model.impl;

import io.ixmevo.agent.core.model.MutableMonitoringData;

import java.util.UUID;

/**
 * Base class of monitoring data. Data created without an id gets a random UUID.
 */
public abstract class BaseStandardMonitoringData implements MutableMonitoringData {

    protected String id;

    public BaseStandardMonitoringData() {
        this(null);
    }

    public BaseStandardMonitoringData(String id) {
        this.id = id != null ? id : UUID.randomUUID().toString();
    }

    @Override
    public String getId() {
        return id;
    }

}
