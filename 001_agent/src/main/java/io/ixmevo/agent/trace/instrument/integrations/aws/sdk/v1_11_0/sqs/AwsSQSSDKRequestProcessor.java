package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.sqs;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records SQS calls. Sends tag message bodies and inject the span context; receives mark the span
 * as a trigger and collect incoming message ids.
 */
public class AwsSQSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * When true, sent messages carry no span context in their attributes.
     */
    private final boolean DISABLE_TRACE_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sqs.traceinjection.disable", false);
    /**
     * When true, message bodies stay off the span, both on sends and as trigger.data on receives.
     * Message ids are still recorded.
     */
    private final boolean MASK_MESSAGE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sqs.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSQS";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SQS";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-SQS";
    }

    /**
     * Uses the queue name from the request's queue URL. Other request types, or a missing URL,
     * fall back to the generic name.
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String queueName = getQueueName(request);
        if (queueName != null) {
            return queueName;
        }

        return "AWSServiceRequest";
    }

    /**
     * Lets the handler call this processor before marshalling too, where the context is injected.
     */
    @Override
    public String getServicePackageName() {
        return "sqs";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // A receive is tagged as a Messaging / AWS-SQS trigger, with the queue name as its only
        // operation name.
        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            String queueName = getQueueName(amazonWebServiceRequest);
            span.setTag("aws.sqs.queue.name", queueName);
            span.setTag("trigger.domainName", "Messaging");
            span.setTag("trigger.className", "AWS-SQS");
            span.setTag("trigger.operationNames", Arrays.asList(queueName));
        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sqs.message", ((SendMessageRequest) amazonWebServiceRequest).getMessageBody());
            }
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            SendMessageBatchRequest sendMessageBatchRequest = ((SendMessageBatchRequest) amazonWebServiceRequest);
            List<SendMessageBatchRequestEntry> entries = sendMessageBatchRequest.getEntries();

            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));

            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.getMessageBody());
                }
                span.setTag("aws.sqs.messages", messages);
            }
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        }
    }

    /**
     * Runs before marshalling: SQS requests are marshalled as JSON, so the span context has to be
     * in the request's message attributes before the body is built. Each batch entry gets its own
     * copy of the same span context.
     */
    @Override
    public void processRequest(IxmevoSpan span, AmazonWebServiceRequest amazonWebServiceRequest) {
        if (DISABLE_TRACE_INJECTION) {
            return;
        }
        if (amazonWebServiceRequest instanceof SendMessageRequest) {
            injectSpanContextIntoMessageAttributes(span,
                    ((SendMessageRequest) amazonWebServiceRequest).getMessageAttributes());
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            for (SendMessageBatchRequestEntry entry
                    : ((SendMessageBatchRequest) amazonWebServiceRequest).getEntries()) {
                injectSpanContextIntoMessageAttributes(span, entry.getMessageAttributes());
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();

        if (amazonWebServiceResponse instanceof ReceiveMessageResult) {
            List<Message> messageList = ((ReceiveMessageResult) amazonWebServiceResponse).getMessages();
            // Null means masked: no body list is built and trigger.data is not set.
            List<String> messages = !MASK_MESSAGE ? new ArrayList<String>(messageList.size()) : null;
            List<String> traceLinks = new ArrayList<String>(messageList.size());
            for (Message message : messageList) {
                if (messages != null) {
                    messages.add(message.getBody());
                }
                traceLinks.add(message.getMessageId());
            }

            if (messages != null) {
                span.setTag("trigger.data", messages);
            }

            // Ids are collected for every received message, whether or not bodies are masked. An
            // empty receive yields an empty list.
            span.setTag("trace.links.incoming", traceLinks);
        } else if (amazonWebServiceResponse instanceof SendMessageResult) {
            span.setTag("trace.links",
                    Arrays.asList(((SendMessageResult) amazonWebServiceResponse).getMessageId()));
        } else if (amazonWebServiceResponse instanceof SendMessageBatchResult) {
            // Only successful entries carry a message id, so failed entries produce no trace link.
            List<SendMessageBatchResultEntry> sendMessageBatchResults =
                    ((SendMessageBatchResult) amazonWebServiceResponse).getSuccessful();

            List<String> traceLinks = new ArrayList<String>(sendMessageBatchResults.size());
            for (SendMessageBatchResultEntry sendMessageBatchResult : sendMessageBatchResults) {
                traceLinks.add(sendMessageBatchResult.getMessageId());
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private void injectSpanContextIntoMessageAttributes(IxmevoSpan span,
                                                        Map<String, MessageAttributeValue> messageAttributes) {
        Map<String, String> attributes = new HashMap<>();
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));

        // append to the existing messageAttributes
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            messageAttributes.put(e.getKey(),
                    new MessageAttributeValue().withDataType("String").withStringValue(e.getValue()));
        }
    }

    private String getQueueName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            return getQueueName(((ReceiveMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            return getQueueName(((SendMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            return getQueueName(((SendMessageBatchRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            return getQueueName(((DeleteMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            return getQueueName(((DeleteMessageBatchRequest) amazonWebServiceRequest).getQueueUrl());
        }

        return null;
    }

    private String getQueueName(String queueUrl) {
        if (queueUrl == null) {
            return null;
        }

        // Takes the last path segment of the queue URL, e.g. a URL ending in /123456789012/orders
        // gives orders. With no slash, the whole string is returned.
        return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
    }

}
