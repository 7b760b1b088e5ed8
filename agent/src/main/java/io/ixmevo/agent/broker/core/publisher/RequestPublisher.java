package io.ixmevo.agent.broker.core.publisher;

/**
 * Interface for message broker request publishers
 */
public interface RequestPublisher {

    /**
     * Publishes the given request
     *
     * @param requestId the request to publish
     */
    void publishRequest(String requestId);

}
