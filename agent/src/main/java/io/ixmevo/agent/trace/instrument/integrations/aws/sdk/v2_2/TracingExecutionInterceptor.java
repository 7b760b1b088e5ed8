/*
 * Traces each AWS SDK v2 call as a span, using the SDK's interceptor hooks. beforeExecution opens
 * the span and stores its scope and span in the call's ExecutionAttributes. Then afterExecution or
 * onExecutionFailure reads them back, lets the matching service handler tag the result, closes the
 * scope and finishes the span. Handlers are loaded once when the class initializes, into a static
 * map keyed by both of each handler's service names. Every hook returns early when the
 * per-instance enabled flag is off, so none of them touches the attributes.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.TraceInstrumentSupport;
import io.ixmevo.agent.trace.integrations.aws.sdk.intercept.AwsSDKInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.core.ClientType;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttribute;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.interceptor.SdkExecutionAttribute;
import software.amazon.awssdk.http.SdkHttpResponse;

public class TracingExecutionInterceptor implements ExecutionInterceptor {

    public static final String AWS_SDK_DOMAIN_NAME = "AWS";
    public static final String AWS_SDK_CLASS_NAME = "AWSService";
    public static final String AWS_SDK_OPERATION_NAME = "AWSServiceRequest";

    /**
     * Per-call slots that carry the span and scope from beforeExecution to the completion hooks,
     * which read them without null checks.
     */
    private static final ExecutionAttribute<IxmevoSpan> IXMEVO_SPAN_EXECUTION_ATTRIBUTE =
            new ExecutionAttribute<IxmevoSpan>("IXMEVO::SPAN");
    private static final ExecutionAttribute<IxmevoScope> IXMEVO_SCOPE_EXECUTION_ATTRIBUTE =
            new ExecutionAttribute<IxmevoScope>("IXMEVO::SCOPE");

    /**
     * Filled only in the static initializer and read-only afterwards.
     */
    private static final Map<String, AwsSDK2RequestProcessor> awsSDKRequestProcessorMap =
            new HashMap<String, AwsSDK2RequestProcessor>();

    private final IxmevoTracer tracer = TraceSupport.getTracer();

    private final boolean enabled = isEnabled();

    /**
     * The AWS-specific property, when set, decides on its own: aws.disable=false enables tracing
     * even if the general integrations.disable is true. When it is unset, the general flag
     * decides, and tracing is on by default.
     */
    private boolean isEnabled() {
        if (!TraceInstrumentSupport.TRACE_INSTRUMENT_ENABLED) {
            return false;
        }
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
        }
    }

    static {
        // Handlers are loaded with this class's own loader, once per loading of this class.
        ClassLoader classLoader = TracingExecutionInterceptor.class.getClassLoader();
        List<AwsSDK2RequestProcessor> requestProcessors =
                AwsSDK2RequestProcessorHelper.getRequestProcessors(classLoader);
        for (AwsSDK2RequestProcessor requestProcessor : requestProcessors) {
            // Registering under both names lets a lookup succeed with either form; a later handler
            // with the same name replaces an earlier one.
            awsSDKRequestProcessorMap.put(requestProcessor.getAwsServiceName(), requestProcessor);
            awsSDKRequestProcessorMap.put(requestProcessor.getNormalizedAwsServiceName(), requestProcessor);
        }
    }

    /**
     * Each naming helper looks the handler up by the lowercased SDK service name; a service with
     * no handler gets the generic AWS constants.
     */
    private static String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor requestProcessor =
                awsSDKRequestProcessorMap.get(AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (requestProcessor != null) {
            return requestProcessor.getDomainName(request, executionAttributes);
        } else {
            return AWS_SDK_DOMAIN_NAME;
        }
    }

    private static String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor requestProcessor =
                awsSDKRequestProcessorMap.get(AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (requestProcessor != null) {
            return requestProcessor.getClassName(request, executionAttributes);
        } else {
            return AWS_SDK_CLASS_NAME;
        }
    }

    private static String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        AwsSDK2RequestProcessor requestProcessor =
                awsSDKRequestProcessorMap.get(AwsSDK2RequestProcessor.getServiceName(request, executionAttributes));
        if (requestProcessor != null) {
            return requestProcessor.getOperationName(request, executionAttributes);
        } else {
            return AWS_SDK_OPERATION_NAME;
        }
    }

    @Override
    public void beforeExecution(Context.BeforeExecution context, ExecutionAttributes executionAttributes) {
        if (!enabled) {
            return;
        }

        final SdkRequest request = context.request();
        final String serviceName = AwsSDK2RequestProcessor.getServiceName(request, executionAttributes);
        final String domainName = getDomainName(request, executionAttributes);
        final String className = getClassName(request, executionAttributes);
        final String operationName = getOperationName(request, executionAttributes);

        // A sync client sends the request on this thread: the scope stays active until afterExecution or
        // onExecutionFailure closes it, so the HTTP client's span is not recorded beside this one. An async
        // client completes on another thread: its scope is closed at once. Either way those hooks finish the span.
        final IxmevoScope scope =  tracer.buildSpan(operationName).
                withDomainName(domainName).withClassName(className).startActive(false);

        final IxmevoSpan span = scope.span();
        if (executionAttributes.getAttribute(SdkExecutionAttribute.CLIENT_TYPE) != ClientType.SYNC) {
            scope.close();
        }

        // The scope is stored even for async clients whose scope is already closed, because both
        // completion hooks close it without checking the client type.
        executionAttributes.putAttribute(IXMEVO_SCOPE_EXECUTION_ATTRIBUTE, scope);
        executionAttributes.putAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE, span);
        span.putProperty("IXMEVO::STOP_RECORDING", true);

        // Set first with the raw service name so the span is tagged even when no handler matches.
        span.setTag("aws.service.name", serviceName);
        span.setTag("aws.request.name", request.getClass().getSimpleName());
        span.setTag("topology.vertex", true);

        AwsSDK2RequestProcessor requestProcessor = awsSDKRequestProcessorMap.get(serviceName);
        if (requestProcessor != null) {
            // The handler runs before initCompleted, so the tags it adds are in place when
            // initialization of the span is marked complete.
            requestProcessor.processRequest(span, request, executionAttributes);
            // Override with the normalized AWS service name
            span.setTag("aws.service.name", requestProcessor.getNormalizedAwsServiceName());
        }

        span.initCompleted();

        AwsSDKInterceptorManager.onSendRequest(serviceName, null, null, request);
    }

    @Override
    public void afterExecution(Context.AfterExecution context, ExecutionAttributes executionAttributes) {
        if (!enabled) {
            return;
        }

        final IxmevoSpan span = executionAttributes.getAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE);

        final SdkRequest request = context.request();
        final SdkResponse response = context.response();
        final SdkHttpResponse httpResponse = context.httpResponse();

        // When no handler matched earlier, the tag holds the raw name and this lookup finds
        // nothing again, so only the close and finish below run.
        String awsServiceName = (String) span.getTag("aws.service.name");
        if (awsServiceName != null) {
            AwsSDK2RequestProcessor requestProcessor = awsSDKRequestProcessorMap.get(awsServiceName);
            if (requestProcessor != null) {
                requestProcessor.processResponse(span, request, response, httpResponse, executionAttributes);
            }
        }
        // The scope is closed before the span is finished, following the order used in
        // onExecutionFailure.
        executionAttributes.getAttribute(IXMEVO_SCOPE_EXECUTION_ATTRIBUTE).close();
        span.finish();

        // statusText is optional in the SDK, so it is passed as null when absent.
        AwsSDKInterceptorManager.onReceiveResponse(response, httpResponse.statusCode(), httpResponse.statusText().orElse(null));
    }

    @Override
    public void onExecutionFailure(Context.FailedExecution context, ExecutionAttributes executionAttributes) {
        if (!enabled) {
            return;
        }

        final IxmevoSpan span = executionAttributes.getAttribute(IXMEVO_SPAN_EXECUTION_ATTRIBUTE);
        // The error is tagged before the handler runs, so the handler can add to or override error
        // tags.
        span.tagError(context.exception());

        String awsServiceName = (String) span.getTag("aws.service.name");
        if (awsServiceName != null) {
            AwsSDK2RequestProcessor requestProcessor = awsSDKRequestProcessorMap.get(awsServiceName);
            if (requestProcessor != null) {
                requestProcessor.processError(span, context.exception());
            }
        }
        executionAttributes.getAttribute(IXMEVO_SCOPE_EXECUTION_ATTRIBUTE).close();
        span.finish();

        AwsSDKInterceptorManager.onError(context.exception());
    }

}
