/*
 * Records AWS SDK v2 Kinesis calls on a tracing span and builds trace links of the form
 * region:stream:shard:sequence. Put requests tag the stream name, and the record bytes too when
 * the unmask property is on. Reads span a chain of calls: GetShardIterator stores the shard and
 * stream in span properties, and its response registers the returned iterator through the base
 * class's putShardId. Each later GetRecords looks up its iterator, registers the next iterator for
 * the following call, and links every record it receives. Request and response handling for one
 * call share data only through properties set on the same span.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.kinesis;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.kinesis.BaseAwsKinesisSDKRequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import software.amazon.awssdk.awscore.AwsExecutionAttribute;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.kinesis.model.GetRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.GetRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorRequest;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequestEntry;
import software.amazon.awssdk.services.kinesis.model.PutRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordsResultEntry;
import software.amazon.awssdk.services.kinesis.model.Record;

public class AwsKinesisSDK2RequestProcessor extends BaseAwsKinesisSDKRequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Defaults to false, so record payloads are only tagged when this property is enabled.
     */
    private final boolean UNMASK_RECORD = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.kinesis.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "kinesis";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Kinesis";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Stream";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return getNormalizedAwsServiceName();
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // A stream name comes only from put requests. GetShardIterator and GetRecords calls fall
        // back to "AWSServiceRequest", even though GetShardIteratorRequest carries a stream name.
        String streamName = getStreamName(request, executionAttributes);
        if (streamName != null) {
            return streamName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        if (request instanceof GetShardIteratorRequest) {
            GetShardIteratorRequest getShardIteratorRequest = (GetShardIteratorRequest) request;
            // Saved on the span so that processResponse for the same call can pair the returned
            // iterator with this shard and stream.
            span.putProperty("IXMEVO::SHARD_ID", getShardIteratorRequest.shardId());
            span.putProperty("IXMEVO::STREAM_NAME", getShardIteratorRequest.streamName());
        } else if (request instanceof GetRecordsRequest) {
            GetRecordsRequest getRecordsRequest = (GetRecordsRequest) request;
            // Kept so the response handler can find which shard this iterator was registered for.
            span.putProperty("IXMEVO::SHARD_ITERATOR", getRecordsRequest.shardIterator());
        } else if (request instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            span.setTag("aws.kinesis.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                span.setTag("aws.kinesis.record", putRecordRequest.data().asByteArray());
            }
        } else if (request instanceof PutRecordsRequest) {
            PutRecordsRequest putRecordsRequest = (PutRecordsRequest) request;
            span.setTag("aws.kinesis.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                List<PutRecordsRequestEntry> putRecordsRequestEntries = putRecordsRequest.records();
                // Sized to the batch so that each entry's payload fills one slot, in request
                // order.
                List<byte[]> records = new ArrayList<byte[]>(putRecordsRequestEntries.size());
                for (PutRecordsRequestEntry putRecordsRequestEntry : putRecordsRequestEntries) {
                    records.add(putRecordsRequestEntry.data().asByteArray());
                }
                span.setTag("aws.kinesis.records", records);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        if (response instanceof GetShardIteratorResponse) {
            GetShardIteratorResponse getShardIteratorResponse = (GetShardIteratorResponse) response;
            String shardIterator = getShardIteratorResponse.shardIterator();
            // The properties exist only when processRequest saw a GetShardIteratorRequest for this
            // span; if the shard id is missing, nothing is registered.
            String shardId = (String) span.getProperty("IXMEVO::SHARD_ID");
            String streamName = (String) span.getProperty("IXMEVO::STREAM_NAME");
            if (shardId != null) {
                // The iterator is the key, and the value joins the stream name with the shard id,
                // so a GetRecords call using this iterator can recover both.
                putShardId(shardIterator, joinStreamName(streamName, shardId));
            }
        }

        if (response instanceof GetRecordsResponse) {
            GetRecordsResponse getRecordsResponse = (GetRecordsResponse) response;
            String shardIterator = (String) span.getProperty("IXMEVO::SHARD_ITERATOR");
            String nextShardIterator = getRecordsResponse.nextShardIterator();
            String shardId = null;
            if (shardIterator != null) {
                // Gets the joined stream and shard value registered for the iterator this
                // GetRecords call consumed; an unknown iterator leaves shardId null, and then no
                // links are built.
                shardId = removeShardIterator(shardIterator);
            }
            if (shardId != null) {
                // Registers the next iterator under the same joined value to keep the chain going;
                // a null next iterator ends the chain for this shard.
                if (nextShardIterator != null) {
                    putShardId(nextShardIterator, shardId);
                }
                // Turns the joined value back into the shard id used in the link, working with
                // this span.
                shardId = splitStreamName(span, shardId);
                // One link per received record, in response order; the tag is set even when there
                // are no records.
                List<String> traceLinks = new ArrayList<String>();
                for (Record record : getRecordsResponse.records()) {
                    String traceLink = generateTraceLink(span, response, executionAttributes, shardId, record.sequenceNumber());
                    if (traceLink != null) {
                        traceLinks.add(traceLink);
                    }
                }
                span.setTag("trace.links", traceLinks);
            }
        } else if (response instanceof PutRecordResponse) {
            PutRecordResponse putRecordResult = (PutRecordResponse) response;
            // For a single put, the response supplies the shard and sequence number used in the
            // link.
            String traceLink = generateTraceLink(span, response, executionAttributes, putRecordResult.shardId(), putRecordResult.sequenceNumber());
            if (traceLink != null) {
                span.setTag("trace.links", Arrays.<String>asList(traceLink));
            }
        } else if (response instanceof PutRecordsResponse) {
            PutRecordsResponse putRecordsResult = (PutRecordsResponse) response;
            // One link per result entry; entries for which generateTraceLink returns null are
            // skipped.
            List<String> traceLinks = new ArrayList<String>();
            List<PutRecordsResultEntry> putRecordsResults = putRecordsResult.records();
            for (PutRecordsResultEntry putRecordResult : putRecordsResults) {
                String traceLink = generateTraceLink(span, response, executionAttributes, putRecordResult.shardId(), putRecordResult.sequenceNumber());
                if (traceLink != null) {
                    traceLinks.add(traceLink);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private String generateTraceLink(IxmevoSpan span, SdkResponse response, ExecutionAttributes executionAttributes,
                                     String shardId, String sequenceNumber) {
        // Depends on the SDK having set the region attribute for this execution.
        String region = executionAttributes.getAttribute(AwsExecutionAttribute.AWS_REGION).id();
        // Links depend on the stream-name tag, set for PutRecord, PutRecords and GetRecords;
        // without it no link is built.
        String streamName = (String) span.getTag("aws.kinesis.stream.name");
        if (StringUtils.isNullOrEmpty(streamName)) {
            return null;
        }

        // Example: region us-east-1, stream orders, shard shardId-000000000001 and sequence 4955
        // give "us-east-1:orders:shardId-000000000001:4955".
        return region + ":" + streamName + ":" + shardId + ":" + sequenceNumber;
    }

    /**
     * Only the two put requests yield a stream name; all others return null, which drives the
     * operation-name fallback.
     */
    private String getStreamName(SdkRequest request, ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            return putRecordRequest.streamName();
        } else if (request instanceof PutRecordsRequest) {
            PutRecordsRequest putRecordsRequest = (PutRecordsRequest) request;
            return putRecordsRequest.streamName();
        } else {
            return null;
        }
    }

}
