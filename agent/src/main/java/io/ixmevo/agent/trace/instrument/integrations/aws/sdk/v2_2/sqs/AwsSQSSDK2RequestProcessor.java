/*
 * Traces SQS calls made through the AWS SDK v2 by tagging the span before the request goes out and
 * after the response comes back. processRequest picks its branch by request type: receives are
 * tagged as triggers, single and batch sends get their bodies (unless masked) and the span context
 * written into each message's attributes, and deletes get only the queue name. processResponse
 * then records message ids as trace links, incoming ones for receives and outgoing ones for sends.
 * Both the masking switch and the injection switch are read once per processor instance.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.sqs;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResultEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

/**
 * SDK v2 counterpart of the v1 SQS processor: sends tag their bodies and carry the span context in
 * their message attributes, receives are tagged as triggers with the incoming message ids.
 */
public class AwsSQSSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Read once when the processor is built, defaulting to false; when true, sends go out with
     * their message attributes untouched.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.sqs.traceinjection.disable", false);
    /**
     * When true, message bodies are left out of both the request tags and trigger.data, while
     * queue names and message ids are still tagged.
     */
    private final boolean MASK_MESSAGE = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.sqs.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "sqs";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SQS";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Messaging";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-SQS";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // Falls back to AWSServiceRequest for request types getQueueName does not handle, and when
        // the queue URL is null.
        String queueName = getQueueName(request);
        return queueName != null ? queueName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        // operation.type is tagged for every SQS request, whichever branch below runs.
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        if (request instanceof ReceiveMessageRequest) {
            String queueName = getQueueName(request);
            span.setTag("aws.sqs.queue.name", queueName);
            span.setTag("trigger.domainName", "Messaging");
            span.setTag("trigger.className", "AWS-SQS");
            // The trigger tags name this queue as the single operation, so the span reads as a
            // messaging trigger even before any message has arrived.
            span.setTag("trigger.operationNames", Arrays.asList(queueName));
        } else if (request instanceof SendMessageRequest) {
            SendMessageRequest sendMessageRequest = (SendMessageRequest) request;
            span.setTag("aws.sqs.queue.name", getQueueName(request));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sqs.message", sendMessageRequest.messageBody());
            }
            if (!DISABLE_TRACE_INJECTION) {
                // Injection happens here, before the SDK marshals the request, so the span context
                // travels in the attributes the receiver gets.
                injectSpanContextIntoMessageAttributes(span, sendMessageRequest,
                        sendMessageRequest.messageAttributes());
            }
        } else if (request instanceof SendMessageBatchRequest) {
            List<SendMessageBatchRequestEntry> entries = ((SendMessageBatchRequest) request).entries();
            span.setTag("aws.sqs.queue.name", getQueueName(request));
            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<String>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.messageBody());
                }
                span.setTag("aws.sqs.messages", messages);
            }
            if (!DISABLE_TRACE_INJECTION) {
                // Each entry gets the same span context, injected one entry at a time because each
                // entry holds its own attribute map.
                for (SendMessageBatchRequestEntry entry : entries) {
                    injectSpanContextIntoMessageAttributes(span, entry, entry.messageAttributes());
                }
            }
        } else if (request instanceof DeleteMessageRequest || request instanceof DeleteMessageBatchRequest) {
            // Deletes carry no bodies or attributes, so the queue name is their only tag.
            span.setTag("aws.sqs.queue.name", getQueueName(request));
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        if (response instanceof ReceiveMessageResponse) {
            List<Message> messageList = ((ReceiveMessageResponse) response).messages();
            // The body list is built only when unmasked; a null list marks the masked case for
            // both the loop and the tag below.
            List<String> messages = !MASK_MESSAGE ? new ArrayList<String>(messageList.size()) : null;
            List<String> traceLinks = new ArrayList<String>(messageList.size());
            for (Message message : messageList) {
                if (messages != null) {
                    messages.add(message.body());
                }
                // Ids are collected even when bodies are masked, so trace.links.incoming is set on
                // every receive response, as an empty list when no message arrived.
                traceLinks.add(message.messageId());
            }
            if (messages != null) {
                span.setTag("trigger.data", messages);
            }
            span.setTag("trace.links.incoming", traceLinks);
        } else if (response instanceof SendMessageResponse) {
            // A single send links to the one id SQS assigned to it.
            span.setTag("trace.links", Arrays.asList(((SendMessageResponse) response).messageId()));
        } else if (response instanceof SendMessageBatchResponse) {
            // Only the successful list is read, so entries SQS rejected get no trace link.
            List<SendMessageBatchResultEntry> successful = ((SendMessageBatchResponse) response).successful();
            List<String> traceLinks = new ArrayList<String>(successful.size());
            for (SendMessageBatchResultEntry entry : successful) {
                traceLinks.add(entry.messageId());
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    /**
     * v2 models are immutable, so the attributes are copied into a new map with the span context
     * added and written back into the request (or batch entry) field before it is marshalled.
     */
    private void injectSpanContextIntoMessageAttributes(IxmevoSpan span, Object requestOrEntry,
                                                        Map<String, MessageAttributeValue> messageAttributes) {
        Map<String, String> attributes = new HashMap<String, String>();
        // The tracer writes the context keys into this plain String map through the adapter, so
        // the loop below can turn them into SQS attributes.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));

        // Starting from a copy keeps the caller's own attributes; a context key that already
        // exists among them is overwritten by the new value.
        Map<String, MessageAttributeValue> newMessageAttributes =
                new HashMap<String, MessageAttributeValue>(messageAttributes);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Every context value is sent as an SQS attribute of data type String.
            newMessageAttributes.put(e.getKey(),
                    MessageAttributeValue.builder().dataType("String").stringValue(e.getValue()).build());
        }
        try {
            // The field is set by name on whichever request or entry was passed; if it cannot be
            // found or set, the catch below lets the send go on unchanged.
            ReflectionUtils.setObjectField(requestOrEntry, "messageAttributes", newMessageAttributes);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The message goes out without the span context
        }
    }

    /**
     * Only the five request types below yield a queue URL; any other type leaves it null, and so
     * does the result.
     */
    private String getQueueName(SdkRequest request) {
        String queueUrl = null;
        if (request instanceof ReceiveMessageRequest) {
            queueUrl = ((ReceiveMessageRequest) request).queueUrl();
        } else if (request instanceof SendMessageRequest) {
            queueUrl = ((SendMessageRequest) request).queueUrl();
        } else if (request instanceof SendMessageBatchRequest) {
            queueUrl = ((SendMessageBatchRequest) request).queueUrl();
        } else if (request instanceof DeleteMessageRequest) {
            queueUrl = ((DeleteMessageRequest) request).queueUrl();
        } else if (request instanceof DeleteMessageBatchRequest) {
            queueUrl = ((DeleteMessageBatchRequest) request).queueUrl();
        }
        // The last path segment of the queue URL is the queue name.
        return queueUrl != null ? queueUrl.substring(queueUrl.lastIndexOf("/") + 1) : null;
    }

}
