/*
 * ClientExecChain decorator that wraps each Apache HttpClient request execution in a span. The
 * span is named by the normalized URL, with domain "API" and class "HTTP", and is filled by
 * ApacheHttpClientTraceHelper before and after the delegate runs.
 */
package io.ixmevo.agent.trace.integrations.http.apache.httpclient;

import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;

public class TraceAwareClientExec implements ClientExecChain {

    private final ClientExecChain requestExecutor;

    private final IxmevoTracer tracer;

    public TraceAwareClientExec(ClientExecChain requestExecutor) {
        this.requestExecutor = requestExecutor;
        // The tracer is fetched once here, so later changes to the global tracer do not affect
        // this instance.
        this.tracer = TraceSupport.getTracer();
    }

    public TraceAwareClientExec(ClientExecChain requestExecutor, IxmevoTracer tracer) {
        this.requestExecutor = requestExecutor;
        this.tracer = tracer;
    }

    @Override
    public CloseableHttpResponse execute(HttpRoute route,
                                         HttpRequestWrapper request,
                                         HttpClientContext clientContext,
                                         HttpExecutionAware execAware) throws IOException, HttpException {
        String normalizedUrl = ApacheHttpClientTraceHelper.getNormalizedUrl(request);
        // The span is named with the normalized URL computed from the wrapper request.
        IxmevoScope scope = tracer.buildSpan(normalizedUrl)
                .withDomainName("API")
                .withClassName("HTTP")
                .startActive(true);
        IxmevoSpan span = scope.span();
        try {
            // Request tags and initCompleted run before the delegate sends the request. Response
            // tags are added only after a response comes back.
            ApacheHttpClientTraceHelper.onRequest(span, request);
            CloseableHttpResponse response = requestExecutor.execute(route, request, clientContext, execAware);
            ApacheHttpClientTraceHelper.onResponse(span, response);
            return response;
        } catch (Throwable t) {
            // Any throwable, whether from the helpers or the delegate, is tagged on the span and
            // then passed to ExceptionUtils.sneakyThrow. The trailing return null runs only if
            // that call returns normally.
            span.tagError(t);
            ExceptionUtils.sneakyThrow(t);
        } finally {
            // Runs on success and failure alike, so the scope opened above is always closed.
            scope.close();
        }
        return null;
    }
}
