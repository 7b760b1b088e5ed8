/*
 * Span tag keys for Lambda calls: the function name and qualifier, plus the invocation type and
 * payload.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.lambda;

public interface AwsLambdaTags {

    String FUNCTION_NAME = "aws.lambda.name";
    String FUNCTION_QUALIFIER = "aws.lambda.qualifier";
    String INVOCATION_TYPE = "aws.lambda.invocation.type";
    String INVOCATION_PAYLOAD = "aws.lambda.invocation.payload";

}
