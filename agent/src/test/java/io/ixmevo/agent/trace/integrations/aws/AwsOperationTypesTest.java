package io.ixmevo.agent.trace.integrations.aws;

import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Operation types come from the bundled aws-sdk-operation-types.json: per-service exclusions, then verb patterns. */
class AwsOperationTypesTest {

    @Test
    void patternsTypeARequestByItsLeadingVerb() {
        assertEquals("READ", AwsSDKHelper.getOperationType("AWS-S3",
                software.amazon.awssdk.services.s3.model.GetObjectRequest.builder().build()));
        assertEquals("WRITE", AwsSDKHelper.getOperationType("AWS-SNS",
                new com.amazonaws.services.sns.model.PublishRequest()));
        assertEquals("DELETE", AwsSDKHelper.getOperationType("AWS-SQS",
                new com.amazonaws.services.sqs.model.DeleteMessageRequest()));
        assertEquals("EXECUTE", AwsSDKHelper.getOperationType("AWS-Lambda",
                new com.amazonaws.services.lambda.model.InvokeRequest()));
    }

    @Test
    void aServiceExclusionWinsOverThePatterns() {
        // "Subscribe" is a write by pattern, but reading a Kinesis shard is a read
        assertEquals("READ", AwsSDKHelper.getOperationType("AWS-Kinesis",
                software.amazon.awssdk.services.kinesis.model.SubscribeToShardRequest.builder().build()));
        assertEquals("WRITE", AwsSDKHelper.getOperationType("AWS-SNS",
                new com.amazonaws.services.sns.model.SubscribeRequest()));
        // No pattern knows "Transact"; only the DynamoDB exclusions type it
        assertEquals("READ", AwsSDKHelper.getOperationType("AWS-DynamoDB",
                new com.amazonaws.services.dynamodbv2.model.TransactGetItemsRequest()));
        assertEquals("", AwsSDKHelper.getOperationType("AWS-S3",
                new com.amazonaws.services.dynamodbv2.model.TransactGetItemsRequest()));
    }
}
