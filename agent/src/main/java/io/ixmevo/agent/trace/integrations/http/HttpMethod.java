package io.ixmevo.agent.trace.integrations.http;

/**
 * Enum to hold known HttpMethod types
 */
public enum HttpMethod {

    /**
     * GET
     */
    GET,
    /**
     * POST
     */
    POST,
    /**
     * PUT
     */
    PUT,
    /**
     * DELETE
     */
    DELETE,
    /**
     * HEAD
     */
    HEAD,
    /**
     * PATCH
     */
    PATCH,
    /**
     * TRACE
     */
    TRACE,
    /**
     * OPTIONS
     */
    OPTIONS;

    /**
     * Matches names case-insensitively. Unknown or null input returns null.
     */
    public static HttpMethod fromValue(String methodType) {
        for (HttpMethod httpMethod : values()) {
            if (httpMethod.name().equalsIgnoreCase(methodType)) {
                return httpMethod;
            }
        }
        return null;
    }

}
