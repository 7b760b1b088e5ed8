/*
 * Root of the builder hierarchy: keeps the optional id and leaves build to subclasses, while the
 * self type B lets withId chain.
 */
package io.ixmevo.agent.core.model.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.model.MonitoringDataBuilder;

public abstract class BaseStandardMonitoringDataBuilder<M extends MonitoringData, B extends MonitoringDataBuilder<M, B>>
        implements MonitoringDataBuilder<M, B> {

    /**
     * Null unless set; the built data then generates its own id.
     */
    protected String id;

    public BaseStandardMonitoringDataBuilder() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public B withId(String id) {
        this.id = id;
        return (B) this;
    }

    @Override
    public abstract M build();

}
