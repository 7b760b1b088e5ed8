package io.ixmevo.agent.trace.integrations.http;

/**
 * Tags for HTTP request
 */
public interface HttpTags {

    /**
     * Host tag, aka http.host
     */
    String HOST = "http.host";

    /**
     * URL tag: host followed by path or request URI.
     */
    String URL = "http.url";

    /**
     * Request path tag, aka http.path.
     */
    String PATH = "http.path";

    /**
     * Query string tag, empty when absent.
     */
    String QUERY_PARAMS = "http.query_params";

    /**
     * HTTP method tag, aka http.method
     */
    String METHOD = "http.method";

    /**
     * HTTP request body tag, aka http.body
     */
    String BODY = "http.body";

    /**
     * HTTP status code tag, aka http.status_code
     */
    String STATUS_CODE = "http.status_code";

    /**
     * HTTP response body tag, aka http.response.body
     */
    String RESPONSE_BODY = "http.response.body";

}
