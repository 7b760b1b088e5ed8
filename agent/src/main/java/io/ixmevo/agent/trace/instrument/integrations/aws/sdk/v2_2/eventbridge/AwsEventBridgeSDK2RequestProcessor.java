/*
 * Records AWS SDK v2 EventBridge calls on a tracing span. The operation name is the one event bus
 * name shared by every PutEvents entry, or EVENT_BRIDGE_REQUEST when the entries name several
 * buses or none. processRequest converts each PutEvents entry into an AwsEventBridgeEntry for a
 * span tag and stores the entries' detail types as the span's resource names. processResponse tags
 * the returned event ids as trace links. The only per-instance state is the detail-mask flag, read
 * once when the instance is built.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.eventbridge;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.eventbridge.AwsEventBridgeEntry;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequest;
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequestEntry;
import software.amazon.awssdk.services.eventbridge.model.PutEventsResponse;
import software.amazon.awssdk.services.eventbridge.model.PutEventsResultEntry;

public class AwsEventBridgeSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    public static final String EVENT_BRIDGE_REQUEST = "AWSEventBridgeRequest";

    /**
     * Read once per instance from the agent property, defaulting to false; when true, createEntry
     * leaves the event detail body out of the tag.
     */
    private final boolean MASK_DETAIL = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.eventbridge.detail.mask", false);

    @Override
    public String getAwsServiceName() {
        return "eventbridge";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-EventBridge";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Messaging";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return getNormalizedAwsServiceName();
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // getEventBusName is empty for mixed or missing bus names, so such calls fall back to the
        // constant.
        return getEventBusName(request).orElse(EVENT_BRIDGE_REQUEST);
    }

    private AwsEventBridgeEntry createEntry(PutEventsRequestEntry putEventsRequestEntry) {
        // Copies the entry field by field; a null event time stays null instead of being converted
        // to epoch milliseconds.
        return new AwsEventBridgeEntry()
                .setEventBusName(putEventsRequestEntry.eventBusName())
                .setDetailType(putEventsRequestEntry.detailType())
                .setDetail(MASK_DETAIL ? null : putEventsRequestEntry.detail())
                .setResources(putEventsRequestEntry.resources())
                .setSource(putEventsRequestEntry.source())
                .setTimestamp(putEventsRequestEntry.time() != null ? putEventsRequestEntry.time().toEpochMilli() : null);

    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        if (request instanceof PutEventsRequest) {
            PutEventsRequest putEventsRequest = (PutEventsRequest) request;
            List<PutEventsRequestEntry> putEventsRequestEntries = putEventsRequest.entries();
            if (putEventsRequestEntries != null) {
                // Collecting into a Set drops entries that AwsEventBridgeEntry treats as equal,
                // and the parallel stream gives no order.
                span.setTag("aws.eventbridge.entries",
                        putEventsRequestEntries.parallelStream().map(this::createEntry)
                                .collect(Collectors.toSet()));
                // Duplicate detail types collapse to one resource name; an entry without a detail
                // type adds a null element.
                span.putProperty("IXMEVO::RESOURCE_NAMES",
                        putEventsRequestEntries.parallelStream().map(PutEventsRequestEntry::detailType).
                                collect(Collectors.toSet()));
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        if (response instanceof PutEventsResponse) {
            PutEventsResponse putEventsResponse = (PutEventsResponse) response;
            List<PutEventsResultEntry> putEventsResultEntries = putEventsResponse.entries();
            if (putEventsResultEntries != null) {
                // The parallel stream still keeps the response order in the list, and duplicate or
                // null ids are kept too.
                List<String> traceList = putEventsResultEntries.parallelStream()
                        .map(PutEventsResultEntry::eventId)
                        .collect(Collectors.toList());
                span.setTag("trace.links", traceList);
            }
        }
    }

    private Optional<String> getEventBusName(SdkRequest request) {
        if (request instanceof PutEventsRequest) {
            PutEventsRequest putEventsRequest = (PutEventsRequest) request;
            List<PutEventsRequestEntry> putEventsRequestEntries = putEventsRequest.entries();
            if (putEventsRequestEntries != null) {
                Set<String> uniqueEventBusNames = putEventsRequestEntries.parallelStream()
                        .map(PutEventsRequestEntry::eventBusName).collect(Collectors.toSet());
                // Example: buses "a","a" give {"a"} and return "a"; "a","b" give size 2 and return
                // empty; no entries give size 0 and return empty; entries with no bus give {null},
                // which ofNullable turns into empty.
                if (uniqueEventBusNames.size() == 1) {
                    return Optional.ofNullable(uniqueEventBusNames.iterator().next());
                }
            }
        }
        return Optional.empty();
    }

}
