/*
 * Turns SNS SDK v2 calls into messaging spans. Every call gets its operation type, and a publish
 * is also named after its topic, tagged with its message unless masked, and has the span context
 * written into its message attributes before it is sent. The message id from the publish response
 * is recorded as a trace link. Both flags are read once when the processor is built.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.sns;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessorHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.sns.model.MessageAttributeValue;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;

/**
 * SDK v2 counterpart of the v1 SNS processor: a publish is named after its topic, tagged with its
 * message and carries the span context in its message attributes.
 */
public class AwsSNSSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * When true, publish requests are left unchanged and carry no span context.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.sns.traceinjection.disable", false);
    private final boolean MASK_MESSAGE = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.sns.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "sns";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SNS";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Messaging";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-SNS";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String topicName = getTopicName(request);
        // Any request other than a publish with a topic ARN is named AWSServiceRequest, for
        // example a publish to a phone number, which has no topic ARN.
        return topicName != null ? topicName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        // Only publish requests get tags beyond operation.type; other SNS calls, PublishBatch
        // included, get no further tags or injection.
        if (request instanceof PublishRequest) {
            PublishRequest publishRequest = (PublishRequest) request;
            span.setTag("aws.sns.topic.name", getTopicName(request));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sns.message", publishRequest.message());
            }
            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoMessageAttributes(span, publishRequest);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        if (response instanceof PublishResponse) {
            // The message id the service assigns, as a one-element list.
            span.setTag("trace.links", Arrays.asList(((PublishResponse) response).messageId()));
        }
    }

    /**
     * The request is immutable, so its attributes are copied with the span context added and the
     * copy is written back into the request before it is marshalled.
     */
    private void injectSpanContextIntoMessageAttributes(IxmevoSpan span, PublishRequest publishRequest) {
        Map<String, String> attributes = new HashMap<String, String>();
        // The tracer writes its context entries as string keys and values into the plain map
        // through the adapter.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));

        // Copying keeps the caller's own attributes; an injected key with the same name replaces
        // the caller's value.
        Map<String, MessageAttributeValue> messageAttributes =
                new HashMap<String, MessageAttributeValue>(publishRequest.messageAttributes());
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Each context entry becomes a String-typed attribute.
            messageAttributes.put(e.getKey(),
                    MessageAttributeValue.builder().dataType("String").stringValue(e.getValue()).build());
        }
        AwsSDK2RequestProcessorHelper.setRequestParameter(publishRequest, "messageAttributes", messageAttributes);
    }

    /**
     * The text after the last colon of the topic ARN.
     */
    private String getTopicName(SdkRequest request) {
        if (request instanceof PublishRequest) {
            String topicArn = ((PublishRequest) request).topicArn();
            if (topicArn != null) {
                // For example "arn:aws:sns:us-east-1:111122223333:orders" gives "orders"; a value
                // with no colon gives -1 + 1 = 0 and is returned whole.
                return topicArn.substring(topicArn.lastIndexOf(":") + 1);
            }
        }
        return null;
    }

}
