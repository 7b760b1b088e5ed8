/*
 * Span tag keys for S3 requests: the bucket name and the object name.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.s3;

public interface AwsS3Tags {

    String BUCKET_NAME = "aws.s3.bucket.name";
    String OBJECT_NAME = "aws.s3.object.name";

}
