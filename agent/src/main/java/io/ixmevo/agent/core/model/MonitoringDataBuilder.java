package io.ixmevo.agent.core.model;

/**
 * Fluent builder of monitoring data
 *
 * @param <M> type of the built monitoring data
 * @param <B> type of the builder itself
 */
public interface MonitoringDataBuilder<M extends MonitoringData, B extends MonitoringDataBuilder<M, B>> {

    B withId(String id);

    M build();

}
