/*
 * Per-service hook for AWS SDK v1 calls, taking names from the v1 Request. The defaults return
 * generic names or do nothing.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

import com.amazonaws.Request;
import com.amazonaws.Response;

import io.ixmevo.agent.trace.span.IxmevoSpan;

public interface AwsSDKRequestProcessor {

    String getAwsServiceName();

    String getNormalizedAwsServiceName();

    default String getDomainName(Request request) {
        return "AWSService";
    }

    default String getClassName(Request request) {
        return request.getServiceName();
    }

    /**
     * Uses the wrapped original request's class and strips a trailing "Request", so PutItemRequest
     * gives PutItem.
     */
    default String getOperationName(Request request) {
        String requestClassName = request.getOriginalRequest().getClass().getSimpleName();
        if (requestClassName.endsWith("Request")) {
            requestClassName = requestClassName.substring(0, requestClassName.length() - "Request".length());
        }
        return requestClassName;
    }

    default void processRequest(IxmevoSpan span, Request request) {
    }

    default void processResponse(IxmevoSpan span, Response response) {
    }

    default void processError(IxmevoSpan span, Throwable error) {
    }

}
