/*
 * Starts the entry span for each incoming Spring web request and registers a matching invocation.
 * createSpan handles an async re-dispatch by reusing the span cached on the request. Otherwise it
 * may swap the request and response in the caller's args array for content-caching wrappers, then
 * calls startSpan and caches the result on the request. startSpan names the span after the
 * normalized servlet path. It continues a trace from x-ixmevo- headers when extractSpanContext
 * finds a complete context, and records path, method, query and trigger data on both the span and
 * the invocation context.
 */
package io.ixmevo.agent.integrations.spring.web.instrument;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Creates the entry-point span for a Spring web request. The span is stored on the request under
 * IXMEVO::ACTIVE_SPAN so that a later async dispatch of the same request reuses it instead of
 * starting a second entry span.
 */
public class SpringWebTraceableSpanFactory implements TraceableSpanFactory {

    /**
     * Expects args[0] to be the HttpServletRequest and args[1] the HttpServletResponse, and the
     * casts throw ClassCastException otherwise. The caller's args array is modified in place when
     * wrappers are created.
     */
    @Override
    public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer,
                                  String operationName, String serviceName, String className, String domainName,
                                  Object[] args) {
        Object request = (HttpServletRequest) args[0];
        Object response = (HttpServletResponse) args[1];
        // On an async dispatch nothing is wrapped. The span cached by an earlier dispatch is made
        // active again without finishing on scope close, and a new span is started only when none
        // was cached.
        if (DispatcherType.ASYNC.equals(((HttpServletRequest) request).getDispatcherType())) {
            IxmevoSpan span = (IxmevoSpan)
                    ((HttpServletRequest) request).getAttribute("IXMEVO::ACTIVE_SPAN");
            if (span != null) {
                tracer.scopeManager().activate(span, false);
            } else {
                // The new span is cached right away, so any further async dispatch of this request
                // reuses it.
                span = startSpan((HttpServletRequest) request, (HttpServletResponse) response, tracer,
                        operationName, serviceName, className, domainName);
                ((HttpServletRequest) request).setAttribute("IXMEVO::ACTIVE_SPAN", span);
            }

            return span;
        }

        // Wrapping happens at most once, because a request that is already a
        // ContentCachingRequestWrapper is kept as is. args[0] and the local are both replaced, so
        // the caller's argument and the request given to startSpan are the same object.
        if (SpringWebSupport.IXMEVO_UNMASK_REQUEST && !(request instanceof ContentCachingRequestWrapper)) {
            ContentCachingRequestWrapper contentCachingRequestWrapper = new ContentCachingRequestWrapper((HttpServletRequest) request);
            args[0] = contentCachingRequestWrapper;
            request = contentCachingRequestWrapper;
        }

        // Same rule for the response, controlled by its own flag.
        if (SpringWebSupport.IXMEVO_UNMASK_RESPONSE && !(response instanceof ContentCachingResponseWrapper)) {
            ContentCachingResponseWrapper contentCachingResponseWrapper = new ContentCachingResponseWrapper((HttpServletResponse) response);
            args[1] = contentCachingResponseWrapper;
            response = contentCachingResponseWrapper;
        }

        // The span is cached on the possibly wrapped request so that an async dispatch of this
        // request finds it.
        IxmevoSpan span = startSpan((HttpServletRequest) request, (HttpServletResponse) response, tracer,
                operationName, serviceName, className, domainName);
        ((HttpServletRequest) request).setAttribute("IXMEVO::ACTIVE_SPAN", span);
        return span;
    }

    /**
     * Passes only headers whose names start with "x-ixmevo-" to the tracer, and the prefix check
     * is case-sensitive. Returns null unless both a trace id and a transaction id were extracted,
     * so a context with only one of them is ignored.
     */
    private IxmevoSpanContext extractSpanContext(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        // 4 is only the initial capacity; any number of matching headers is collected.
        Map<String, String> ixmevoHeaders = new HashMap<String, String>(4);
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.startsWith("x-ixmevo-")) {
                String headerValue = request.getHeader(headerName);
                ixmevoHeaders.put(headerName, headerValue);
            }
        }

        // Extraction goes through the global tracer from TraceSupport, not the tracer passed to
        // createSpan.
        IxmevoSpanContext spanContext = TraceSupport.getTracer()
                .extract(Format.Builtin.HTTP_HEADERS,
                        new Map2TextMapAdapter(ixmevoHeaders));
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId()) &&
                StringUtils.hasValue(spanContext.getTransactionId())) {
            return spanContext;
        } else {
            return null;
        }
    }

    private IxmevoSpan startSpan(HttpServletRequest request, HttpServletResponse response,
                                  IxmevoTracer tracer,
                                  String operationName, String serviceName, String className, String domainName) {
        // Taken in milliseconds. The span builder receives it multiplied by 1000 (microseconds),
        // while InvocationSupport.start receives the raw millisecond value.
        long startTimestamp = System.currentTimeMillis();

        String path = SpringWebSupport.normalizePath(request.getServletPath());
        // The operationName argument is discarded, so the span is always named after the
        // normalized servlet path.
        operationName = path;

        // A request carrying the x-amz-apigw-id header overrides the passed class name, and that
        // override also flows into the trigger class name below.
        if (request.getHeader("x-amz-apigw-id") != null) {
            className = "AWS-APIGateway";
        }

        // The resource name is written to the response headers while the span is still being
        // built.
        response.setHeader("x-ixmevo-resource-name", path);

        IxmevoSpanContext propagatedSpanContext = extractSpanContext(request);
        String traceId;

        // A propagated trace id is reused; otherwise a random UUID starts a new trace.
        if (propagatedSpanContext == null || !StringUtils.hasValue(propagatedSpanContext.getTraceId())) {
            traceId = UUID.randomUUID().toString();
        } else {
            traceId = propagatedSpanContext.getTraceId();
        }

        // Every entry span gets a fresh transaction id, even when the trace id is continued.
        final String transactionId = UUID.randomUUID().toString();

        IxmevoSpanBuilder spanBuilder = tracer.buildSpan(operationName)
                .withDomainName(domainName)
                .withClassName(className)
                .withServiceName(serviceName)
                .withTraceId(traceId)
                .withTransactionId(transactionId)
                .withStartTimestamp(startTimestamp * 1000)
                .withProperty("IXMEVO::SPRING_WEB_REQUEST", true)
                .entryPoint();

        // The span becomes a child only when extractSpanContext returned a context with both trace
        // and transaction ids.
        if (propagatedSpanContext != null) {
            spanBuilder.asChildOf(propagatedSpanContext);
        }

        // Link information to the current invocation
        List<String> incomingTraceLinks = Collections.EMPTY_LIST;
        // The parent span id becomes the single incoming trace link. With no context, or an empty
        // span id, the list stays empty.
        if (propagatedSpanContext != null) {
            final String parentSpanId = propagatedSpanContext.getSpanId();
            if (StringUtils.hasValue(parentSpanId)) {
                incomingTraceLinks = Arrays.asList(parentSpanId);
            }
        }

        spanBuilder.withTag("http.path", request.getServletPath());
        spanBuilder.withTag("http.method", request.getMethod());

        // getQueryString returns null when the URL has no query part, so the tag is left out
        // instead of being set to null.
        String queryParams = request.getQueryString();
        if (queryParams != null) {
            spanBuilder.withTag("http.query_params", queryParams);
        }

        // Trigger info
        String triggerDomainName = domainName;
        // The trigger values mirror the span's domain and class name after the API Gateway
        // override, with the path as the only operation name.
        String triggerClassName = className;
        List<String> triggerOperationNames = Arrays.asList(path);

        // Add trigger info
        spanBuilder.withTag("trigger.domainName", triggerDomainName);
        spanBuilder.withTag("trigger.className", triggerClassName);
        spanBuilder.withTag("trigger.operationNames", triggerOperationNames);

        // The invocation gets the millisecond start time. If start returns null, the agent tags
        // are skipped but the span is still started.
        InvocationContext invocationContext = InvocationSupport.start(MonitoringSupport.APPLICATION_PLATFORM,
                MonitoringSupport.APPLICATION_REGION,
                path,
                startTimestamp,
                triggerDomainName,
                triggerClassName,
                triggerOperationNames,
                incomingTraceLinks);

        if (invocationContext != null) {
            invocationContext.setAgentTag("http.path", request.getServletPath());
            invocationContext.setAgentTag("http.method", request.getMethod());
        }

        // startActive(false) makes the span current but does not finish it when the scope closes.
        return spanBuilder.startActive(false).span();
    }
}
