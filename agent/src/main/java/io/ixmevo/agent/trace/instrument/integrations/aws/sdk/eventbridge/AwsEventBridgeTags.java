/*
 * Holds the single span tag key the EventBridge integration uses for entries.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.eventbridge;

public interface AwsEventBridgeTags {

    String ENTRIES = "aws.eventbridge.entries";

}
