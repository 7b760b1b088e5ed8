/*
 * Span tag keys for Step Functions, all under the aws.sf prefix: state machine ARN and execution
 * name, input, ARN and start date.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.stepfunctions;

public interface AwsStepFunctionsTags {

    String STATE_MACHINE_ARN = "aws.sf.state_machine.arn";
    String EXECUTION_NAME = "aws.sf.execution.name";
    String EXECUTION_INPUT = "aws.sf.execution.input";
    String EXECUTION_ARN = "aws.sf.execution.arn";
    String EXECUTION_START_DATE = "aws.sf.execution.start_date";

}
