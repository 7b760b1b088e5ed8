/*
 * Records tracing tags for Lambda Invoke calls made through AWS SDK v2 and, unless turned off,
 * carries the current trace context into the invoked function. processRequest tags the span, then
 * passes the request to injectSpanContextIntoClientContext. That method decodes the Base64 JSON
 * client context, makes sure it has a "custom" map, and lets the tracer inject span context into
 * that map. It then adds trigger tags, re-encodes the context and writes it back into the same
 * request object via setClientContext. processResponse later adds the Lambda request id as a trace
 * link.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.lambda;

import io.ixmevo.agent.core.app.Application;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.util.JsonUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

public class AwsLambdaSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    private static final String TRIGGER_DOMAIN_NAME_TAG = IxmevoSpanContextKeys.TRIGGER_DOMAIN_NAME.getName();
    private static final String TRIGGER_CLASS_NAME_TAG = IxmevoSpanContextKeys.TRIGGER_CLASS_NAME.getName();
    private static final String TRIGGER_OPERATION_NAME_TAG = IxmevoSpanContextKeys.TRIGGER_OPERATION_NAME.getName();

    /**
     * Both flags are read once per processor instance, when it is constructed. With the default
     * false, trace injection stays on.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.lambda.traceinjection.disable", false);
    /**
     * With the default false, the invocation payload is copied into a span tag.
     */
    private final boolean MASK_PAYLOAD = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.lambda.payload.mask", false);

    @Override
    public String getAwsServiceName() {
        return "lambda";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Lambda";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "API";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-Lambda";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String functionName = getFunctionName(request);
        // Falls back to "AWSServiceRequest" when the request is not an InvokeRequest or it has no
        // function name.
        return functionName != null ? functionName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        if (request instanceof InvokeRequest) {
            InvokeRequest invokeRequest = (InvokeRequest) request;

            span.setTag("aws.lambda.name", invokeRequest.functionName());
            span.setTag("aws.lambda.qualifier", invokeRequest.qualifier());
            span.setTag("aws.lambda.invocation.type",
                    invokeRequest.invocationType() != null ? invokeRequest.invocationType().toString() : null);
            // The payload bytes are decoded as UTF-8. Charset.decode replaces malformed bytes
            // rather than throwing, so binary payloads still yield a tag.
            if (!MASK_PAYLOAD && invokeRequest.payload() != null) {
                span.setTag("aws.lambda.invocation.payload", byteBufferToString(invokeRequest.payload()));
            }

            // Injection runs in processRequest so that the changed client context is already in
            // place when the request is sent.
            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoClientContext(span, request, invokeRequest);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse, ExecutionAttributes executionAttributes) {
        if (response instanceof InvokeResponse) {
            // The response's request id becomes the span's only trace link, stored as a
            // one-element list.
            String traceLink = httpResponse.firstMatchingHeader("x-amzn-RequestId").get();
            span.setTag("trace.links", Arrays.asList(traceLink));
        }
    }

    private void injectSpanContextIntoClientContext(IxmevoSpan span, SdkRequest request, InvokeRequest invokeRequest) {
        Base64.Decoder decoder = Base64.getDecoder();
        String encodedClientContext = invokeRequest.clientContext();
        // The client context is Base64 text of a JSON object, for example {"custom":{...}}. When
        // none is set, the code starts from an empty map, so the encoded result has only the
        // "custom" section.
        Map clientContext;
        if (encodedClientContext == null) {
            clientContext = new HashMap<String, Map<String, String>>();
        } else {
            clientContext = JsonUtils.jsonToMap(
                    new String(decoder.decode(encodedClientContext), StandardCharsets.UTF_8));
        }

        Map<String, String> custom = (Map<String, String>) clientContext.get("custom");
        // A missing "custom" section is created and put into the context map. This way the
        // injected keys are part of what gets serialized below.
        if (custom == null) {
            custom = new HashMap<String, String>();
            clientContext.put("custom", custom);
        }

        // Inject span context
        span.getTracer().inject(
                span.context(),
                Format.Builtin.TEXT_MAP,
                new Map2TextMapAdapter(custom));

        ApplicationInfo applicationInfo = Application.getApplicationInfo();
        // putIfAbsent keeps any trigger values already present in the caller's custom data,
        // including any the injection above just wrote under the same keys. Without application
        // info, no trigger tags are added.
        if (applicationInfo != null) {
            // Set parent trigger tags into custom data
            custom.putIfAbsent(TRIGGER_DOMAIN_NAME_TAG, applicationInfo.getApplicationDomainName());
            custom.putIfAbsent(TRIGGER_CLASS_NAME_TAG, applicationInfo.getApplicationClassName());
            custom.putIfAbsent(TRIGGER_OPERATION_NAME_TAG, applicationInfo.getApplicationName());
        }
        Base64.Encoder encoder = Base64.getEncoder();
        // The whole context map, not just "custom", is serialized back to JSON and Base64-encoded.
        // This preserves any other sections that the incoming context held.
        encodedClientContext = encoder.encodeToString(
                new JSONObject(clientContext).toString().getBytes(StandardCharsets.UTF_8));

        // Set client context
        setClientContext(invokeRequest, encodedClientContext);
    }

    /**
     * Writes the re-encoded context back into the request's "clientContext" field by reflection;
     * an accessible final instance field can be set as it is. The existing request object is
     * changed in place. Returns true once written. Returns false if the field or access is missing, in which case the
     * request keeps its original client context.
     */
    private boolean setClientContext(InvokeRequest invokeRequest, String clientContext) {
        try {
            // getDeclaredField looks only at the runtime class itself, not at its superclasses.
            Field clientContextField = invokeRequest.getClass().getDeclaredField("clientContext");
            clientContextField.setAccessible(true);

            clientContextField.set(invokeRequest, clientContext);

            return true;

        } catch (NoSuchFieldException e) {
            // Ignore it
        } catch (IllegalAccessException e) {
            // Ignore it
        }
        return false;
    }

    /**
     * Only InvokeRequest has a function name here; every other request type gives null.
     */
    private String getFunctionName(SdkRequest request) {
        if (request instanceof InvokeRequest) {
            return ((InvokeRequest) request).functionName();
        } // else unknown request

        return null;
    }

    private String byteBufferToString(SdkBytes buffer) {
        return StandardCharsets.UTF_8.decode(buffer.asByteBuffer()).toString();
    }

}
