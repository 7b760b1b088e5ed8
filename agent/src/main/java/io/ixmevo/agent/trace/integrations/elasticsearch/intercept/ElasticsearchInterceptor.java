package io.ixmevo.agent.trace.integrations.elasticsearch.intercept;

/**
 * Elasticsearch interceptor interface
 */
public interface ElasticsearchInterceptor {

    /**
     * Callback invoked before Elasticsearch query called
     *
     * @param uri    Elasticsearch query endpoint uri
     * @param method Elasticsearch query method
     * @param body   Elasticsearch query body
     */
    void onBeforeRequest(String uri, String method, String body);

    /**
     * Callback invoked after Elasticsearch query called
     *
     * @param uri    Elasticsearch query endpoint uri
     * @param method Elasticsearch query method
     * @param body   Elasticsearch query body
     */
    void onAfterRequest(String uri, String method, String body);

    /**
     * Callback invoked whenever error occurs while trying to perform Elasticsearch query
     *
     * @param uri    Elasticsearch query endpoint uri
     * @param method Elasticsearch query method
     * @param body   Elasticsearch query body
     * @param error  Error object invoked
     */
    void onErrorRequest(String uri, String method, String body, Throwable error);
}
