/*
 * Does the per-request work for TracingInterceptor. It decides whether a request is skipped,
 * starts a span named by the normalized URL, and injects its context as headers into the caller's
 * Request.Builder. It then tags request details and an optional body, and later tags the status,
 * errors and body from the response. Response headers can rename the span or add trace links. The
 * two property flags are read when the class loads, and each thread reuses its own Buffer for
 * reading request bodies.
 */
package io.ixmevo.agent.trace.instrument.integrations.http.okhttp.v3.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.integrations.http.HttpMethod;
import io.ixmevo.agent.trace.integrations.http.HttpStatus;
import io.ixmevo.agent.trace.integrations.http.HttpTraceHelper;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public final class OkHttpv3Helper {

    public static final String HTTP_DOMAIN_NAME = "API";

    public static final String HTTP_CLASS_NAME = "HTTP";

    /**
     * Read once when the class loads. When true, no trace headers are added to outgoing requests.
     */
    public static final boolean DISABLE_SPAN_CONTEXT_INJECTION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.http.spancontext.disable", false);

    private static final Logger LOGGER = LoggerFactory.getLogger(OkHttpv3Helper.class);

    /**
     * Each thread gets one Buffer that is reused for every request body it reads. onRequest clears
     * it before and after each use.
     */
    private static final ThreadLocal<Buffer> threadLocalBuffers = ThreadLocal.withInitial(() -> new Buffer());

    private OkHttpv3Helper() {
    }

    public static boolean isEnabled() {
        // The HTTP-specific property wins whenever it is set, either way. For example,
        // http.disable=false together with integrations.disable=true leaves this integration
        // enabled. Only when the HTTP property is absent does the global flag, default false,
        // decide.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.http.disable");
        if (disabled != null) {
            return !disabled.booleanValue();
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    public static boolean shouldSkipRequest(Request request) {
        HttpUrl url = request.url();

        String hostname = url.host();

        // Plain substring checks on the host. An S3 host ending in .amazonaws.com is skipped,
        // while a host containing .execute-api. or .elb. is still traced.
        if (hostname.contains(".amazonaws.com")) {
            if (!hostname.contains(".execute-api.") && !hostname.contains(".elb.")) {
                // Skip AWS hosts other than API Gateway and ELB
                LOGGER.debug("Skipping span creation for HTTP request to host: " + hostname);
                return true;
            }
        }

        return false;
    }

    /**
     * The headers are written into requestBuilder, not into request. The caller must therefore
     * build the outgoing request from the builder afterwards for them to be sent. The tags are
     * taken from the original request, so they never include the injected headers.
     */
    public static IxmevoSpan createAndStartSpan(IxmevoTracer tracer, Request request,
                                                 Request.Builder requestBuilder) {
        HttpUrl url = request.url();
        String maskedUrl = url.toString();
        String normalizedUrl = HttpTraceHelper.getNormalizedUrl(maskedUrl);

        IxmevoSpan span = tracer.buildSpan(normalizedUrl)
                .withDomainName(HTTP_DOMAIN_NAME)
                .withClassName(HTTP_CLASS_NAME)
                .start();

        if (!DISABLE_SPAN_CONTEXT_INJECTION) {
            Map<String, String> headers = new HashMap<String, String>();
            // The tracer writes the context into a plain map through the adapter. addHeader then
            // appends each entry, so an existing header with the same name is kept rather than
            // replaced.
            span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));
            headers.forEach((k, v) -> requestBuilder.addHeader(k, v));
        }

        onRequest(span, request);

        return span;
    }

    private static void onRequest(IxmevoSpan span, Request request) {
        HttpUrl url = request.url();
        String hostname = url.host();
        HttpMethod httpMethod = HttpMethod.fromValue(request.method());

        span.setTag("http.host", hostname);
        span.setTag("http.method", request.method());
        span.setTag("http.url", HttpTraceHelper.trimUrl(url.toString()));
        span.setTag("http.path", url.url().getPath());
        span.setTag("http.query_params", url.query());

        if (!HttpTraceHelper.MASK_BODY) {
            RequestBody requestBody = request.body();
            // One-shot bodies are left alone, because writing them here would use up their single
            // allowed transmission.
            if (requestBody != null && !requestBody.isOneShot()) {
                try {
                    // An unknown length is reported as -1 and passes this check. The size check
                    // after writing is what then catches an oversized body.
                    if (requestBody.contentLength() <= HttpTraceHelper.MAX_BODY_SIZE) {
                        Buffer buffer = threadLocalBuffers.get();
                        try {
                            buffer.clear();
                            requestBody.writeTo(buffer);
                            // An empty body gives no tag. Only bodies of 1 to MAX_BODY_SIZE bytes
                            // are decoded as UTF-8.
                            if (buffer.size() > 0 && buffer.size() <= HttpTraceHelper.MAX_BODY_SIZE) {
                                span.setTag("http.body", buffer.readUtf8());
                            } // Do not set body if the request body is greater than MAX_BODY_SIZE
                        } finally {
                            buffer.clear();
                        }
                    }
                    // If request body is one shot body or request body's content length is greater
                    // than MAX_BODY_SIZE then we can not read and set body.
                } catch (IOException e) {
                    LOGGER.error("Unable to get body of HTTP request!", e);
                }
            }
        }

        // Falls back to the raw method string when HttpMethod.fromValue returns null.
        span.setTag("operation.type", httpMethod != null ? httpMethod.name() : request.method());
        span.setTag("topology.vertex", true);
        // The list starts with the span's own id. It stays mutable so that onResponse can append
        // an X-Amzn-Trace-Id root to it.
        span.setTag("trace.links", new ArrayList<String>() {{
            add(span.getId());
        }});

        // Called only after all request tags are set.
        span.initCompleted();
    }

    public static void onResponse(IxmevoSpan span, Response response) {
        int statusCode = response.code();

        span.setTag("http.status_code", statusCode);

        // Any 4xx or 5xx counts as an error. For example, 404 sets error=true and error.code=404,
        // and error.kind is the matching HttpStatus name, or UNKNOWN_HTTP_ERROR when valueOf
        // returns null.
        if (statusCode >= 400 && statusCode <= 599) {
            HttpStatus httpStatus = HttpStatus.valueOf(statusCode);
            span.setTag("error", true);
            span.setTag("error.code", statusCode);
            span.setTag("error.kind", httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR");
            span.setTag("error.message", "Status code returned from server was " + statusCode);
        }

        if (!HttpTraceHelper.MASK_RESPONSE_BODY) {
            // The response body is only read when Content-Encoding is missing or empty.
            String encoding = response.header("Content-Encoding");
            if (StringUtils.isNullOrEmpty(encoding)) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        if (responseBody.contentLength() <= HttpTraceHelper.MAX_RESPONSE_BODY_SIZE) {
                            // peekBody copies at most one byte past the limit without consuming the
                            // response, so the caller can still read the whole body and an oversized
                            // body of unknown length is detected.
                            ResponseBody peekedBody = response.peekBody(HttpTraceHelper.MAX_RESPONSE_BODY_SIZE + 1L);
                            String body = peekedBody.string();
                            // peekedBody.contentLength() is the number of bytes copied. With a
                            // limit of N and a body of unknown length N+5, peekBody copies N+1
                            // bytes, N+1 > N, and no tag is set.
                            if (body != null && body.length() > 0 &&
                                    peekedBody.contentLength() <= HttpTraceHelper.MAX_RESPONSE_BODY_SIZE) {
                                span.setTag("http.response.body", body);
                            } // Do not set body if the response body is greater than MAX_RESPONSE_BODY_SIZE
                        } // If response body's content length is greater than MAX_RESPONSE_BODY_SIZE
                        // then we can not read and set body.
                    } catch (IOException e) {
                        LOGGER.error("Unable to get body of HTTP response!", e);
                    }
                }
            }
        }

        // A response carrying an API Gateway id header changes the span's class name, but only for
        // mutable spans.
        if (response.header("x-amz-apigw-id") != null && span instanceof IxmevoMutableSpan) {
            IxmevoMutableSpan ixmevoMutableSpan = (IxmevoMutableSpan) span;
            ixmevoMutableSpan.setClassName("AWS-APIGateway");
        }

        if (response.header(IxmevoSpanContextKeys.RESOURCE_NAME.getName()) != null &&
                span instanceof IxmevoMutableSpan) {
            // The first value of this header becomes the operation name, replacing the normalized
            // URL that the span was started with.
            String resourceName = response.headers(IxmevoSpanContextKeys.RESOURCE_NAME.getName()).get(0);
            IxmevoMutableSpan ixmevoMutableSpan = (IxmevoMutableSpan) span;
            ixmevoMutableSpan.setOperationName(resourceName);
        }

        if (response.header("X-Amzn-Trace-Id") != null){
            String traceHeader = response.headers("X-Amzn-Trace-Id").get(0);
            String traceId = null;
            // For example, "Root=r1;Parent=p1" splits into "Root=r1" and "Parent=p1", and only
            // "r1" is added to the links. Parts are not trimmed, so " Root=r1" with a leading
            // space does not match.
            for (String traceHeaderPart : traceHeader.split(";")) {
                String[] traceInfo = traceHeaderPart.split("=");
                if(traceInfo.length == 2 && "Root".equals(traceInfo[0])) {
                    traceId = traceInfo[1];
                    // If trace.links was never set, a new list is created and stored on the span
                    // before the trace id is appended.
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

    /**
     * Delegates entirely to the span's own error tagging.
     */
    public static void onError(IxmevoSpan span, Throwable error) {
        span.tagError(error);
    }

}
