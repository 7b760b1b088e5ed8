/*
 * Connects DispatcherServlet.doDispatch calls with the agent's invocation tracking. onBefore
 * creates or reuses an invocation context and stores it on the servlet request, so a later
 * dispatch of the same request reuses it. It also binds the context to the span and keeps the
 * request and response on the span. onAfter and onError both go through finish, which records the
 * status and optional bodies and closes the span and invocation unless async handling has started;
 * either way, the context is then unbound from the thread.
 */
package io.ixmevo.agent.integrations.spring.web.instrument;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.async.WebAsyncManager;
import org.springframework.web.context.request.async.WebAsyncUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class SpringWebTraceableAction implements TraceableAction {

    @Override
    public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
        // Relies on doDispatch taking the request and response as its first two arguments.
        HttpServletRequest request = (HttpServletRequest) args[0];
        HttpServletResponse response = (HttpServletResponse) args[1];

        InvocationContext invocationContext =
                (InvocationContext) request.getAttribute("IXMEVO::INVOCATION_CONTEXT");
        // On the first dispatch of a request a new invocation is started; a later dispatch finds
        // the attribute and only rebinds the context to the current thread.
        if (invocationContext == null) {
            String normalizedPath = SpringWebSupport.normalizePath(request.getServletPath());

            List<String> incomingTraceLinks = Collections.EMPTY_LIST;
            String parentSpanId = span.getParentSpanId(); // Parent span id, if exists, is the incoming trace link
            if (parentSpanId != null) {
                incomingTraceLinks = Arrays.asList(parentSpanId);
            }

            // Trigger tags may already be set on the span; otherwise the defaults are API, HTTP
            // and the normalized servlet path as the only operation name.
            String triggerDomainName = (String) span.getTag("trigger.domainName");
            if (triggerDomainName == null) {
                triggerDomainName = "API";
            }

            String triggerClassName = (String) span.getTag("trigger.className");
            if (triggerClassName == null) {
                triggerClassName = "HTTP";
            }

            List<String> triggerOperationNames = (List<String>) span.getTag("trigger.operationNames");
            if (triggerOperationNames == null) {
                triggerOperationNames = Arrays.asList(normalizedPath);
            }

            invocationContext = InvocationSupport.start(MonitoringSupport.APPLICATION_PLATFORM,
                    MonitoringSupport.APPLICATION_REGION,
                    normalizedPath,
                    span.getStartTimestamp(),
                    triggerDomainName,
                    triggerClassName,
                    triggerOperationNames,
                    incomingTraceLinks);
            // When start returns null, the thread's current context is stored and used instead.
            if (invocationContext == null) {
                invocationContext = InvocationSupport.getCurrentInvocationContext();
            }
            request.setAttribute("IXMEVO::INVOCATION_CONTEXT", invocationContext);
        } else {
            InvocationSupport.setCurrentInvocationContext(invocationContext);
        }

        span.setLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT", invocationContext);

        // finish reads the request and response back from these properties, because onAfter and
        // onError receive no call arguments.
        span.putProperty("IXMEVO::SERVLET_REQUEST", request);
        span.putProperty("IXMEVO::SERVLET_RESPONSE", response);
    }

    @Override
    public void onAfter(CallContext callContext, IxmevoSpan span, Object callee, Object returnValue) {
        try {
            finish(span, null);
        } finally {
            InvocationSupport.removeCurrentInvocationContext();
        }
    }

    @Override
    public void onError(IxmevoSpan span, Object callee, Throwable error) {
        try {
            finish(span, error);
        } finally {
            InvocationSupport.removeCurrentInvocationContext();
        }
    }

    private void finish(IxmevoSpan span, Throwable error) {
        if (error != null) {
            span.tagError(error);
            InvocationSupport.setError(error);
        }

        HttpServletRequest request = (HttpServletRequest) span.getProperty("IXMEVO::SERVLET_REQUEST");

        // The request body is captured only when unmasking is on and the request is a caching
        // wrapper, and only the content read and cached so far is available.
        if (SpringWebSupport.IXMEVO_UNMASK_REQUEST && request instanceof ContentCachingRequestWrapper) {
            String requestBody = new String(((ContentCachingRequestWrapper) request).getContentAsByteArray());
            span.setTag("trigger.data", requestBody);
        }

        boolean skipFinish = false;

        // When skipped, the span and invocation stay open; the callers' finally blocks still
        // remove the thread binding.
        if (request != null) { // Don't finish here if async request handling has started
            WebAsyncManager asyncManager = WebAsyncUtils.getAsyncManager(request);
            skipFinish = asyncManager.isConcurrentHandlingStarted();
        }

        HttpServletResponse response = (HttpServletResponse) span.getProperty("IXMEVO::SERVLET_RESPONSE");

        span.setTag("http.status_code", response.getStatus());
        InvocationSupport.setAgentTag("http.status_code", response.getStatus());
        InvocationSupport.setTag("http.status_code", response.getStatus());

        if (SpringWebSupport.IXMEVO_UNMASK_RESPONSE && response instanceof ContentCachingResponseWrapper) {
            String responseBody = new String(((ContentCachingResponseWrapper) response).getContentAsByteArray());
            span.setTag("response.data", responseBody);
        }

        if (!skipFinish) {
            try {
                // A caching wrapper holds the body in its buffer, and copyBodyToResponse writes it
                // out to the client. If that fails, the span is still finished and the IOException
                // is rethrown unchecked.
                if (response instanceof ContentCachingResponseWrapper) {
                    try {
                        ((ContentCachingResponseWrapper) response).copyBodyToResponse();
                    } catch (IOException e) {
                        span.tagError(e);
                        ExceptionUtils.sneakyThrow(e);
                    }
                }
            } finally {
                span.finish();
                // The invocation uses the span's finish timestamp, so the span must be finished
                // first.
                InvocationSupport.finish(span.getFinishTimestamp());
            }
        }
    }

}
