/*
 * Builds and completes client-side HTTP spans for outgoing Spring client requests.
 * createAndStartSpan opens an active scope tagged from the URI and method and notifies the client
 * interceptors. onRequest then writes the span context into the outgoing headers, and
 * onResponse/onExtractData tag status, errors and vendor headers from the response. finishScope
 * closes the cycle by finishing the span and closing the scope. The callers are expected to invoke
 * these steps in that order against the same span.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.integrations.http.HttpStatus;
import io.ixmevo.agent.trace.integrations.http.HttpTraceHelper;
import io.ixmevo.agent.trace.integrations.http.intercept.HttpClientInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

public final class SpringRestTemplateAdviceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringRestTemplateAdviceHelper.class);

    public static final String HTTP_DOMAIN_NAME = "API";
    public static final String HTTP_CLASS_NAME = "HTTP";

    /**
     * Read once when the class initializes; the default false leaves context injection on.
     */
    public static final boolean DISABLE_SPAN_CONTEXT_INJECTION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.http.spancontext.disable", false);

    /**
     * Both bounds are inclusive, so every 4xx and 5xx status is treated as an error.
     */
    public static final int MIN_ERRONEOUS_HTTP_STATUS_CODE = 400;
    public static final int MAX_ERRONEOUS_HTTP_STATUS_CODE = 599;

    public static final String AWS_API_GW_ID_HEADER_NAME = "x-amz-apigw-id";
    public static final String AWS_API_GW_CLASS_NAME = "AWS-APIGateway";

    public static final String AWS_TRACE_ID_HEADER_NAME = "X-Amzn-Trace-Id";

    public static final String IXMEVO_RESOURCE_HEADER_NAME = "x-ixmevo-resource-name";

    private static final String IXMEVO_RESPONSE_HANDLED_PROP_NAME = "IXMEVO::RESPONSE_HANDLED";

    /**
     * Holds only static members and is never instantiated.
     */
    private SpringRestTemplateAdviceHelper() {
    }

    public static IxmevoScope createAndStartSpan(IxmevoTracer tracer,
                                                  URI uri,
                                                  HttpMethod httpMethod) {
        final String hostname = uri.getHost();
        final String path = uri.getPath();
        // Drops scheme, port and query: host "svc" with path "/users" gives "svc/users", and a URI
        // without a host yields "null/users".
        final String url = hostname + path;

        String operationName = HttpTraceHelper.getNormalizedUrl(uri.toString());
        IxmevoScope scope = tracer.buildSpan(operationName)
                .withDomainName(HTTP_DOMAIN_NAME)
                .withClassName(HTTP_CLASS_NAME)
                .startActive(false);

        IxmevoSpan span = scope.span();

        span.setTag("http.host", hostname);
        span.setTag("http.method", httpMethod.name());
        span.setTag("http.url", url);
        span.setTag("http.path", path);
        // An absent query is tagged as an empty string instead of being left unset.
        span.setTag("http.query_params", uri.getQuery() != null ? uri.getQuery() : "");
        span.setTag("operation.type", httpMethod.name());
        span.setTag("topology.vertex", true);

        // The list starts with the span's own id; onExtractData may later append an AWS root trace
        // id to the same tag.
        span.setTag("trace.links", new ArrayList<String>() {
            {
                add(span.getId());
            }
        });

        // All tags above are set before initCompleted is called.
        span.initCompleted();

        HttpClientInterceptorManager.onSendRequest(hostname, uri.toString(),
                io.ixmevo.agent.trace.integrations.http.HttpMethod.fromValue(httpMethod.name()));

        return scope;
    }

    public static void onRequest(final IxmevoSpan span, ClientHttpRequest request) throws IOException {
        // Inject span context to request headers
        if (!DISABLE_SPAN_CONTEXT_INJECTION) {
            final Map<String, String> headers = new HashMap<String, String>();
            span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP,
                    new Map2TextMapAdapter(headers));

            // add appends to any existing values of a header instead of replacing them.
            headers.forEach((k, v) -> request.getHeaders().add(k, v));
        }

    }

    /**
     * Both the handleResponse advice and the response extractor hand the response over; only the
     * first call for a span tags it. The response is returned for the caller to go on with.
     */
    public static ClientHttpResponse onResponse(final IxmevoSpan span, ClientHttpResponse response) throws IOException {
        // The property acts as a once-only flag and is set before extraction, so a second
        // hand-over for the same span skips tagging.
        if (span.getProperty(IXMEVO_RESPONSE_HANDLED_PROP_NAME) == null) {
            span.putProperty(IXMEVO_RESPONSE_HANDLED_PROP_NAME, Boolean.TRUE);
            onExtractData(span, response);
        }
        return response;
    }

    public static void onExtractData(final IxmevoSpan span, ClientHttpResponse response) throws IOException {
        int statusCode = response.getRawStatusCode();
        String statusText = response.getStatusText();

        span.setTag("http.status_code", Integer.valueOf(statusCode));
        if (statusCode >= MIN_ERRONEOUS_HTTP_STATUS_CODE && statusCode <= MAX_ERRONEOUS_HTTP_STATUS_CODE) {
            // When no status name is found for the code, the null check below falls back to
            // "UNKNOWN_HTTP_ERROR" as the error kind.
            HttpStatus httpStatus = HttpStatus.valueOf(statusCode);

            span.setTag("error", true);
            span.setTag("error.code", Integer.valueOf(statusCode));
            span.setTag("error.kind", httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR");
            span.setTag("error.message", "Status code returned from server was " + statusCode);
        }

        HttpHeaders httpHeaders = response.getHeaders();
        // Spring's HttpHeaders looks names up case-insensitively, so header casing from the server
        // does not matter.
        if (httpHeaders.containsKey(AWS_API_GW_ID_HEADER_NAME)) {
            if (span instanceof IxmevoMutableSpan) {
                ((IxmevoMutableSpan) span).setClassName(AWS_API_GW_CLASS_NAME);
            }
        }

        if (httpHeaders.containsKey(AWS_TRACE_ID_HEADER_NAME)) {
            // Only the first header value is read. For "Root=1-abc;Parent=def", the part
            // "Root=1-abc" splits into two pieces and "1-abc" is appended as a link, while parts
            // containing extra "=" signs are ignored.
            String traceHeader = httpHeaders.get(AWS_TRACE_ID_HEADER_NAME).get(0);
            String[] traceHeaderParts = traceHeader.split(";");
            for (String traceHeaderPart : traceHeaderParts) {
                String[] traceInfo = traceHeaderPart.split("=");
                if (traceInfo.length == 2 && "Root".equals(traceInfo[0])) {
                    final String traceId = traceInfo[1];
                    List traceLinks = (List) span.getTag("trace.links");
                    // If the links tag is missing, a new list is created and stored before the id
                    // is appended.
                    if (traceLinks == null) {
                        traceLinks = new ArrayList<String>(1);
                        span.setTag("trace.links", traceLinks);
                    }

                    traceLinks.add(traceId);
                }
            }
        }

        // A resource name sent by the server replaces the URL-based operation name, but only on
        // spans that can be mutated.
        if (httpHeaders.containsKey(IXMEVO_RESOURCE_HEADER_NAME)) {
            if (span instanceof IxmevoMutableSpan) {
                String resourceName = httpHeaders.get(IXMEVO_RESOURCE_HEADER_NAME).get(0);
                ((IxmevoMutableSpan) span).setOperationName(resourceName);
            }
        }

        // Interceptors hear about the response after all tags have been applied.
        HttpClientInterceptorManager.onReceiveResponse(statusCode, statusText);
    }

    public static void finishSpan(IxmevoScope scope, Throwable error) {
        IxmevoSpan span = scope.span();
        // A throwable is recorded on the span and reported to the interceptors before the span is
        // finished.
        if (error != null) {
            span.tagError(error);
            HttpClientInterceptorManager.onError(error);
        }
        span.finish();
    }

    public static void finishScope(IxmevoScope scope, Throwable error) {
        try {
            finishSpan(scope, error);
        } finally {
            // The finally block closes the scope even when finishing or tagging the span throws.
            scope.close();
        }
    }

}
