/*
 * Per-service plugin that TracingRequestHandler finds by service or package name to name spans and
 * add tags; the hooks have empty defaults.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;

import io.ixmevo.agent.trace.span.IxmevoSpan;

public interface AwsSDKRequestProcessor {

    String getAwsServiceName();

    String getNormalizedAwsServiceName();

    String getDomainName(AmazonWebServiceRequest request);

    String getClassName(AmazonWebServiceRequest request);

    /**
     * Strips a trailing Request from the class simple name, so PutItemRequest gives PutItem; a
     * name without that suffix is returned as is.
     */
    default String getOperationName(AmazonWebServiceRequest request) {
        String requestClassName = request.getClass().getSimpleName();
        if (requestClassName.endsWith("Request")) {
            requestClassName = requestClassName.substring(0, requestClassName.length() - "Request".length());
        }
        return requestClassName;
    }

    /**
     * Null keeps the processor out of the package-name map, so beforeMarshalling never picks it.
     */
    default String getServicePackageName() {
        return null;
    }

    default void processRequest(IxmevoSpan span, AmazonWebServiceRequest request) {}

    default void processRequest(IxmevoSpan span, Request request) {}

    default void processResponse(IxmevoSpan span, Response response) {}

    default void processError(IxmevoSpan span, Throwable error) {}

}
