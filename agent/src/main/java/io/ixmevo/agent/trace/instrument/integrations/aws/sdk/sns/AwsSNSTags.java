/*
 * Span tag keys for SNS: the topic name and the message.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.sns;

public interface AwsSNSTags {

    String TOPIC_NAME = "aws.sns.topic.name";
    String MESSAGE = "aws.sns.message";

}
