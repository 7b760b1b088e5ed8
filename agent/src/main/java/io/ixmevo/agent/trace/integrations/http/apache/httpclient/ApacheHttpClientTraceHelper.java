/*
 * Fills an HTTP client span from Apache HttpClient request and response objects. onRequest tags
 * host, method, URL parts and an optional body, seeds trace.links with the span's own id, then
 * calls initCompleted. onResponse adds the status code, error tags for 4xx and 5xx, an optional
 * response body, and renames the span or adds trace links from response headers. Body capture
 * reuses one buffer per thread, shared by request and response reads.
 */
package io.ixmevo.agent.trace.integrations.http.apache.httpclient;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.stream.BoundedByteArrayOutputStream;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.integrations.http.HttpMethod;
import io.ixmevo.agent.trace.integrations.http.HttpStatus;
import io.ixmevo.agent.trace.integrations.http.HttpTags;
import io.ixmevo.agent.trace.integrations.http.HttpTraceHelper;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;

public final class ApacheHttpClientTraceHelper {

    /**
     * Sized to the larger of the two body limits so one per-thread buffer can hold either a
     * request or a response body.
     */
    private static final ThreadLocal<BoundedByteArrayOutputStream> threadLocalBoundedOutputStreams =
            ThreadLocal.withInitial(() -> new BoundedByteArrayOutputStream(
                    Math.max(HttpTraceHelper.MAX_BODY_SIZE, HttpTraceHelper.MAX_RESPONSE_BODY_SIZE)
            ));

    private ApacheHttpClientTraceHelper() {
    }

    /**
     * Prefers the target host of an HttpRequestWrapper. When the request is not a wrapper, the
     * target is null or the wrapper class is missing at runtime, it falls back to the first "host"
     * header, and it returns null if neither is present.
     */
    public static String getHostName(HttpRequest request) {
        String hostname = null;
        try {
            if (request instanceof HttpRequestWrapper) {
                HttpRequestWrapper httpRequestWrapper = (HttpRequestWrapper) request;
                HttpHost target = httpRequestWrapper.getTarget();
                if (target != null) {
                    hostname = target.getHostName();
                }
            }
        } catch (NoClassDefFoundError e) {
            // HttpRequestWrapper is not supported
        }
        if (hostname == null) {
            Header[] headers = request.getHeaders("host");
            if (headers != null && headers.length > 0) {
                hostname = headers[0].getValue();
            }
        }
        return hostname;
    }

    /**
     * For an HttpUriRequest only the URI path is appended, so a URI with host h, path /items and
     * query id=7 gives "h/items". Other requests append the raw request-line URI, which can still
     * carry the query.
     */
    public static String getUrl(HttpRequest request) {
        String hostname = getHostName(request);
        RequestLine requestLine = request.getRequestLine();
        if (request instanceof HttpUriRequest) {
            HttpUriRequest uriRequest = (HttpUriRequest) request;
            URI u = uriRequest.getURI();
            String path = u.getPath();
            return hostname + path;
        } else {
            String uri = requestLine.getUri();
            return hostname + uri;
        }
    }

    /**
     * The normalized form is also what TraceAwareClientExec uses as the span name.
     */
    public static String getNormalizedUrl(HttpRequest request) {
        String url = getUrl(request);
        return HttpTraceHelper.getNormalizedUrl(url);
    }

    private static String getHttpEntityContent(HttpEntity httpEntity, int maxSize) {
        // Only repeatable entities are read, so the content
        // stays available for the actual consumer.
        if (httpEntity.isRepeatable()) {
            try {
                long contentLength = httpEntity.getContentLength();
                // A negative content length, which marks an unknown length, also passes this
                // check, and the size test after writing still rejects content longer than
                // maxSize.
                if (contentLength <= maxSize) {
                    BoundedByteArrayOutputStream baos = threadLocalBoundedOutputStreams.get();
                    try {
                        // Reset before writing so bytes left from an earlier call on this thread
                        // cannot leak into this body.
                        baos.reset();
                        // An EOFException or IndexOutOfBoundsException from the write yields null.
                        // Other IOExceptions reach the outer catch and are logged.
                        httpEntity.writeTo(baos);
                        byte[] body = baos.getBuffer();
                        int size = baos.size();
                        // Decodes as UTF-8 only when some bytes were written and they fit maxSize.
                        // Empty or oversized content returns null.
                        if (body != null && size > 0) {
                            if (size <= maxSize) {
                                return new String(body, 0, size, "UTF-8");
                            }
                        }
                    } catch (EOFException | IndexOutOfBoundsException e) {
                        // ignore, unable to read the entity
                    } finally {
                        // Cleared again in every outcome so the shared buffer starts empty for the
                        // next request or response on this thread.
                        baos.reset();
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Unable to get body of HTTP entity!", e);
            }
        }
        return null;
    }

    public static void onRequest(IxmevoSpan span, HttpRequest request) {
        RequestLine requestLine = request.getRequestLine();
        String hostname = getHostName(request);
        span.setTag(HttpTags.HOST, hostname);
        // fromValue matches case-insensitively, so "get" is tagged "GET", while an unlisted method
        // such as "PROPFIND" gets null back and is tagged with the raw request-line text.
        HttpMethod method = HttpMethod.fromValue(requestLine.getMethod());
        String methodName = method != null ? method.name() : requestLine.getMethod();
        span.setTag(HttpTags.METHOD, methodName);
        // The body is captured only when masking is off, the request carries an entity, and that
        // entity is repeatable.
        if (!HttpTraceHelper.MASK_BODY && request instanceof HttpEntityEnclosingRequest) {
            HttpEntity httpEntity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (httpEntity != null) {
                String body = getHttpEntityContent(httpEntity, HttpTraceHelper.MAX_BODY_SIZE);
                if (body != null) {
                    span.setTag(HttpTags.BODY, body);
                }
            }
        }
        span.setTag("operation.type", methodName);
        span.setTag("topology.vertex", true);

        // URI requests get URL, path and query tags, with the query tagged as "" when absent.
        // Other requests get only a URL tag built from the request-line URI.
        if (request instanceof HttpUriRequest) {
            HttpUriRequest uriRequest = (HttpUriRequest) request;
            URI u = uriRequest.getURI();
            String path = u.getPath();
            u.toString();
            String url = hostname + path;
            span.setTag(HttpTags.URL, url);
            span.setTag(HttpTags.PATH, path);
            span.setTag(HttpTags.QUERY_PARAMS, u.getQuery() != null ? u.getQuery() : "");
        } else {
            String uri = requestLine.getUri();
            String url = hostname + uri;
            span.setTag(HttpTags.URL, url);
        }

        // Seeds a mutable list with this span's id, so onResponse can append trace ids from the
        // response to the same list.
        span.setTag("trace.links", new ArrayList<String>() {{
            add(span.getId());
        }});
        // Called last, after all request tags are set.
        span.initCompleted();
    }

    public static void onResponse(IxmevoSpan span, HttpResponse response) {
        final StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        span.setTag(HttpTags.STATUS_CODE, statusCode);

        // 400 through 599 inclusive mark the span as failed. For 503, error.code is 503 and
        // error.kind is the name of HttpStatus.valueOf(503), or UNKNOWN_HTTP_ERROR when that
        // lookup returns null.
        if (statusCode >= 400 && statusCode <= 599) {
            HttpStatus httpStatus = HttpStatus.valueOf(statusCode);
            span.setTag("error", true);
            span.setTag("error.code", statusCode);
            span.setTag("error.kind", httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR");
            span.setTag("error.message", "Status code returned from server was " + statusCode);
        }

        HttpEntity httpEntity = response.getEntity();
        if (!HttpTraceHelper.MASK_RESPONSE_BODY && httpEntity != null) {
            final String body = getHttpEntityContent(httpEntity, HttpTraceHelper.MAX_RESPONSE_BODY_SIZE);
            if (body != null) {
                span.setTag(HttpTags.RESPONSE_BODY, body);
            }
        }

        // Only a mutable span can take the gateway class name; other spans keep theirs.
        if (response.containsHeader("x-amz-apigw-id") && span instanceof IxmevoMutableSpan) {
            ((IxmevoMutableSpan) span).setClassName("AWS-APIGateway");
        }

        if (response.containsHeader(IxmevoSpanContextKeys.RESOURCE_NAME.getName()) &&
                span instanceof IxmevoMutableSpan) {
            // The first value of the resource-name header becomes the span's operation name.
            String resourceName = response.getHeaders(IxmevoSpanContextKeys.RESOURCE_NAME.getName())[0].getValue();
            ((IxmevoMutableSpan) span).setOperationName(resourceName);
        }

        if (response.containsHeader("X-Amzn-Trace-Id")) {
            String traceHeader = response.getHeaders("X-Amzn-Trace-Id")[0].getValue();
            // Each ";"-separated part of the first trace header is split on "=". Only a part with
            // exactly two pieces and key Root adds its value, so "Root=r1;Parent=p1" appends just
            // "r1". If no list is tagged yet, a new one is created and tagged first.
            for (String traceHeaderPart : traceHeader.split(";")) {
                String[] traceInfo = traceHeaderPart.split("=");
                if (traceInfo.length == 2 && "Root".equals(traceInfo[0])) {
                    String traceId = traceInfo[1];
                    List<String> traceLinks = (List<String>) span.getTag("trace.links");
                    if (traceLinks == null) {
                        traceLinks = new ArrayList<String>(1);
                        span.setTag("trace.links", traceLinks);
                    }
                    traceLinks.add(traceId);
                }
            }
        }
    }

    public static void onError(IxmevoSpan span, Throwable error) {
        span.tagError(error);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClientTraceHelper.class);
}
