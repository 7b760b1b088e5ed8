/*
 * Tags tracing spans for AWS SDK v1 Lambda calls and, for invoke calls, carries the span context
 * into the called function. processRequest tags every request with an operation type. For an
 * InvokeRequest it also tags the function name, qualifier, invocation type and, unless masked, the
 * payload, then rewrites the client context. processResponse then records the invoke's request id
 * as a trace link. Two settings read from properties when an instance is built control payload
 * masking and context injection.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.lambda;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;

import io.ixmevo.agent.core.app.Application;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.util.JsonUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AwsLambdaSDKRequestProcessor implements AwsSDKRequestProcessor {

    private static final String TRIGGER_DOMAIN_NAME_TAG = "x-ixmevo-trigger-domain-name";
    private static final String TRIGGER_CLASS_NAME_TAG = "x-ixmevo-trigger-class-name";
    private static final String TRIGGER_OPERATION_NAME_TAG = "x-ixmevo-trigger-operation-name";

    /**
     * When true, the client context is left untouched, so the called function gets no span context
     * from this call.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.lambda.traceinjection.disable",
            false);
    /**
     * When true, the invoke payload is never copied into a span tag.
     */
    private final boolean MASK_PAYLOAD = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.lambda.payload.mask",
            false);

    @Override
    public String getAwsServiceName() {
        return "AWSLambda";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Lambda";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "API";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-Lambda";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        // Only an InvokeRequest yields a function name; every other request falls back to the
        // generic name below.
        String functionName = getFunctionName(request);
        if (functionName != null) {
            return functionName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));
        if (amazonWebServiceRequest instanceof InvokeRequest) {
            InvokeRequest invokeRequest = (InvokeRequest) amazonWebServiceRequest;
            span.setTag("aws.lambda.name", invokeRequest.getFunctionName());
            span.setTag("aws.lambda.qualifier", invokeRequest.getQualifier());
            span.setTag("aws.lambda.invocation.type", invokeRequest.getInvocationType());
            // The payload is decoded as UTF-8 text without moving the buffer the SDK will send.
            if (!MASK_PAYLOAD && invokeRequest.getPayload() != null) {
                span.setTag("aws.lambda.invocation.payload", byteBufferToString(invokeRequest.getPayload()));
            }
            // Runs after the tags are set and changes the outgoing request itself.
            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoClientContext(span, request, invokeRequest);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof InvokeResult) {
            // The Lambda request id from the response header becomes the span's only trace link.
            String traceLink = response.getHttpResponse().getHeader("x-amzn-RequestId");
            span.setTag("trace.links", Arrays.asList(traceLink));
        }
    }

    /**
     * Decodes any existing Base64 JSON client context, or starts an empty one, and makes sure it
     * has a "custom" map. It injects the span context as text entries into that map and adds
     * trigger attributes. It then re-encodes the result and stores it both on the invoke request
     * and in the outgoing HTTP header.
     */
    private void injectSpanContextIntoClientContext(IxmevoSpan span, Request<?> request, InvokeRequest invokeRequest) {
        Base64.Decoder decoder = Base64.getDecoder();
        Map<String, Object> clientContext;
        String encodedClientContext = invokeRequest.getClientContext();
        if (encodedClientContext == null) {
            clientContext = new HashMap<String, Object>();
        } else {
            clientContext = JsonUtils.jsonToMap(new String(decoder.decode(encodedClientContext), StandardCharsets.UTF_8));
        }
        // Unchecked cast: assumes an existing "custom" entry is a map of strings.
        @SuppressWarnings("unchecked")
        Map<String, String> custom = (Map<String, String>) clientContext.get("custom");
        if (custom == null) {
            custom = new HashMap<String, String>();
            clientContext.put("custom", custom);
        }
        // Injection writes its keys first; the trigger keys below use putIfAbsent, so values the
        // caller already placed in custom are kept.
        span.getTracer().inject(span.context(),
                                Format.Builtin.TEXT_MAP,
                                new Map2TextMapAdapter(custom));
        // Update trigger attributes
        ApplicationInfo applicationInfo = Application.getApplicationInfo();
        // Without application info, no trigger attributes are added and only the span context is
        // propagated.
        if (applicationInfo != null) {
            custom.putIfAbsent(TRIGGER_DOMAIN_NAME_TAG, applicationInfo.getApplicationDomainName());
            custom.putIfAbsent(TRIGGER_CLASS_NAME_TAG, applicationInfo.getApplicationClassName());
            custom.putIfAbsent(TRIGGER_OPERATION_NAME_TAG, applicationInfo.getApplicationName());
        }
        Base64.Encoder encoder = Base64.getEncoder();
        // For example, a context of {"custom":{"k":"v"}} is serialized to that JSON text, then
        // UTF-8 bytes, then Base64.
        encodedClientContext = encoder.encodeToString(new JSONObject(clientContext).toString().getBytes(StandardCharsets.UTF_8));
        invokeRequest.setClientContext(encodedClientContext);
        request.addHeader("X-Amz-Client-Context", encodedClientContext);
    }

    private String getFunctionName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof InvokeRequest) {
            return ((InvokeRequest) amazonWebServiceRequest).getFunctionName();
        }
        return null;
    }

    private String byteBufferToString(ByteBuffer bb) {
        // duplicate() gives an independent position, so decoding the remaining bytes leaves the
        // original buffer's position unchanged.
        return StandardCharsets.UTF_8.decode(bb.duplicate()).toString();
    }

}
