/*
 * Records AWS SDK v2 Firehose PutRecord and PutRecordBatch calls on a tracing span. The delivery
 * stream name becomes the operation name and a span tag, and raw record bytes are tagged only when
 * the unmask property is on. After the response, each record produces three candidate link strings
 * of the form region:stream:second:MD5. The seconds are the second of the response's Date header
 * and the two seconds after it. Each thread parses the Date header with its own date formatter,
 * held in a ThreadLocal.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.firehose;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import software.amazon.awssdk.awscore.AwsExecutionAttribute;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.firehose.model.PutRecordBatchRequest;
import software.amazon.awssdk.services.firehose.model.PutRecordRequest;
import software.amazon.awssdk.services.firehose.model.Record;

public class AwsFirehoseSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, fixed to GMT and
     * English day and month names. DateFormat.parse(String) need not consume the whole input, so
     * text after the seconds, such as a zone suffix, is ignored.
     */
    private final ThreadLocal<DateFormat> threadLocalDateFormat = ThreadLocal
            .withInitial(() -> {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format;
            });

    /**
     * Defaults to false, so record payloads stay off the span unless this property is enabled.
     */
    private final boolean UNMASK_RECORD = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.firehose.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "firehose";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Firehose";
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
        // Only the two put requests yield a stream name; every other request is named by the
        // generic fallback.
        String streamName = getStreamName(request, executionAttributes);
        if (streamName != null) {
            return streamName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        if (request instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            span.setTag("aws.firehose.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                // The tag holds the full record payload as a byte array.
                span.setTag("aws.firehose.record", putRecordRequest.record().data().asByteArray());
            }
        } else if (request instanceof PutRecordBatchRequest) {
            PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) request;
            span.setTag("aws.firehose.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                List<Record> recordList = putRecordBatchRequest.records();
                // Sized to the batch so that each record's bytes fill one slot, in request order.
                List<byte[]> records = new ArrayList<byte[]>(recordList.size());
                for (Record record : recordList) {
                    records.add(record.data().asByteArray());
                }
                span.setTag("aws.firehose.records", records);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            // A single record yields three links, or null when the response has no Date header or
            // hashing fails; in that case the tag is not set.
            List<String> traceLinks = generateTraceLinks(response, httpResponse, executionAttributes,
                    putRecordRequest.deliveryStreamName(), putRecordRequest.record().data());
            if (traceLinks != null) {
                span.setTag("trace.links", traceLinks);
            }
        } else if (request instanceof PutRecordBatchRequest) {
            PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) request;
            // Each batch record adds its own three links, so n records give at most 3n strings.
            // The tag is set even when the list ends up empty.
            List<String> traceLinks = new ArrayList<String>();
            for (Record record : putRecordBatchRequest.records()) {
                List<String> traceLinkList = generateTraceLinks(response, httpResponse, executionAttributes,
                        putRecordBatchRequest.deliveryStreamName(), record.data());
                if (traceLinkList != null) {
                    traceLinks.addAll(traceLinkList);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private List<String> generateTraceLinks(SdkResponse response, SdkHttpResponse httpResponse,
                                            ExecutionAttributes executionAttributes,
                                            String deliveryStreamName,
                                            SdkBytes data) {
        // Depends on the SDK having set the region attribute for this execution.
        String region = executionAttributes.getAttribute(AwsExecutionAttribute.AWS_REGION).id();
        String date = httpResponse.firstMatchingHeader("Date").orElse(null);
        // Without a Date header no time can be anchored, so no links are built.
        if (StringUtils.isNullOrEmpty(date)) {
            return null;
        }

        Date time = null;
        try {
            time = threadLocalDateFormat.get().parse(date);
        } catch (ParseException e) {
            logger.error("Unable to parse 'Date' header from AWS response", e);
        }
        // When parsing fails, the time falls back to one second before the current clock.
        if (time == null) {
            time = new Date(System.currentTimeMillis() - 1000);
        }

        // The MD5 of the record payload ties each link to that record's content; a null hash means
        // no links.
        String dataHash = IOUtils.calculateMD5(data.asByteArray());
        if (dataHash == null) {
            return null;
        }

        // Example: a parsed time of 5500 ms gives seconds 5, 6 and 7, so the links are
        // region:stream:5:hash, region:stream:6:hash and region:stream:7:hash.
        long timestampSecs1 = time.getTime() / 1000;
        long timestampSecs2 = timestampSecs1 + 1;
        long timestampSecs3 = timestampSecs1 + 2;
        List<String> traceLinks = new ArrayList<String>(3);
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs1 + ":" + dataHash);
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs2 + ":" + dataHash);
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs3 + ":" + dataHash);
        return traceLinks;
    }

    /**
     * Returns null for any request that is neither PutRecord nor PutRecordBatch.
     */
    private String getStreamName(SdkRequest request, ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            return putRecordRequest.deliveryStreamName();
        } else if (request instanceof PutRecordBatchRequest) {
            PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) request;
            return putRecordBatchRequest.deliveryStreamName();
        } else {
            return null;
        }
    }

}
