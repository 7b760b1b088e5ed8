/*
 * Per-service hook for AWS SDK v2 calls: an implementation names the service it handles and may
 * override how domain, class and operation names are derived. It may also add span data at
 * request, response and error time. The defaults return generic names or do nothing, so only the
 * two service-name methods must be written.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

import io.ixmevo.agent.trace.span.IxmevoSpan;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.SdkExecutionAttribute;
import software.amazon.awssdk.http.SdkHttpResponse;

public interface AwsSDK2RequestProcessor {

    /**
     * Lower-cases the SERVICE_NAME execution attribute, so "Sqs" gives "sqs". The request argument
     * is not used.
     */
    static String getServiceName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return executionAttributes.getAttribute(SdkExecutionAttribute.SERVICE_NAME).toLowerCase();
    }

    String getAwsServiceName();

    String getNormalizedAwsServiceName();

    default String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWSService";
    }

    default String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return getServiceName(request, executionAttributes);
    }

    /**
     * Strips a trailing "Request" from the simple class name, so GetObjectRequest gives GetObject.
     */
    default String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String requestClassName = request.getClass().getSimpleName();
        if (requestClassName.endsWith("Request")) {
            requestClassName = requestClassName.substring(0, requestClassName.length() - "Request".length());
        }
        return requestClassName;
    }

    default void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
    }

    default void processResponse(IxmevoSpan span, SdkRequest request,
                                 SdkResponse response, SdkHttpResponse httpResponse,
                                 ExecutionAttributes executionAttributes) {
    }

    default void processError(IxmevoSpan span, Throwable error) {
    }

}
