/*
 * Traces AWS SDK v2 calls as an SDK execution interceptor. beforeExecution starts and tags a span,
 * lets the matching per-service processor add request data, and stores the span in the execution
 * attributes. afterExecution or onExecutionFailure then fetches the span, lets the processor add
 * response or error data, finishes it, and notifies AwsSDKInterceptorManager. Processors are
 * discovered once, when the class loads, and enablement is decided once per interceptor instance.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.TraceInstrumentSupport;
import io.ixmevo.agent.trace.integrations.aws.sdk.intercept.AwsSDKInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttribute;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.http.SdkHttpResponse;

public class IxmevoTraceableExecutionInterceptor implements ExecutionInterceptor {

    public static final String AWS_SDK_DOMAIN_NAME = "AWS";
    public static final String AWS_SDK_CLASS_NAME = "AWSService";
    public static final String AWS_SDK_OPERATION_NAME = "AWSServiceRequest";

    /**
     * Carries the span from beforeExecution to the later callbacks of the same execution, since
     * the span is not kept active between them.
     */
    private static final ExecutionAttribute<IxmevoSpan>
            IXMEVO_SPAN_EXECUTION_ATTRIBUTE = new ExecutionAttribute<IxmevoSpan>("IXMEVO::SPAN");

    /**
     * Each processor is registered under both its raw and its normalized service name.
     * beforeExecution looks up the lower-cased SDK name, while the later callbacks look up the tag
     * value, which is the normalized name once a processor matched. A later processor with the
     * same name replaces an earlier one.
     */
    private static final Map<String, AwsSDK2RequestProcessor> awsSDKRequestProcessorMap
            = new HashMap<String, AwsSDK2RequestProcessor>();

    static {
        for (AwsSDK2RequestProcessor processor : InstanceDiscovery.instancesOf(AwsSDK2RequestProcessor.class)) {
            awsSDKRequestProcessorMap.put(processor.getAwsServiceName(), processor);
            awsSDKRequestProcessorMap.put(processor.getNormalizedAwsServiceName(), processor);
        }
    }

    private final IxmevoTracer tracer = TraceSupport.getTracer();

    /**
     * Computed once at construction, so later property changes do not affect this instance.
     */
    private final boolean enabled = isEnabled();

    /**
     * The global trace instrumentation switch wins. Next, an explicit
     * ixmevo.agent.trace.integrations.aws.disable value decides. Only when that is unset does the
     * general integrations flag apply, and it defaults to false, which means enabled.
     */
    private boolean isEnabled() {
        if (!TraceInstrumentSupport.TRACE_INSTRUMENT_ENABLED) {
            return false;
        }

        Boolean disabled = PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.integrations.aws.disable");
        if (disabled != null) {
            return !disabled;
        }

        return !PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.integrations.disable", false);
    }

    /**
     * These three lookups fall back to "AWS", "AWSService" and "AWSServiceRequest" when no
     * processor is registered for the lower-cased service name.
     */
    private static String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(
                AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (processor != null) {
            return processor.getDomainName(request, executionAttributes);
        } else {
            return AWS_SDK_DOMAIN_NAME;
        }
    }

    private static String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(
                AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (processor != null) {
            return processor.getClassName(request, executionAttributes);
        } else {
            return AWS_SDK_CLASS_NAME;
        }
    }

    private static String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(
                AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (processor != null) {
            return processor.getOperationName(request, executionAttributes);
        } else {
            return AWS_SDK_OPERATION_NAME;
        }
    }

    @Override
    public void beforeExecution(Context.BeforeExecution context, ExecutionAttributes executionAttributes) {
        if (!enabled) {
            return;
        }

        SdkRequest request = context.request();

        String serviceName = AwsSDK2RequestProcessor.getServiceName(request, executionAttributes);
        String domainName = getDomainName(request, executionAttributes);
        String className = getClassName(request, executionAttributes);
        String operationName = getOperationName(request, executionAttributes);

        // Start the span without keeping its scope active
        final IxmevoScope scope =
                tracer.buildSpan(operationName)
                        .withDomainName(domainName)
                        .withClassName(className)
                        .startActive(false);
        // Closing the scope at once leaves the span unfinished but no longer active on this
        // thread. It is finished later in afterExecution or onExecutionFailure.
        IxmevoSpan span = scope.span();
        scope.close();

        // Add span to execution attributes
        executionAttributes.putAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE, span);

        // Process request
        span.putProperty("IXMEVO::STOP_RECORDING", true);
        // Holds the lower-cased SDK name first and is overwritten below with the normalized name
        // when a processor exists. The later callbacks read this tag to find the processor again.
        span.setTag("aws.service.name", serviceName);
        span.setTag("aws.request.name", request.getClass().getSimpleName());
        span.setTag("topology.vertex", true);

        AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(serviceName);
        if (processor != null) {
            processor.processRequest(span, request, executionAttributes);
            span.setTag("aws.service.name", processor.getNormalizedAwsServiceName());
        }

        span.initCompleted();

        // Notify AWS SDK Interceptor
        AwsSDKInterceptorManager.onSendRequest(serviceName, null, null, request);
    }

    /**
     * The processor tags the response before the span is finished.
     */
    @Override
    public void afterExecution(Context.AfterExecution context, ExecutionAttributes executionAttributes) {
        // Relies on beforeExecution having stored the span in this execution's attributes.
        if (!enabled) {
            return;
        }

        // Get span
        IxmevoSpan span = executionAttributes.getAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE);

        // Get request, response and http response
        SdkRequest request = context.request();
        SdkResponse response = context.response();
        // statusText() is an Optional, and a missing text is passed on as null.
        SdkHttpResponse httpResponse = context.httpResponse();

        // Process response
        String awsServiceName = (String) span.getTag("aws.service.name");
        // Processing is skipped when the tag is absent or maps to no processor; the span is still
        // finished.
        if (awsServiceName != null) {
            AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(awsServiceName);
            if (processor != null) {
                processor.processResponse(span, request, response, httpResponse, executionAttributes);
            }
        }

        // Close span
        span.finish();

        // Notify AWS SDK Interceptor
        AwsSDKInterceptorManager.onReceiveResponse(response, httpResponse.statusCode(),
                httpResponse.statusText().orElse(null));
    }

    /**
     * Finishes the span after processError runs, then passes the same exception to the
     * interceptor manager.
     */
    @Override
    public void onExecutionFailure(Context.FailedExecution context, ExecutionAttributes executionAttributes) {
        // Relies on beforeExecution having stored the span in this execution's attributes.
        if (!enabled) {
            return;
        }

        // Get span
        IxmevoSpan span = executionAttributes.getAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE);

        // Process error
        String awsServiceName = (String) span.getTag("aws.service.name");
        if (awsServiceName != null) {
            AwsSDK2RequestProcessor processor = awsSDKRequestProcessorMap.get(awsServiceName);
            if (processor != null) {
                processor.processError(span, context.exception());
            }
        }

        // Close span
        span.finish();

        // Notify AWS SDK Interceptor
        AwsSDKInterceptorManager.onError(context.exception());
    }

}
