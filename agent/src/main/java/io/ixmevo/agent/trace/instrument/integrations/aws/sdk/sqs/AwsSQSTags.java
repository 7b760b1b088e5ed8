/*
 * Span tag keys for SQS: queue name, a single message, and several messages.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.sqs;

public interface AwsSQSTags {

    String QUEUE_NAME = "aws.sqs.queue.name";
    String MESSAGE = "aws.sqs.message";
    String MESSAGES = "aws.sqs.messages";

}
