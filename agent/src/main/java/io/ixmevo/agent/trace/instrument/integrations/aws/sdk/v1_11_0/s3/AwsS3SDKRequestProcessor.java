/*
 * Tags tracing spans for AWS SDK v1 S3 calls with the bucket and object key, and builds trace
 * links from the response. For eight request types, processRequest tags the bucket, and for all
 * but the multi-object delete also the key. processResponse reads those tags back from the same
 * span, so it only yields the ETag-based link if processRequest ran first. getBucketName drives
 * both the bucket tag and the operation name, falling back to a generic name when no bucket is
 * known.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.s3;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.s3.model.AbstractPutObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.SelectObjectContentRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;

import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.List;

public class AwsS3SDKRequestProcessor implements AwsSDKRequestProcessor {

    @Override
    public String getAwsServiceName() {
        return "Amazon S3";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-S3";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Storage";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-S3";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        // The operation name is the bucket, so spans of different buckets are told apart; unknown
        // request types get the generic name.
        String bucketName = getBucketName(request);
        if (bucketName != null) {
            return bucketName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));
        // If a referenced S3 model class can't be loaded at runtime, the NoClassDefFoundError is
        // swallowed and the remaining tags are simply not set.
        try {
            if (amazonWebServiceRequest instanceof GetObjectRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((GetObjectRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof AbstractPutObjectRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((AbstractPutObjectRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof InitiateMultipartUploadRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((InitiateMultipartUploadRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof UploadPartRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((UploadPartRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof DeleteObjectRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((DeleteObjectRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof DeleteObjectsRequest) {
                // Only the bucket is tagged here, because this request names several keys; without
                // an object tag, processResponse adds no ETag link for it.
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
            } else if (amazonWebServiceRequest instanceof DeleteVersionRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((DeleteVersionRequest) amazonWebServiceRequest).getKey());
            } else if (amazonWebServiceRequest instanceof SelectObjectContentRequest) {
                span.setTag("aws.s3.bucket.name", getBucketName(amazonWebServiceRequest));
                span.setTag("aws.s3.object.name", ((SelectObjectContentRequest) amazonWebServiceRequest).getKey());
            }
        } catch (NoClassDefFoundError ignored) {
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        // At most two links are ever added: the request id and the bucket/key/ETag link.
        List<String> traceLinks = new ArrayList<>(4);
        // The S3 request id comes first in the list when the header is present.
        String requestId = response.getHttpResponse().getHeader("x-amz-request-id");
        if (requestId != null) {
            traceLinks.add(requestId);
        }
        String etag = response.getHttpResponse().getHeader("ETag");
        // These tags exist only if processRequest matched one of its request types on this span;
        // otherwise they read as null.
        String bucketName = (String) span.getTag("aws.s3.bucket.name");
        String objectName = (String) span.getTag("aws.s3.object.name");
        if (etag != null && bucketName != null && objectName != null) {
            // For example, bucket "logs", key "a/b.txt" and ETag "abc" give the link
            // "logs:a/b.txt:abc".
            String traceLink = bucketName + ":" + objectName + ":" + etag;
            traceLinks.add(traceLink);
        }
        // Set even when empty, so every S3 span carries a trace.links tag.
        span.setTag("trace.links", traceLinks);
    }

    /**
     * Checks the same request types in the same order as processRequest, and returns null for any
     * other type or when a model class fails to load.
     */
    private String getBucketName(AmazonWebServiceRequest amazonWebServiceRequest) {
        try {
            if (amazonWebServiceRequest instanceof GetObjectRequest) {
                return ((GetObjectRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof AbstractPutObjectRequest) {
                return ((AbstractPutObjectRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof InitiateMultipartUploadRequest) {
                return ((InitiateMultipartUploadRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof UploadPartRequest) {
                return ((UploadPartRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof DeleteObjectRequest) {
                return ((DeleteObjectRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof DeleteObjectsRequest) {
                return ((DeleteObjectsRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof DeleteVersionRequest) {
                return ((DeleteVersionRequest) amazonWebServiceRequest).getBucketName();
            } else if (amazonWebServiceRequest instanceof SelectObjectContentRequest) {
                return ((SelectObjectContentRequest) amazonWebServiceRequest).getBucketName();
            }
        } catch (NoClassDefFoundError ignored) {
        }
        // Null here makes getOperationName fall back to the generic operation name.
        return null;
    }

}
