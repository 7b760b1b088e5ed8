/*
 * Turns AWS SDK v1 Kinesis Firehose PutRecord and PutRecordBatch calls into span data.
 * processRequest tags the operation type and the delivery stream name, and adds the raw record
 * bytes only when the unmask property is true. processResponse goes back to the original request
 * through the HTTP response and builds trace links from the endpoint's region, the response Date
 * header, the stream name and an MD5 of each record. Other Firehose operations get only the
 * operation type and the fallback operation name. The thread-local formatter lets concurrent
 * responses parse the Date header without sharing one SimpleDateFormat.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.firehose;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.PutRecordRequest;
import com.amazonaws.services.kinesisfirehose.model.Record;
import com.amazonaws.util.StringUtils;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AwsFirehoseSDKRequestProcessor
        implements AwsSDKRequestProcessor {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * SimpleDateFormat keeps parse state, so each thread gets its own instance. The pattern stops
     * at the seconds field and DateFormat.parse ignores trailing text, so any zone suffix in the
     * header is skipped and the fixed GMT zone applies instead.
     */
    private final ThreadLocal<DateFormat> threadLocalDateFormat =
            ThreadLocal.withInitial(() -> {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                return dateFormat;
            });
    /**
     * Defaults to false, so record payloads stay off the span unless the property is set.
     */
    private final boolean UNMASK_RECORD =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.firehose.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonKinesisFirehose";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Firehose";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "Stream";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-Firehose";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // Only the two put request types carry a stream name; every other request is named
        // AWSServiceRequest.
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

        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            span.setTag("aws.firehose.stream.name", getStreamName(amazonWebServiceRequest));

            if (UNMASK_RECORD) {
                // The tag holds the byte array behind the record's data buffer.
                span.setTag("aws.firehose.record",
                        ((PutRecordRequest) amazonWebServiceRequest).getRecord().getData().array());
            }
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            span.setTag("aws.firehose.stream.name", getStreamName(amazonWebServiceRequest));

            if (UNMASK_RECORD) {
                List<Record> recordList = ((PutRecordBatchRequest) amazonWebServiceRequest).getRecords();
                List<byte[]> records = new ArrayList<byte[]>(recordList.size());
                for (Record record : recordList) {
                    records.add(record.getData().array());
                }
                span.setTag("aws.firehose.records", records);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        // Links are built from the request's records plus the response headers; the typed result
        // body is not used.
        AmazonWebServiceRequest amazonWebServiceRequest = response.getHttpResponse().getRequest().getOriginalRequest();
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) amazonWebServiceRequest;
            List<String> traceLinks = generateTraceLinks(
                    response, putRecordRequest.getDeliveryStreamName(), putRecordRequest.getRecord().getData());
            if (traceLinks != null) {
                span.setTag("trace.links", traceLinks);
            }
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) amazonWebServiceRequest;
            // One list covers the whole batch. Each record adds its three links, so a batch of 4
            // records yields 12 links, and a record for which no links can be built adds nothing.
            // The tag is set even if the list ends up empty.
            List<String> traceLinks = new ArrayList<String>();
            for (Record record : putRecordBatchRequest.getRecords()) {
                List<String> traceLinkList = generateTraceLinks(
                        response, putRecordBatchRequest.getDeliveryStreamName(), record.getData());
                if (traceLinkList != null) {
                    traceLinks.addAll(traceLinkList);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private List<String> generateTraceLinks(Response response, String deliveryStreamName, ByteBuffer data) {
        String endpoint = response.getHttpResponse().getRequest().getEndpoint().getHost();
        // The region is the text between the first and second dots of the host. For host "x.r.y",
        // i1 is 1, i2 is 3 and the region is "r". A host with no second dot, or one that starts
        // with a dot, gives no links.
        int i1 = endpoint.indexOf(".");
        int i2 = endpoint.indexOf(".", i1 + 1);
        if (i1 > 0 && i2 > 0) {
            String region = endpoint.substring(i1 + 1, i2);
            String date = response.getHttpResponse().getHeader("Date");
            // Without a Date header there is no time base, so no links are produced.
            if (StringUtils.isNullOrEmpty(date)) {
                return null;
            }
            Date time = null;
            try {
                time = threadLocalDateFormat.get().parse(date);
            } catch (ParseException e) {
                logger.error("Unable to parse 'Date' header from AWS response", e);
            }
            if (time == null) {
                // When parsing fails, the time falls back to one second before now, so the three
                // seconds below run from now minus one to now plus one.
                time = new Date(System.currentTimeMillis() - 1000);
            }
            String dataHash = IOUtils.calculateMD5(data.array());
            // A null hash also means no links for this record.
            if (dataHash == null) {
                return null;
            }
            // Milliseconds are truncated to whole seconds. A time of 12345678 ms gives 12345, so
            // the three links use 12345, 12346 and 12347, each in the form
            // region:stream:seconds:hash.
            long timestampSecs1 = time.getTime() / 1000;
            long timestampSecs2 = timestampSecs1 + 1;
            long timestampSecs3 = timestampSecs1 + 2;
            List<String> traceLinks = new ArrayList<String>(3);
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs1 + ":" + dataHash);
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs2 + ":" + dataHash);
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs3 + ":" + dataHash);
            return traceLinks;
        }
        return null;
    }

    /**
     * Shared by getOperationName and the stream-name tags; it returns null for any request other
     * than the two put types.
     */
    private String getStreamName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            return ((PutRecordRequest) amazonWebServiceRequest).getDeliveryStreamName();
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            return ((PutRecordBatchRequest) amazonWebServiceRequest).getDeliveryStreamName();
        }
        return null;
    }

}
