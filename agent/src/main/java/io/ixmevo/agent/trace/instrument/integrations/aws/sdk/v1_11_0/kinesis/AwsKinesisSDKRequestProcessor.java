/*
 * Turns AWS SDK v1 Kinesis calls into span data and trace links. For PutRecord and PutRecords,
 * processRequest tags the stream name, which generateTraceLink later reads back from the span, and
 * processResponse turns each returned shard id and sequence number into a link. For
 * GetShardIterator and GetRecords, request values are parked as span properties. processResponse
 * then combines them with the shard-iterator map kept by the base class, so processRequest must
 * run on the same span before processResponse. Other Kinesis operations get only the operation
 * type tag.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.kinesis;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.util.StringUtils;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.kinesis.BaseAwsKinesisSDKRequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Follows shard iterators across calls. GetShardIterator maps the returned iterator to its stream
 * name and shard id, and each GetRecords looks up and replaces that mapping, so its records can be
 * linked to the shard.
 */
public class AwsKinesisSDKRequestProcessor
     extends BaseAwsKinesisSDKRequestProcessor
     implements AwsSDKRequestProcessor {

    /**
     * Defaults to false, so record bytes are tagged only when the property is set to true.
     */
    private final boolean UNMASK_RECORD =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.kinesis.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonKinesis";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Kinesis";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "Stream";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-Kinesis";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // Only put requests name a stream here, so GetShardIterator, GetRecords and every other
        // call share the AWSServiceRequest name.
        String resourceName = getStreamName(amazonWebServiceRequest);
        if (resourceName != null) {
            return resourceName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // These span properties exist only to carry request data into processResponse: the shard
        // id and stream name for GetShardIterator and the iterator used for GetRecords.
        if (amazonWebServiceRequest instanceof GetShardIteratorRequest) {
            span.putProperty("IXMEVO::SHARD_ID",
                    ((GetShardIteratorRequest) amazonWebServiceRequest).getShardId());
            span.putProperty("IXMEVO::STREAM_NAME",
                    ((GetShardIteratorRequest) amazonWebServiceRequest).getStreamName());
        } else if (amazonWebServiceRequest instanceof GetRecordsRequest) {
            span.putProperty("IXMEVO::SHARD_ITERATOR",
                    ((GetRecordsRequest) amazonWebServiceRequest).getShardIterator());
        } else if (amazonWebServiceRequest instanceof PutRecordRequest) {
            span.setTag("aws.kinesis.stream.name", getStreamName(amazonWebServiceRequest));

            if (UNMASK_RECORD) {
                // The tag holds the byte array behind the record's data buffer.
                span.setTag("aws.kinesis.record", ((PutRecordRequest) amazonWebServiceRequest).getData().array());
            }
        } else if (amazonWebServiceRequest instanceof PutRecordsRequest) {
            span.setTag("aws.kinesis.stream.name", getStreamName(amazonWebServiceRequest));

            if (UNMASK_RECORD) {
                List<PutRecordsRequestEntry> putRecordsRequestEntries =
                        ((PutRecordsRequest) amazonWebServiceRequest).getRecords();
                List<byte[]> records = new ArrayList<byte[]>(putRecordsRequestEntries.size());
                for (PutRecordsRequestEntry putRecordsRequestEntry : putRecordsRequestEntries) {
                    records.add(putRecordsRequestEntry.getData().array());
                }
                span.setTag("aws.kinesis.records", records);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof GetShardIteratorResult) {
            GetShardIteratorResult getShardIteratorResult = (GetShardIteratorResult) amazonWebServiceResponse;
            String shardIterator = getShardIteratorResult.getShardIterator();
            String shardId = (String) span.getProperty("IXMEVO::SHARD_ID");
            String streamName = (String) span.getProperty("IXMEVO::STREAM_NAME");
            // Without a shard id there is nothing to map, so the returned iterator is not
            // recorded. A null stream name is still passed on to joinStreamName.
            if (shardId != null) {
                putShardId(shardIterator, joinStreamName(streamName, shardId));
            }
        } else if (amazonWebServiceResponse instanceof GetRecordsResult) {
            GetRecordsResult getRecordsResult = (GetRecordsResult) amazonWebServiceResponse;
            // This is null when processRequest did not see a GetRecords request on this span.
            String shardIterator = (String) span.getProperty("IXMEVO::SHARD_ITERATOR");
            String nextShardIterator = getRecordsResult.getNextShardIterator();
            String shardId = null;
            // The lookup gives back the joined stream-and-shard key stored for this iterator. If
            // no key is found, no trace.links tag is set at all.
            if (shardIterator != null) {
                shardId = removeShardIterator(shardIterator);
            }
            if (shardId != null) {
                // The next iterator inherits the same key, so a reader chaining GetRecords calls
                // keeps its shard from page to page. When the next iterator is null, nothing is
                // stored and the chain stops there.
                if (nextShardIterator != null) {
                    putShardId(nextShardIterator, shardId);
                }
                // The joined key is split back with the span passed in, and the returned part is
                // used as the shard id of each link.
                shardId = splitStreamName(span, shardId);

                // Because the tag is set after the loop, a page with no records still gets an
                // empty list.
                List<String> traceLinks = new ArrayList<String>();
                for (Record record : getRecordsResult.getRecords()) {
                    String traceLink = generateTraceLink(span, response, shardId, record.getSequenceNumber());
                    if (traceLink != null) {
                        traceLinks.add(traceLink);
                    }
                }
                span.setTag("trace.links", traceLinks);
            }
        } else if (amazonWebServiceResponse instanceof PutRecordResult) {
            PutRecordResult putRecordResult = (PutRecordResult) amazonWebServiceResponse;
            // A single put yields at most one link, and no tag is set when that link cannot be
            // built.
            String traceLink = generateTraceLink(
                    span, response, putRecordResult.getShardId(), putRecordResult.getSequenceNumber());
            if (traceLink != null) {
                span.setTag("trace.links", Arrays.asList(traceLink));
            }
        } else if (amazonWebServiceResponse instanceof PutRecordsResult) {
            PutRecordsResult putRecordsResult = (PutRecordsResult) amazonWebServiceResponse;
            List<String> traceLinks = new ArrayList<String>();
            List<PutRecordsResultEntry> putRecordsResults = putRecordsResult.getRecords();
            // Entries are walked in result order. An entry whose link is null is skipped, and the
            // tag is set even when every entry was skipped.
            for (PutRecordsResultEntry putRecordResult: putRecordsResults) {
                String traceLink = generateTraceLink(
                        span, response, putRecordResult.getShardId(), putRecordResult.getSequenceNumber());
                if (traceLink != null) {
                    traceLinks.add(traceLink);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    /**
     * The link format is region:stream:shard:sequence. The stream name is read back from the span
     * tag set for PutRecord, PutRecords and GetRecords; an absent or empty tag gives
     * null.
     */
    private String generateTraceLink(IxmevoSpan span, Response response, String shardId, String sequenceNumber) {
        String endpoint = response.getHttpResponse().getRequest().getEndpoint().getHost();
        int i1 = endpoint.indexOf(".");
        int i2 = endpoint.indexOf(".", i1 + 1);
        // The region is the text between the first two dots of the host: host "x.r.y" gives "r". A
        // host without two such dots, or one that starts with a dot, yields null.
        if (i1 > 0 && i2 > 0) {
            String region = endpoint.substring(i1 + 1, i2);
            String streamName = (String) span.getTag("aws.kinesis.stream.name");
            if (StringUtils.isNullOrEmpty(streamName)) {
                return null;
            }
            return region + ":" + streamName + ":" + shardId + ":" + sequenceNumber;
        }
        return null;
    }

    /**
     * Only the two put request types are recognised here; the GetShardIterator stream name travels
     * through span properties instead.
     */
    private String getStreamName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            return ((PutRecordRequest) amazonWebServiceRequest).getStreamName();
        } else if (amazonWebServiceRequest instanceof PutRecordsRequest) {
            return ((PutRecordsRequest) amazonWebServiceRequest).getStreamName();
        }
        return null;
    }

}
