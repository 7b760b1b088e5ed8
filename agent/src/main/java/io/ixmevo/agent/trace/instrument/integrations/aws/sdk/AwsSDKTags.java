/*
 * Constant tag keys for the AWS service name and request name.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

public interface AwsSDKTags {

    String SERVICE_NAME = "aws.service.name";
    String REQUEST_NAME = "aws.request.name";

}
