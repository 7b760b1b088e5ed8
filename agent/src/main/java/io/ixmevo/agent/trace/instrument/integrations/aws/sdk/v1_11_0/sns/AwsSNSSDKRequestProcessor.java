/*
 * Traces Amazon SNS publish calls and passes the trace context along with each published message.
 * getOperationName names the span after the topic, which is the text after the last colon of the
 * topic ARN. For a PublishRequest, processRequest tags the topic and the message text unless
 * masked, then injects the span context into the message attributes unless injection is disabled.
 * processResponse records the returned message id as a trace link. Both flags are read from agent
 * properties when the instance is built.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.sns;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AwsSNSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Defaults to false, so publish requests get the span context injected unless the property
     * disables it.
     */
    private final boolean DISABLE_TRACE_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sns.traceinjection.disable", false);
    private final boolean MASK_MESSAGE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sns.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSNS";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SNS";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-SNS";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        // Falls back to a fixed name when the request is not a publish or carries no topic ARN.
        String topicName = getTopicName(request);
        if (topicName != null) {
            return topicName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // Only publish requests get topic, message and injection handling; any other SNS call
        // keeps just the operation type tag.
        if (amazonWebServiceRequest instanceof PublishRequest) {
            String topicName = getTopicName(amazonWebServiceRequest);
            span.setTag("aws.sns.topic.name", topicName);

            if (!MASK_MESSAGE) {
                span.setTag("aws.sns.message", ((PublishRequest) amazonWebServiceRequest).getMessage());
            }

            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoMessageAttributes(
                        span, request, ((PublishRequest) amazonWebServiceRequest).getMessageAttributes());
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof PublishResult) {
            // The single message id is wrapped in a one-element list, the same shape the SQS
            // processor uses for its trace links.
            span.setTag("trace.links",
                    Arrays.asList(((PublishResult) amazonWebServiceResponse).getMessageId()));
        }
    }

    private void injectSpanContextIntoMessageAttributes(
            IxmevoSpan span, Request request, Map<String, MessageAttributeValue> messageAttributes) {
        // Attribute entries in the query parameters are numbered from 1, and numbering starts one
        // past the attributes already in the map. With 2 existing attributes, the first injected
        // key is written as entry 3 and the next as entry 4.
        int messageAttributesListIndex = messageAttributes.size() + 1;

        Map<String, String> attributes = new HashMap<>();
        // The tracer writes its propagation keys into the plain map through the adapter; how many
        // keys it writes depends on the tracer.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));

        // append to the existing messageAttributes
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Map.put replaces any existing attribute that has the same key as an injected one.
            messageAttributes.put(e.getKey(),
                    new MessageAttributeValue().withDataType("String").withStringValue(e.getValue()));
        }

        // append to the original awsRequest,
        // so that values will be correctly sent during http request
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Each injected key becomes three parameters under one index: the name, the data type
            // "String" and the string value.
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.DataType",
                    "String");
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.StringValue", e.getValue());

            messageAttributesListIndex++;
        }
    }

    /**
     * Returns null for anything except a PublishRequest that has a topic ARN, which is what sends
     * getOperationName to its fallback.
     */
    private String getTopicName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PublishRequest) {
            String topicArn = ((PublishRequest) amazonWebServiceRequest).getTopicArn();
            if (topicArn != null) {
                return getTopicName(topicArn);
            }
        }

        return null;
    }

    private String getTopicName(String topicArn) {
        if (topicArn == null) {
            return null;
        }

        // For example, "a:b:c:orders" gives "orders". A string with no colon comes back whole,
        // because lastIndexOf returns -1 and the substring starts at 0.
        return topicArn.substring(topicArn.lastIndexOf(":") + 1);
    }

}
