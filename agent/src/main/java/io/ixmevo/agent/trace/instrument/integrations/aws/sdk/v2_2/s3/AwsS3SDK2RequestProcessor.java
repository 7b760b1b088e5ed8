/*
 * Tags spans for S3 object calls made through AWS SDK v2, using the bucket name as the operation
 * name. processRequest records bucket and object tags for five request types. processResponse
 * reads those same tags back from the span to build a trace link from the ETag header, so it
 * relies on processRequest having run first on that span. The S3 request id header, when present,
 * is also added as a trace link.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.s3;

import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public class AwsS3SDK2RequestProcessor implements AwsSDK2RequestProcessor {

    @Override
    public String getAwsServiceName() {
        return "s3";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-S3";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Storage";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-S3";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String bucketName = getBucketName(request);
        // For example, a GetObject on bucket "logs" yields the operation name "logs". Request
        // types that getBucketName does not handle yield "AWSServiceRequest".
        return bucketName != null ? bucketName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        if (request instanceof GetObjectRequest) {
            span.setTag("aws.s3.bucket.name", getBucketName(request));
            span.setTag("aws.s3.object.name", ((GetObjectRequest) request).key());
        } else if (request instanceof PutObjectRequest) {
            span.setTag("aws.s3.bucket.name", getBucketName(request));
            span.setTag("aws.s3.object.name", ((PutObjectRequest) request).key());
        } else if (request instanceof UploadPartRequest) {
            span.setTag("aws.s3.bucket.name", getBucketName(request));
            span.setTag("aws.s3.object.name", ((UploadPartRequest) request).key());
        } else if (request instanceof DeleteObjectRequest) {
            span.setTag("aws.s3.bucket.name", getBucketName(request));
            span.setTag("aws.s3.object.name", ((DeleteObjectRequest) request).key());
        } else if (request instanceof DeleteObjectsRequest) {
            span.setTag("aws.s3.bucket.name", getBucketName(request));
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        // At most two links are added: the request id and the ETag link.
        List<String> traceLinks = new ArrayList<String>(4);
        Optional<String> requestId = httpResponse.firstMatchingHeader("x-amz-request-id");
        if (requestId.isPresent()) {
            traceLinks.add(requestId.get());
        }
        Optional<String> etag = httpResponse.firstMatchingHeader("ETag");
        // Build trace link
        if (etag.isPresent()) {
            // These come from processRequest on the same span. If either is missing, no ETag link
            // is made.
            String bucketName = (String) span.getTag("aws.s3.bucket.name");
            String objectName = (String) span.getTag("aws.s3.object.name");
            if (bucketName != null && objectName != null) {
                // For example, bucket "logs", object "a.txt" and an ETag header value abc give the
                // link logs:a.txt:abc.
                String traceLink = bucketName + ":" + objectName + ":" + etag.get();
                traceLinks.add(traceLink);
            }
        }
        // The list is set even when it is empty, for instance when neither header is present.
        span.setTag("trace.links", traceLinks);
    }

    /**
     * Covers the same five request types as processRequest; anything else gives null.
     */
    private String getBucketName(SdkRequest request) {
        if (request instanceof GetObjectRequest) {
            return ((GetObjectRequest) request).bucket();
        } else if (request instanceof PutObjectRequest) {
            return ((PutObjectRequest) request).bucket();
        } else if (request instanceof UploadPartRequest) {
            return ((UploadPartRequest) request).bucket();
        } else if (request instanceof DeleteObjectRequest) {
            return ((DeleteObjectRequest) request).bucket();
        } else if (request instanceof DeleteObjectsRequest) {
            return ((DeleteObjectsRequest) request).bucket();
        } // else unknown request

        return null;
    }
}
