/*
 * Defines the contract that per-service handlers for AWS SDK v2 follow to name and tag the span
 * that TracingExecutionInterceptor opens for each call. The static getServiceName gives the
 * lowercased SDK service name, which the interceptor uses as its lookup key. The default methods
 * give generic naming and no-op hooks, so a handler needs only to supply its two service names and
 * override what it tags. processRequest runs before the call is sent; then processResponse or
 * processError runs once it completes.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2;

import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.SdkExecutionAttribute;
import software.amazon.awssdk.http.SdkHttpResponse;

public interface AwsSDK2RequestProcessor {

    static String getServiceName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // Lowercased so that lookups do not depend on how the SDK capitalizes the service name.
        return StringUtils.toLowerCase(executionAttributes.getAttribute(SdkExecutionAttribute.SERVICE_NAME));
    }

    String getAwsServiceName();

    String getNormalizedAwsServiceName();

    default String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWSService";
    }

    default String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // By default the span class is the lowercased service name from the execution attributes.
        return getServiceName(request, executionAttributes);
    }

    /**
     * Derives the operation from the request class, e.g. "PutItemRequest" becomes "PutItem"; a
     * class named exactly "Request" yields an empty string.
     */
    default String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String requestClassName = request.getClass().getSimpleName();
        if (requestClassName.endsWith("Request")) {
            requestClassName =
                    requestClassName.substring(0, requestClassName.length() - "Request".length());
        }
        return requestClassName;
    }

    default void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        // Do nothing by default
    }

    default void processResponse(IxmevoSpan span, SdkRequest request,
                                 SdkResponse response, SdkHttpResponse httpResponse,
                                 ExecutionAttributes executionAttributes) {
        // Do nothing by default
    }

    default void processError(IxmevoSpan span, Throwable error) {
        // Do nothing by default
    }

}
