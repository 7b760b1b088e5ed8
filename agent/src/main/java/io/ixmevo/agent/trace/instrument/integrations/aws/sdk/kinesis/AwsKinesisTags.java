/*
 * Span tag keys for Kinesis; STREAM_NAME has the same string that splitStreamName sets as a
 * literal.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.kinesis;

public interface AwsKinesisTags {

    String STREAM_NAME = "aws.kinesis.stream.name";
    String RECORD = "aws.kinesis.record";
    String RECORDS = "aws.kinesis.records";

}
