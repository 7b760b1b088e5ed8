/*
 * Traces outgoing calls made through RestTemplate by hooking its protected doExecute method. The
 * span factory builds an active span per call, skipping some hosts. The action then swaps the
 * request callback and response extractor arguments for wrappers bound to that span, and tags the
 * span with request details. The request wrapper injects the span context into outgoing headers
 * before the caller's callback runs. The response wrapper records status, error and linking data
 * from response headers before delegating extraction, and both wrappers and the action report
 * send, receive and error events to HttpClientInterceptorManager.
 */
package io.ixmevo.agent.integrations.spring.web.instrument;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.http.HttpStatus;
import io.ixmevo.agent.trace.integrations.http.HttpTraceHelper;
import io.ixmevo.agent.trace.integrations.http.intercept.HttpClientInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;

public class SpringRestTemplateTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringRestTemplateTraceableConfigProvider.class);

    /**
     * The Spring-specific property wins whenever it is set: spring.disable=false enables tracing
     * even when the global integrations.disable is true. Only when it is absent does the global
     * flag decide, and tracing defaults to enabled.
     */
    @Override
    public boolean isEnabled() {
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.spring.disable");
        if (disabled != null) {
            return !disabled;
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigList = new ArrayList<>();

        // Trace the protected `doExecute` method of Spring Rest Template
        traceableConfigList.add(
            new TraceableConfig(
                Pattern.compile("org.springframework.web.client.RestTemplate"),
                Pattern.compile("doExecute")
            )
            .setMethodModifiers(new int[]{Modifier.PROTECTED})
            .setInstrumentOnLoad(false)
            .setDomainName("API")
            .setClassName("HTTP")
            .setOperationName("HTTPRequest")
            .setTraceArguments(false)
            .setTraceError(true)
            .setTraceReturnValue(false)
            .setUpdateArguments(true)
            .setAction(RestTemplateTraceableAction.class)
            .setSpanFactory(RestTemplateTraceableSpanFactory.class)
        );

        return traceableConfigList;
    }

    /**
     * Runs before the action and reads the same args, so args[0] must be the request URI, as in
     * doExecute's first parameter.
     */
    public static class RestTemplateTraceableSpanFactory implements TraceableSpanFactory {
        @Override
        public IxmevoSpan createSpan(CallContext callContext,
                                      Object callee,
                                      IxmevoTracer tracer,
                                      String operationName,
                                      String serviceName,
                                      String className,
                                      String domainName,
                                      Object[] args) {

            URI uri = (URI) args[0];
            String hostname = uri.getHost();

            // Hosts under .amazonaws.com get no span unless they also contain .execute-api.; any
            // other host is traced.
            if (hostname.contains(".amazonaws.com") && !hostname.contains(".execute-api.")) {
                return null;
            }

            return tracer.buildSpan(operationName)
                .withDomainName(domainName)
                    .withClassName(className)
                    .withServiceName(serviceName)
                    .startActive(true)
                    .span();
        }
    }

    /**
     * Wraps the caller's RequestCallback so trace context headers reach the outgoing request; the
     * caller's callback may be null, in which case only the headers are added.
     */
    private static class TraceAwareRequestCallback implements RequestCallback {

        /**
         * This is an instance field, so the property is read again each time a wrapper is created,
         * that is, on every traced request.
         */
        private final boolean DISABLE_SPAN_CONTEXT_INJECTION = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.http.spancontext.disable", false);

        private final RequestCallback requestCallback;
        private final IxmevoSpan span;

        private TraceAwareRequestCallback(RequestCallback requestCallback, IxmevoSpan span) {
            this.requestCallback = requestCallback;
            this.span = span;
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            // The context is injected first: a callback that writes the body sends the headers
            // with it.
            if (!DISABLE_SPAN_CONTEXT_INJECTION) {
                // The tracer writes the context into a plain map through the adapter. Each entry
                // is then added, not set, on the request headers, so any existing value under the
                // same name is kept alongside it.
                Map<String, String> headers = new HashMap<String, String>();
                span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));

                headers.forEach((k, v) -> request.getHeaders().add(k, v));
            }

            if (requestCallback != null) {
                requestCallback.doWithRequest(request);
            }
        }

    }

    /**
     * Wraps the caller's ResponseExtractor to tag the span from the response before delegating;
     * with a null delegate it returns null.
     */
    private static class TraceAwareResponseExtractor implements ResponseExtractor {

        private final ResponseExtractor responseExtractor;
        private final IxmevoSpan span;

        private TraceAwareResponseExtractor(ResponseExtractor responseExtractor, IxmevoSpan span) {
            this.responseExtractor = responseExtractor;
            this.span = span;
        }

        @Override
        public Object extractData(ClientHttpResponse response) throws IOException {
            int statusCode = response.getRawStatusCode();
            String statusText = response.getStatusText();

            this.span.setTag("http.status_code", statusCode);

            // Any 4xx or 5xx status marks the span as failed. For example, 404 gives error.code
            // 404 and an error.kind taken from HttpStatus.valueOf, or UNKNOWN_HTTP_ERROR when that
            // lookup returns null.
            if (statusCode >= 400 && statusCode <= 599) {
                HttpStatus httpStatus = HttpStatus.valueOf(statusCode);

                this.span.setTag("error", true);
                this.span.setTag("error.code", statusCode);
                this.span.setTag("error.kind", httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR");
                this.span.setTag("error.message", "Status code returned from server was " + statusCode);
            }

            HttpHeaders httpHeaders = response.getHeaders();

            if (httpHeaders.containsKey("x-amz-apigw-id") && this.span instanceof IxmevoMutableSpan) {
                ((IxmevoMutableSpan) this.span).setClassName("AWS-APIGateway");
            }

            // Only the first header value is parsed. For "Root=abc;Parent=def", splitting on ';'
            // gives "Root=abc", which splits on '=' into exactly two pieces, so "abc" is added to
            // trace.links. A part that splits into a different number of pieces, such as
            // "Root=a=b", is skipped.
            if (httpHeaders.containsKey("X-Amzn-Trace-Id")) {
                String traceHeader = httpHeaders.get("X-Amzn-Trace-Id").get(0);
                String[] traceHeaderParts = traceHeader.split(";");
                for (String traceHeaderPart : traceHeaderParts) {
                    String[] traceInfo = traceHeaderPart.split("=");
                    if (traceInfo.length == 2 && "Root".equals(traceInfo[0])) {
                        String traceId = traceInfo[1];
                        List<String> traceLinks = (List<String>) this.span.getTag("trace.links");
                        // onRequest already stores a list under trace.links, so the root id is
                        // normally appended after the span's own id.
                        if (traceLinks == null) {
                            traceLinks = new ArrayList<String>(1);
                            this.span.setTag("trace.links", traceLinks);
                        }
                        traceLinks.add(traceId);
                    }
                }
            }

            // Overrides the normalized URL that onBefore set as the operation name.
            if (httpHeaders.containsKey("x-ixmevo-resource-name") && this.span instanceof IxmevoMutableSpan) {
                String resourceName = httpHeaders.get("x-ixmevo-resource-name").get(0);
                ((IxmevoMutableSpan) this.span).setOperationName(resourceName);
            }

            // Fires before delegation, so interceptors learn of the response even if the wrapped
            // extractor then throws.
            HttpClientInterceptorManager.onReceiveResponse(statusCode, statusText);

            if (responseExtractor != null) {
                return responseExtractor.extractData(response);
            }

            return null;
        }

    }

    public static class RestTemplateTraceableAction implements TraceableAction {
        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
            URI uri = (URI) args[0];
            HttpMethod method = (HttpMethod) args[1];
            RequestCallback requestCallback = (RequestCallback) args[2];

            TraceAwareRequestCallback traceAwareRequestCallback = new TraceAwareRequestCallback(requestCallback, span);
            // The wrapper replaces the original in args, which is how doExecute ends up calling
            // it; this relies on the config's setUpdateArguments(true).
            args[2] = traceAwareRequestCallback;

            ResponseExtractor responseExtractor = (ResponseExtractor) args[3];

            TraceAwareResponseExtractor traceAwareResponseExtractor = new TraceAwareResponseExtractor(responseExtractor, span);
            args[3] = traceAwareResponseExtractor;

            // Can later be replaced by the x-ixmevo-resource-name response header.
            String normalizedUrl = HttpTraceHelper.getNormalizedUrl(uri.toString());
            span.setOperationName(normalizedUrl);

            onRequest(span, uri, method);
        }

        /**
         * http.url joins host and path with no scheme or query, so host example.com with path /a
         * gives "example.com/a". A missing query is tagged as "".
         */
        private static void onRequest(IxmevoSpan span, URI uri, HttpMethod method) {
            String hostname = uri.getHost();
            String path = uri.getPath();
            String url = hostname + path;

            span.setTag("http.host", hostname);
            span.setTag("http.method", method.name());
            span.setTag("http.url", url);
            span.setTag("http.path", path);
            span.setTag("http.query_params", uri.getQuery() != null ? uri.getQuery() : "");

            span.setTag("operation.type", method.name());

            span.setTag("topology.vertex", true);

            // Seeds trace.links with this span's own id; the response extractor appends incoming
            // root trace ids to this same list.
            span.setTag("trace.links", new ArrayList<String>(){
                {
                    add(span.getId());
                }
            });

            span.initCompleted();

            HttpClientInterceptorManager.onSendRequest(hostname, uri.toString(), io.ixmevo.agent.trace.integrations.http.HttpMethod.fromValue(method.name()));
        }

        /**
         * Tags the thrown error and forwards it to interceptors; status-based errors are tagged by
         * the response extractor instead.
         */
        @Override
        public void onError(IxmevoSpan span, Object callee, Throwable error) {
            span.tagError(error);
            HttpClientInterceptorManager.onError(error);
        }
    }
}
