/*
 * Adds Amazon SQS details to spans around AWS SDK calls and carries the trace context inside
 * outgoing SQS messages. processRequest tags the span from the request and, for single and batch
 * sends, injects the current span context into each message's attributes; processResponse then
 * records the message IDs that the call returned. Both use the queue name, which getQueueName
 * takes from the last segment of the queue URL. Two system properties, read once per instance,
 * turn off the message body tags and the trace injection. Receive calls are marked as triggers,
 * and their response message IDs become incoming trace links, whereas send results become outgoing
 * ones.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.sqs;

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

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKUtils;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsSQSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * When true, outgoing messages keep their attributes as sent and no trace context is added, so
     * the consumer side cannot link its spans to this producer span.
     */
    private final boolean DISABLE_TRACE_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sqs.traceinjection.disable", false);

    /**
     * When true, message bodies are never copied into span tags, neither on send nor on receive.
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
    public String getDomainName(Request request) {
        return "Messaging";
    }

    @Override
    public String getClassName(Request request) {
        return "AWS-SQS";
    }

    @Override
    public String getOperationName(Request request) {
        // A known SQS request names its span after its queue, e.g. "orders"; any other request
        // type gets a null queue name and falls back to the fixed name.
        final String queueName = getQueueName(request);
        if (queueName != null) {
            return queueName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();

        span.setTag("operation.type",
                AwsSDKUtils.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // A receive call starts the consumer side, so it also gets trigger tags with the queue as
        // its single operation name.
        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            String queueName = getQueueName(request);
            span.setTag("aws.sqs.queue.name", queueName);
            span.setTag("trigger.domainName", "Messaging");
            span.setTag("trigger.className", "AWS-SQS");
            span.setTag("trigger.operationNames", Arrays.asList(queueName));
        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(request));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sqs.message", ((SendMessageRequest) amazonWebServiceRequest).getMessageBody());
            }
            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoMessageAttributes(span, request,
                        ((SendMessageRequest) amazonWebServiceRequest).getMessageAttributes(), "");
            }
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            SendMessageBatchRequest sendMessageBatchRequest = (SendMessageBatchRequest) amazonWebServiceRequest;
            List<SendMessageBatchRequestEntry> entries = sendMessageBatchRequest.getEntries();
            span.setTag("aws.sqs.queue.name", getQueueName(request));
            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<String>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.getMessageBody());
                }
                span.setTag("aws.sqs.messages", messages);
            }
            if (!DISABLE_TRACE_INJECTION) {
                // Prefixes are 1-based to match the entry numbering of batch parameters: the first
                // entry's keys go under "SendMessageBatchRequestEntry.1.MessageAttribute.N...",
                // the second's under "SendMessageBatchRequestEntry.2...".
                int entryIndex = 1;
                for (SendMessageBatchRequestEntry entry : entries) {
                    injectSpanContextIntoMessageAttributes(span, request, entry.getMessageAttributes(),
                            "SendMessageBatchRequestEntry." + (entryIndex++) + ".");
                }
            }
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(request));
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(request));
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        // The awsResponse is typed as Object, so each branch checks the concrete result type; any
        // other result leaves the span untouched.
        Object amazonWebServiceResponse = response.getAwsResponse();

        if (amazonWebServiceResponse instanceof ReceiveMessageResult) {
            List<Message> messageList = ((ReceiveMessageResult) amazonWebServiceResponse).getMessages();
            List<String> messages = !MASK_MESSAGE ? new ArrayList<String>(messageList.size()) : null;
            // Trace links are always collected, even when the bodies are masked, because the
            // message IDs are what connect the receiver to the sender's trace.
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
            span.setTag("trace.links.incoming", traceLinks);
        } else if (amazonWebServiceResponse instanceof SendMessageResult) {
            span.setTag("trace.links", Arrays.asList(((SendMessageResult) amazonWebServiceResponse).getMessageId()));
        } else if (amazonWebServiceResponse instanceof SendMessageBatchResult) {
            // Only entries that succeeded have a message ID; failed entries of the batch add no
            // trace link.
            List<SendMessageBatchResultEntry> sendMessageBatchResults =
                    ((SendMessageBatchResult) amazonWebServiceResponse).getSuccessful();
            List<String> traceLinks = new ArrayList<String>(sendMessageBatchResults.size());
            for (SendMessageBatchResultEntry sendMessageBatchResult : sendMessageBatchResults) {
                traceLinks.add(sendMessageBatchResult.getMessageId());
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    /**
     * Writes the span context into the message's attribute map and also as numbered query
     * parameters on the Request, so the outgoing parameter list carries the new attributes
     * alongside those already there.
     */
    private void injectSpanContextIntoMessageAttributes(IxmevoSpan span,
                                                        Request request,
                                                        Map<String, MessageAttributeValue> messageAttributes,
                                                        String messageAttributePrefix) {
        // Numbering continues after the existing attributes: with 2 attributes already present,
        // the first injected key becomes MessageAttribute.3, the next MessageAttribute.4. This
        // assumes the existing ones occupy 1..size.
        int messageAttributesListIndex = messageAttributes.size() + 1;
        Map<String, String> attributes = new HashMap<String, String>();
        // The tracer fills a plain string map through the adapter; each key/value pair then
        // becomes one String-typed SQS attribute.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));

        // First put the trace context into the message attributes
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            messageAttributes.put(
                    e.getKey(),
                    new MessageAttributeValue().withDataType("String").withStringValue(e.getValue()));
        }

        // Then add the trace context as request parameters after the existing message attributes
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            request.addParameter(
                    messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Name",
                    e.getKey());
            request.addParameter(
                    messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.DataType",
                    "String");
            request.addParameter(
                    messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.StringValue",
                    e.getValue());
            messageAttributesListIndex++;
        }
    }

    /**
     * Returns null for any request type other than receive, send, batch send, delete and batch
     * delete; getOperationName relies on that null to pick its fallback.
     */
    private String getQueueName(Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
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
        return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
    }

}
