package io.ixmevo.agent.broker.core.publisher;

/**
 * Interface for message broker event publishers
 */
public interface EventPublisher {

    /**
     * Publishes the given event
     *
     * @param event the event to publish
     */
    void publishEvent(String event);

}
