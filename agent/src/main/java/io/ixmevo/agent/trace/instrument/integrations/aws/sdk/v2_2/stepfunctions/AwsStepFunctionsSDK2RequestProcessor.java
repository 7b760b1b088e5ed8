package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.stepfunctions;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessorHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.UUID;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;

/**
 * Processes AWS SDK requests of Step Functions.
 */
public class AwsStepFunctionsSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Both flags are read once per instance. By default, input is injected but not recorded on the
     * span.
     */
    private final boolean UNMASK_INPUT = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.stepfunctions.input.unmask", false);

    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.stepfunctions.traceinjection.disable", false);

    @Override
    public String getAwsServiceName() {
        return "sfn";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-StepFunctions";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "WorkFlow";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-StepFunctions";
    }

    /**
     * Operation name is StateMachine name
     *
     * @param request request
     * @return operation name
     */
    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String stateMachineName = getStateMachineName(request);
        if (stateMachineName != null) {
            return stateMachineName;
        }
        // Used when the request carries no state machine ARN.
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(
                        getNormalizedAwsServiceName(), request));

        String stateMachineARN = (String) AwsSDK2RequestProcessorHelper.getRequestParameter(request,
                "stateMachineArn");
        if (StringUtils.hasValue(stateMachineARN)) {
            span.setTag("aws.sf.state_machine.arn",
                    stateMachineARN);
        }

        String executionName = (String) AwsSDK2RequestProcessorHelper.getRequestParameter(request,
                "name");
        if (StringUtils.hasValue(executionName)) {
            span.setTag("aws.sf.execution.name", executionName);
        }

        String executionInput = (String) AwsSDK2RequestProcessorHelper.getRequestParameter(request,
                "input");
        if (StringUtils.hasValue(executionInput)) {
            // Injection runs before the input tag, so an unmasked input tag shows what is actually
            // sent, including the "_ixmevo" key.
            if (!DISABLE_TRACE_INJECTION) {
                executionInput = injectTraceLinkIntoInput(span, request, executionInput);
            }
            if (UNMASK_INPUT) {
                span.setTag("aws.sf.execution.input", executionInput);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response,
                                SdkHttpResponse httpResponse, ExecutionAttributes executionAttributes) {
        String executionArn = (String) AwsSDK2RequestProcessorHelper.getResponseParameter(response,
                "executionArn");
        if (StringUtils.hasValue(executionArn)) {
            span.setTag("aws.sf.execution.arn", executionArn);
        }
        // SDK v2 models hold the start date as an Instant.
        Object startDate = AwsSDK2RequestProcessorHelper.getResponseParameter(response,
                "startDate");
        if (startDate != null) {
            span.setTag("aws.sf.execution.start_date", startDate.toString());
        }
    }

    private String getStateMachineName(SdkRequest request) {
        String stateMachineArn = (String) AwsSDK2RequestProcessorHelper.getRequestParameter(request,
                "stateMachineArn");
        if (StringUtils.hasValue(stateMachineArn)) {
            // The name is the text after the last colon:
            // "arn:aws:states:eu-west-1:111122223333:stateMachine:Orders" gives "Orders".
            String[] stateMachineArnParts = stateMachineArn.split(":");
            return stateMachineArnParts[stateMachineArnParts.length - 1];
        }
        return null;
    }

    /**
     * Parses the input as a JSON object and adds a "_ixmevo" key holding a fresh UUID trace link
     * and step 0. It then writes the result back into the request. Input that is not a JSON
     * object, or a write that fails, leaves the request and span untouched and returns the
     * original input. Every Throwable is swallowed, so a bad input never fails the call.
     */
    private String injectTraceLinkIntoInput(IxmevoSpan span, SdkRequest request, String input) {
        try {
            JSONObject inputJsonObj = new JSONObject(input);
            JSONObject ixmevoTraceKey = new JSONObject();
            String traceLink = UUID.randomUUID().toString();
            ixmevoTraceKey.put("trace_link", traceLink);
            ixmevoTraceKey.put("step", 0);
            inputJsonObj.put("_ixmevo", ixmevoTraceKey);
            String processedInput = inputJsonObj.toString();
            // Link tags are set only when the rewritten input was stored, so the span never
            // reports a link the outgoing request lacks.
            if (AwsSDK2RequestProcessorHelper.setRequestParameter(request, "input", processedInput)) {
                input = processedInput;
                span.setTag("trace.links", Arrays.asList(traceLink));
                span.putProperty("IXMEVO::RESOURCE_TRACE_LINKS", Arrays.asList(traceLink));
            }
        } catch (Throwable ignore) {
            // Ignore if input cannot be manipulated
        }
        return input;
    }

}
