package io.ixmevo.agent.trace.integrations.http.intercept;

import io.ixmevo.agent.trace.integrations.http.HttpMethod;

/**
 * HTTP client interceptor interface
 */
public interface HttpClientInterceptor {

    /**
     * Callback invoked before the request is sent
     *
     * @param host   Host the request is sent to
     * @param url    URL of the request
     * @param method HTTP method of the request
     */
    void onSendRequest(String host, String url, HttpMethod method);

    /**
     * Callback invoked after the response is received
     *
     * @param statusCode Status code of the response
     * @param statusText Status text of the response
     */
    void onReceiveResponse(int statusCode, String statusText);

    /**
     * Callback invoked when sending the request or receiving the response failed
     *
     * @param error Error occurred
     */
    void onError(Throwable error);

}
