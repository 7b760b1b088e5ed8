/*
 * Hooks into the AWS SDK v1 request handler chain to trace each service call as a single span.
 * beforeExecution opens a span with generic names and stores it in the request's handler context;
 * beforeMarshalling and beforeRequest then rename and tag it through a processor found by package
 * or service name, and activate it once in a scope also kept in that context. afterResponse or
 * afterError finds the processor again from the aws.service.name tag, lets it add tags, and closes
 * the scope. Both processor maps are filled once in the static block and only read afterwards.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.HandlerContextKey;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.HttpResponse;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.TraceInstrumentSupport;
import io.ixmevo.agent.trace.integrations.aws.sdk.intercept.AwsSDKInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.HashMap;
import java.util.Map;

public class TracingRequestHandler extends RequestHandler2 {

    /**
     * Fallback names used when no processor matches a service, and the names the span carries from
     * beforeExecution until the service is known.
     */
    public static final String AWS_SDK_DOMAIN_NAME = "AWS";
    public static final String AWS_SDK_CLASS_NAME = "AWSService";
    public static final String AWS_SDK_OPERATION_NAME = "AWSServiceRequest";

    private static final String AWS_SERVICES_PACKAGE_NAME_PREFIX = "com.amazonaws.services.";

    /**
     * Keys for values stored on the original request's handler context; they carry the span and
     * scope from one hook to the next for the same request.
     */
    private static final HandlerContextKey<IxmevoSpan> IXMEVO_SPAN_HANDLER_CONTEXT_KEY =
            new HandlerContextKey<IxmevoSpan>("IXMEVO::SPAN");
    private static final HandlerContextKey<IxmevoScope> IXMEVO_SCOPE_HANDLER_CONTEXT_KEY =
            new HandlerContextKey<IxmevoScope>("IXMEVO::SCOPE");

    /**
     * Both the raw and the normalized service name map to the same processor, so a lookup by
     * either form succeeds, including by the normalized name stored in aws.service.name.
     */
    private static final Map<String, AwsSDKRequestProcessor> awsSDKRequestProcessorMapByServiceName =
            new HashMap<String, AwsSDKRequestProcessor>();

    /**
     * Keyed by the package segment after com.amazonaws.services., for example dynamodbv2 from
     * com.amazonaws.services.dynamodbv2.model.PutItemRequest.
     */
    private static final Map<String, AwsSDKRequestProcessor> awsSDKRequestProcessorMapByPackageName =
            new HashMap<String, AwsSDKRequestProcessor>();

    static {
        // Processors are loaded through this class's own loader, so they must be visible from it;
        // those that fail to load are missing from both maps.
        ClassLoader classLoader = TracingRequestHandler.class.getClassLoader();
        for (AwsSDKRequestProcessor processor : AwsSDKRequestProcessorHelper.getRequestProcessors(classLoader)) {
            awsSDKRequestProcessorMapByServiceName.put(processor.getAwsServiceName(), processor);
            awsSDKRequestProcessorMapByServiceName.put(processor.getNormalizedAwsServiceName(), processor);
            String servicePackageName = processor.getServicePackageName();
            if (servicePackageName != null) {
                awsSDKRequestProcessorMapByPackageName.put(servicePackageName, processor);
            }
        }
    }

    private final IxmevoTracer tracer = TraceSupport.getTracer();

    private final boolean enabled = isEnabled();

    private boolean isEnabled() {
        if (!TraceInstrumentSupport.TRACE_INSTRUMENT_ENABLED) {
            return false;
        }

        // The AWS-specific property decides whenever it is set, either way; only when it is absent
        // does the general integrations flag apply, defaulting to false, so with neither set
        // tracing is on.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.disable");
        if (disabled != null) {
            return !disabled;
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    /**
     * The three name lookups share one rule: a processor registered under serviceName decides,
     * otherwise the fixed AWS defaults apply.
     */
    private static String getDomainName(String serviceName, AmazonWebServiceRequest request) {
        AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(serviceName);
        if (processor != null) {
            return processor.getDomainName(request);
        }
        return AWS_SDK_DOMAIN_NAME;
    }

    private static String getClassName(String serviceName, AmazonWebServiceRequest request) {
        AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(serviceName);
        if (processor != null) {
            return processor.getClassName(request);
        }
        return AWS_SDK_CLASS_NAME;
    }

    private static String getOperationName(String serviceName, AmazonWebServiceRequest request) {
        AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(serviceName);
        if (processor != null) {
            return processor.getOperationName(request);
        }
        return AWS_SDK_OPERATION_NAME;
    }

    /**
     * Example: com.amazonaws.services.sqs.model.SendMessageRequest gives sqs; a class outside
     * com.amazonaws.services gives null; with no further dot after the prefix the whole rest is
     * returned.
     */
    private String extractServicePackageName(String className) {
        if (className.startsWith(AWS_SERVICES_PACKAGE_NAME_PREFIX)) {
            String servicePackageName = className.substring(AWS_SERVICES_PACKAGE_NAME_PREFIX.length());

            // Get first part until another part is starting
            int idx = servicePackageName.indexOf(".");
            if (idx >= 0) {
                servicePackageName = servicePackageName.substring(0, idx);
            }

            return servicePackageName;
        } else {
            return null;
        }
    }

    /**
     * Runs first for each request and opens a span with the generic names, so a span exists even
     * if no processor matches later; the span is only stored here, not activated.
     */
    @Override
    public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request) {
        if (enabled) {
            createSpan(request, AWS_SDK_DOMAIN_NAME, AWS_SDK_CLASS_NAME, AWS_SDK_OPERATION_NAME);
        }

        return super.beforeExecution(request);
    }

    /**
     * Lets a processor matched by package name see the request object before the SDK marshals it;
     * requests outside com.amazonaws.services or with no mapped package skip this step.
     */
    @Override
    public AmazonWebServiceRequest beforeMarshalling(AmazonWebServiceRequest request) {
        if (!enabled) {
            return super.beforeMarshalling(request);
        }

        String servicePackageName = extractServicePackageName(request.getClass().getName());
        if (servicePackageName != null) {
            AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByPackageName.get(servicePackageName);
            if (processor != null) {
                IxmevoSpan span = startSpan(request, processor.getNormalizedAwsServiceName(), processor);
                processor.processRequest(span, request);
            }
        }

        return super.beforeMarshalling(request);
    }

    /**
     * Matches by the SDK's service name, so a processor without a package name is still found
     * here; with no processor the span gets the raw service name and the default domain and class
     * names.
     */
    @Override
    public void beforeRequest(Request<?> request) {
        if (!enabled) {
            return;
        }

        AmazonWebServiceRequest originalRequest = request.getOriginalRequest();
        String serviceName = request.getServiceName();

        AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(serviceName);

        IxmevoSpan span = startSpan(originalRequest, serviceName, processor);
        if (processor != null) {
            processor.processRequest(span, request);
        }
        span.initCompleted();

        // Interceptors are told only after the span is named, tagged and active, with the endpoint
        // and resource path of the marshalled request.
        AwsSDKInterceptorManager.onSendRequest(
                serviceName,
                request.getEndpoint(),
                request.getResourcePath(),
                originalRequest);
    }

    private IxmevoSpan createSpan(AmazonWebServiceRequest originalRequest,
                                           String domainName, String className, String operationName) {
        IxmevoSpan span = tracer.buildSpan(operationName)
                .withDomainName(domainName)
                .withClassName(className)
                .start();
        // Storing the span in the handler context is what lets startSpan reuse it instead of
        // opening a second span.
        originalRequest.addHandlerContext(IXMEVO_SPAN_HANDLER_CONTEXT_KEY, span);
        return span;
    }

    private IxmevoSpan startSpan(AmazonWebServiceRequest originalRequest,
                                          String serviceName,
                                          AwsSDKRequestProcessor processor) {
        String domainName = getDomainName(serviceName, originalRequest);
        String className = getClassName(serviceName, originalRequest);
        String operationName = getOperationName(serviceName, originalRequest);

        // Reuses the span from beforeExecution. Only a IxmevoMutableSpan can be renamed; any
        // other span keeps its first names.
        IxmevoSpan span = originalRequest.getHandlerContext(IXMEVO_SPAN_HANDLER_CONTEXT_KEY);
        if (span == null) {
            span = createSpan(originalRequest, domainName, className, operationName);
        } else if (span instanceof IxmevoMutableSpan) {
            ((IxmevoMutableSpan) span).setDomainName(domainName);
            ((IxmevoMutableSpan) span).setClassName(className);
            ((IxmevoMutableSpan) span).setOperationName(operationName);
        }

        // A processor with a package name gets here twice (beforeMarshalling, then beforeRequest);
        // the span is activated once, so the after hooks close the only scope.
        IxmevoScope scope = originalRequest.getHandlerContext(IXMEVO_SCOPE_HANDLER_CONTEXT_KEY);
        if (scope == null || scope.span() != span) {
            scope = tracer.scopeManager().activate(span, true);
            originalRequest.addHandlerContext(IXMEVO_SCOPE_HANDLER_CONTEXT_KEY, scope);
        }

        // These tags are set again on every pass, so the beforeRequest pass overwrites what
        // beforeMarshalling set; aws.service.name holds the normalized processor name whenever a
        // processor was found.
        span.putProperty("IXMEVO::STOP_RECORDING", true);
        span.setTag("topology.vertex", true);
        span.setTag("aws.service.name", processor != null ? processor.getNormalizedAwsServiceName()
                : serviceName);
        span.setTag("aws.request.name", originalRequest.getClass().getSimpleName());

        return span;
    }

    /**
     * Does nothing unless a scope was stored, so a span that never reached startSpan gets no
     * response handling; the processor is found through the aws.service.name tag, which holds
     * either a normalized name or the raw service name, both keys of the service map.
     */
    @Override
    public void afterResponse(Request<?> request, Response<?> response) {
        if (!enabled) {
            return;
        }

        AmazonWebServiceRequest originalRequest = request.getOriginalRequest();
        IxmevoScope scope = originalRequest.getHandlerContext(IXMEVO_SCOPE_HANDLER_CONTEXT_KEY);
        if (scope == null) {
            return;
        }

        IxmevoSpan span = scope.span();

        String awsServiceName = (String) span.getTag("aws.service.name");
        if (awsServiceName != null) {
            AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(awsServiceName);
            if (processor != null) {
                processor.processResponse(span, response);
            }
        }

        // Closing the scope before notifying interceptors means onReceiveResponse runs after this
        // span's scope has ended.
        scope.close();

        HttpResponse httpResponse = response.getHttpResponse();
        AwsSDKInterceptorManager.onReceiveResponse(response.getAwsResponse(),
                httpResponse.getStatusCode(),
                httpResponse.getStatusText());
    }

    /**
     * Mirrors afterResponse: the processor hook runs first, then tagError, then the scope is
     * closed, so all error tags land on the span before its scope ends; interceptors hear of the
     * error last.
     */
    @Override
    public void afterError(Request<?> request, Response<?> response, Exception error) {
        if (!enabled) {
            return;
        }

        AmazonWebServiceRequest originalRequest = request.getOriginalRequest();
        IxmevoScope scope = originalRequest.getHandlerContext(IXMEVO_SCOPE_HANDLER_CONTEXT_KEY);
        if (scope == null) {
            return;
        }

        IxmevoSpan span = scope.span();

        String awsServiceName = (String) span.getTag("aws.service.name");
        if (awsServiceName != null) {
            AwsSDKRequestProcessor processor = awsSDKRequestProcessorMapByServiceName.get(awsServiceName);
            if (processor != null) {
                processor.processError(span, error);
            }
        }
        span.tagError(error);

        scope.close();

        AwsSDKInterceptorManager.onError(error);
    }

}
