/*
 * Tags AWS Step Functions calls made through the v1 SDK, reading request and response fields by
 * name through AwsSDKRequestProcessorHelper rather than typed getters. processRequest tags the
 * state machine ARN and execution name and, when input is present, can rewrite that input in the
 * outgoing request to carry a random trace link. The link goes into both a span tag and a span
 * property. processResponse adds the execution ARN and start date. The operation name is the state
 * machine's name, taken from the last ARN segment.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.stepfunctions;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Response;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessorHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class AwsStepFunctionsSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Defaults to false, so the execution input is never put on a span unless this property is
     * set; it is read once per processor instance.
     */
    private final boolean UNMASK_INPUT =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.stepfunctions.input.unmask", false);
    /**
     * Defaults to false, so trace-link injection into the execution input runs unless this
     * property turns it off.
     */
    private final boolean DISABLE_TRACE_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.stepfunctions.traceinjection.disable", false);

    @Override
    public String getAwsServiceName() {
        return "AWSStepFunctions";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-StepFunctions";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Workflow";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-StepFunctions";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        // Spans are named after the target state machine when the request carries an ARN, and
        // otherwise fall back to the generic name.
        String stateMachineName = getStateMachineName(request);
        if (stateMachineName != null) {
            return stateMachineName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public String getServicePackageName() {
        return "stepfunctions";
    }

    @Override
    public void processRequest(IxmevoSpan span, AmazonWebServiceRequest request) {
        // The operation type is derived from the normalized service name, not the raw SDK name.
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        // The field is read reflectively; a request type without it yields null, and hasValue
        // skips the tag.
        String stateMachineARN =
                (String) AwsSDKRequestProcessorHelper.getRequestParameter(request, "stateMachineArn");
        if (StringUtils.hasValue(stateMachineARN)) {
            span.setTag("aws.sf.state_machine.arn", stateMachineARN);
        }
        String executionName =
                (String) AwsSDKRequestProcessorHelper.getRequestParameter(request, "name");
        if (StringUtils.hasValue(executionName)) {
            span.setTag("aws.sf.execution.name", executionName);
        }
        String executionInput =
                (String) AwsSDKRequestProcessorHelper.getRequestParameter(request, "input");
        // Injection runs before tagging, so an unmasked input tag shows the rewritten input,
        // including the "_ixmevo" key.
        if (StringUtils.hasValue(executionInput)) {
            if (!DISABLE_TRACE_INJECTION) {
                executionInput = injectTraceLinkIntoInput(span, request, executionInput);
            }
            if (UNMASK_INPUT) {
                span.setTag("aws.sf.execution.input", executionInput);
            }
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        // Both response fields are read reflectively, so a response type lacking either simply
        // leaves that tag off.
        String executionArn =
                (String) AwsSDKRequestProcessorHelper.getResponseParameter(response, "executionArn");
        if (StringUtils.hasValue(executionArn)) {
            span.setTag("aws.sf.execution.arn", executionArn);
        }
        Date startDate =
                (Date) AwsSDKRequestProcessorHelper.getResponseParameter(response, "startDate");
        if (startDate != null) {
            // Date.toString gives the JVM's default text form, which includes the local time zone,
            // not an ISO timestamp.
            span.setTag("aws.sf.execution.start_date", startDate.toString());
        }
    }

    /**
     * Returns the text after the last colon, e.g.
     * "arn:aws:states:us-east-1:123:stateMachine:Orders" gives "Orders"; returns null when there
     * is no ARN.
     */
    private String getStateMachineName(AmazonWebServiceRequest request) {
        String stateMachineArn =
                (String) AwsSDKRequestProcessorHelper.getRequestParameter(request, "stateMachineArn");
        if (StringUtils.hasValue(stateMachineArn)) {
            String[] stateMachineArnParts = stateMachineArn.split(":");
            return stateMachineArnParts[stateMachineArnParts.length - 1];
        }
        return null;
    }

    /**
     * Input that is not a JSON object makes the parse throw, and the original input is returned
     * unchanged. Any existing "_ixmevo" key is overwritten, and step starts at 0.
     */
    private String injectTraceLinkIntoInput(IxmevoSpan span, AmazonWebServiceRequest request, String input) {
        try {
            // Parsing first means non-object input leaves the request untouched and produces no
            // trace-link tags.
            JSONObject inputJsonObj = new JSONObject(input);
            JSONObject ixmevoTraceKey = new JSONObject();
            // A new random UUID per call, so each execution start gets its own link.
            String traceLink = UUID.randomUUID().toString();
            ixmevoTraceKey.put("trace_link", traceLink);
            ixmevoTraceKey.put("step", 0);
            inputJsonObj.put("_ixmevo", ixmevoTraceKey);
            String processedInput = inputJsonObj.toString();
            // The tags are set only if the rewritten input was actually written back into the
            // request, so a trace link is never recorded for input that was sent unchanged; on
            // failure the original string is returned.
            if (AwsSDKRequestProcessorHelper.setRequestParameter(request, "input", processedInput)) {
                input = processedInput;
                span.setTag("trace.links", Arrays.asList(traceLink));
                span.putProperty("IXMEVO::RESOURCE_TRACE_LINKS", Arrays.asList(traceLink));
            }
        } catch (Throwable e) {
            // Skip
        }
        return input;
    }

}
