/*
 * Turns AWS SDK v1 EventBridge calls into span data. processRequest tags every call with an
 * operation type and, for PutEvents, adds a summary of each entry and the set of detail types as
 * resource names. processResponse reads the PutEvents result and tags the returned event ids as
 * trace links. getOperationName and processRequest both work from the same request entry list. The
 * mask flag, read when the processor is built, decides whether entry detail bodies reach the span.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.eventbridge;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.eventbridge.model.PutEventsRequest;
import com.amazonaws.services.eventbridge.model.PutEventsRequestEntry;
import com.amazonaws.services.eventbridge.model.PutEventsResult;
import com.amazonaws.services.eventbridge.model.PutEventsResultEntry;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.eventbridge.AwsEventBridgeEntry;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AwsEventBridgeSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Fallback operation name, used whenever the request entries do not name exactly one event
     * bus.
     */
    public static final String EVENT_BRIDGE_REQUEST = "AWSEventBridgeRequest";
    /**
     * Read once when the processor is built and defaults to false, so entry detail bodies are
     * recorded unless the property is set to true.
     */
    private final boolean MASK_DETAIL =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.eventbridge.detail.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonEventBridge";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-EventBridge";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-EventBridge";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // Two entries both on bus "a" give "a". Entries on "a" and "b", an empty entry list or a
        // non-PutEvents request all give the fallback name.
        return getEventBusName(amazonWebServiceRequest).orElse(EVENT_BRIDGE_REQUEST);
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        if (amazonWebServiceRequest instanceof PutEventsRequest) {
            List<PutEventsRequestEntry> entries = ((PutEventsRequest) amazonWebServiceRequest).getEntries();
            // A request with no entry list ends up with only the operation type tag.
            if (entries != null) {
                // The summaries are collected into a set, so the entry order of the request is not
                // kept.
                span.setTag("aws.eventbridge.entries",
                        (Object) entries.parallelStream()
                                .map(this::createEntry)
                                .collect(Collectors.toSet()));
                // Detail types are deduplicated: three entries with types X, X and Y give the
                // two-element set {X, Y}.
                span.putProperty("IXMEVO::RESOURCE_NAMES",
                        entries.parallelStream()
                        .map(PutEventsRequestEntry::getDetailType)
                        .collect(Collectors.toSet()));
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();

        if (amazonWebServiceResponse instanceof PutEventsResult) {
            PutEventsResult putEventsResult = (PutEventsResult) amazonWebServiceResponse;
            List<PutEventsResultEntry> entries = putEventsResult.getEntries();
            if (entries != null) {
                // toList keeps encounter order even on a parallel stream, so the ids line up with
                // the result entries, and an entry with no event id contributes a null element.
                List<String> eventIdList = entries.parallelStream()
                        .map(PutEventsResultEntry::getEventId)
                        .collect(Collectors.toList());

                span.setTag("trace.links", eventIdList);
            }
        }
    }

    private AwsEventBridgeEntry createEntry(PutEventsRequestEntry entry) {
        return new AwsEventBridgeEntry()
                .setEventBusName(entry.getEventBusName())
                .setDetailType(entry.getDetailType())
                .setDetail(MASK_DETAIL ? null : entry.getDetail())
                .setResources(entry.getResources())
                .setSource(entry.getSource())
                .setTimestamp(entry.getTime() != null ? entry.getTime().getTime() : null);
    }

    private Optional<String> getEventBusName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PutEventsRequest) {
            List<PutEventsRequestEntry> entries = ((PutEventsRequest) amazonWebServiceRequest).getEntries();
            if (entries != null) {
                Set<String> uniqueEventBusNames = entries.parallelStream()
                        .map(PutEventsRequestEntry::getEventBusName)
                        .collect(Collectors.toSet());
                // ofNullable covers the case where the single collected value is a null bus name,
                // which then also leads to the fallback.
                if (uniqueEventBusNames.size() == 1) {
                    return Optional.ofNullable(uniqueEventBusNames.iterator().next());
                }
            }
        }
        return Optional.empty();
    }

}
