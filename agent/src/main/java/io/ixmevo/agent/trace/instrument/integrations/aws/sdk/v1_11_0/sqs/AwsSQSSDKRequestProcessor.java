/*
 * Traces Amazon SQS calls and links the senders of messages to their receivers. processRequest
 * tags the operation type and the queue name for receive, send, batch send, delete and batch
 * delete requests. It also marks receives as triggers, tags outgoing bodies unless masked, and
 * injects the span context into outgoing message attributes unless injection is disabled.
 * processResponse turns the message ids of receive and send results into trace links: incoming
 * links for receives, outgoing links for sends. It also tags received bodies as trigger data
 * unless masked. The queue name is the last path segment of the queue URL.
 */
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

public class AwsSQSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Defaults to false, so single and batch sends get the span context injected unless the
     * property disables it.
     */
    private final boolean DISABLE_TRACE_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.sqs.traceinjection.disable", false);
    /**
     * Defaults to false. When true, it hides outgoing bodies in processRequest and received bodies
     * in processResponse.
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

    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        // Falls back to a fixed name for request types that getQueueName does not handle or that
        // have no queue URL.
        String queueName = getQueueName(request);
        if (queueName != null) {
            return queueName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // A receive is treated as the trigger of the work that follows, so its domain, class and
        // queue are tagged under trigger keys. A null queue name still gives a one-element list
        // that holds null.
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

            if (!DISABLE_TRACE_INJECTION) {
                // An empty prefix places the attribute parameters at the top level, as a single
                // send needs.
                injectSpanContextIntoMessageAttributes(span, request,
                        ((SendMessageRequest) amazonWebServiceRequest).getMessageAttributes(), "");
            }
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            SendMessageBatchRequest sendMessageBatchRequest = ((SendMessageBatchRequest) amazonWebServiceRequest);
            List<SendMessageBatchRequestEntry> entries = sendMessageBatchRequest.getEntries();

            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));

            // The bodies keep entry order, so the i-th tagged message belongs to the i-th batch
            // entry.
            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.getMessageBody());
                }
                span.setTag("aws.sqs.messages", messages);
            }

            if (!DISABLE_TRACE_INJECTION) {
                // Entries are numbered from 1 in the prefix. The second entry's attributes, for
                // example, go under "SendMessageBatchRequestEntry.2.MessageAttribute.n". Every
                // entry gets the same span's context, because one span covers the whole batch.
                int entryIndex = 1;
                for (SendMessageBatchRequestEntry entry : entries) {
                    injectSpanContextIntoMessageAttributes(span, request,
                            entry.getMessageAttributes(), "SendMessageBatchRequestEntry." + entryIndex++ + ".");

                }
            }
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();

        if (amazonWebServiceResponse instanceof ReceiveMessageResult) {
            List<Message> messageList = ((ReceiveMessageResult) amazonWebServiceResponse).getMessages();
            // A null list stands for masking, which lets one loop build the body list and the link
            // list together.
            List<String> messages = !MASK_MESSAGE ? new ArrayList<String>(messageList.size()) : null;
            List<String> traceLinks = new ArrayList<String>(messageList.size());
            for (Message message : messageList) {
                if (messages != null) {
                    messages.add(message.getBody());
                }
                // These ids match the ones that send spans in this class record under trace.links,
                // which ties the receive to the sends.
                traceLinks.add(message.getMessageId());
            }

            if (messages != null) {
                span.setTag("trigger.data", messages);
            }

            span.setTag("trace.links.incoming", traceLinks);
        } else if (amazonWebServiceResponse instanceof SendMessageResult) {
            span.setTag("trace.links",
                    Arrays.asList(((SendMessageResult) amazonWebServiceResponse).getMessageId()));
        } else if (amazonWebServiceResponse instanceof SendMessageBatchResult) {
            // Only entries reported as successful are turned into trace links.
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
                                                        Request request,
                                                        Map<String, MessageAttributeValue> messageAttributes,
                                                        String messageAttributePrefix) {
        // Numbering starts one past the entry's existing attributes. With prefix
        // "SendMessageBatchRequestEntry.1." and one existing attribute, the first injected key is
        // written as "SendMessageBatchRequestEntry.1.MessageAttribute.2.Name".
        int messageAttributesListIndex = messageAttributes.size() + 1;

        Map<String, String> attributes = new HashMap<>();
        // The tracer writes its propagation keys into the plain map, which is then copied into
        // both the attribute map and the request parameters below.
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
            // Each key becomes three parameters under one index: the name, the data type "String"
            // and the value.
            request.addParameter(messageAttributePrefix + "MessageAttribute."
                    + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter(messageAttributePrefix + "MessageAttribute."
                    + messageAttributesListIndex +  ".Value.DataType", "String");
            request.addParameter(messageAttributePrefix + "MessageAttribute." +
                    messageAttributesListIndex +  ".Value.StringValue", e.getValue());

            messageAttributesListIndex++;
        }
    }

    /**
     * Each request type has its own getQueueUrl, so the types are cast one at a time. Any other
     * type returns null.
     */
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

        // For example, a URL ending in "/queue-a" gives "queue-a". A URL ending in "/" gives an
        // empty string, and one with no slash comes back whole.
        return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
    }

}
