/*
 * Span tag keys for the Firehose integration: stream name, record and records.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.firehose;

public interface AwsFirehoseTags {

    String STREAM_NAME = "aws.firehose.stream.name";
    String RECORD = "aws.firehose.record";
    String RECORDS = "aws.firehose.records";

}
