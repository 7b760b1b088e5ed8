package io.ixmevo.agent.trace.integrations.aws.sdk.intercept;

import java.net.URI;

/**
 * AWS SDK Interceptor interface
 */
public interface AwsSDKInterceptor {

    /**
     * Callback invoked before request sent to AWS Service endpoint
     *
     * @param serviceName  Name of the service call will be made on
     * @param endpoint     Endpoint URI of the service call will be made on
     * @param resourcePath Resource path sendRequest called on
     * @param request      Request object
     */
    void onSendRequest(String serviceName, URI endpoint, String resourcePath, Object request);

    /**
     * Callback invoked after response received from AWS Service endpoint
     *
     * @param response   Response object returned from service api caller
     * @param statusCode Status code returned from service api caller
     * @param statusText Status text returned from service api caller
     */
    void onReceiveResponse(Object response, int statusCode, String statusText);

    /**
     * Callback invoked after exception occurred while sending request to AWS Service endpoint or receiving response
     *
     * @param error Error object invoked
     */
    void onError(Throwable error);

}
