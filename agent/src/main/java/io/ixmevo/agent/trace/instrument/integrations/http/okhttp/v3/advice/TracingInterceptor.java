package io.ixmevo.agent.trace.instrument.integrations.http.okhttp.v3.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application-level interceptor that wraps each call, except skipped hosts, in a span.
 */
public class TracingInterceptor implements Interceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TracingInterceptor.class);

    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // Separates failures in our own tracing code from failures in the real call. The first
        // fall back to the untouched request, and the second propagate.
        boolean chainStarted = false;

        Response response = null;
        IxmevoSpan span = null;

        try {
            // chainStarted is set before proceeding, so an error from a skipped request is
            // rethrown instead of the request being sent a second time.
            if (OkHttpv3Helper.shouldSkipRequest(originalRequest)) {
                // No span is created for this request
                chainStarted = true;
                return chain.proceed(originalRequest);
            }

            IxmevoTracer tracer = TraceSupport.getTracer();

            Request.Builder requestBuilder = originalRequest.newBuilder();

            span = OkHttpv3Helper.createAndStartSpan(tracer, originalRequest, requestBuilder);

            Request tracedRequest = requestBuilder.build();

            // Initializing of the span is completed now

            chainStarted = true;

            response = chain.proceed(tracedRequest);

            OkHttpv3Helper.onResponse(span, response);

            return response;
        } catch (Throwable e) {
            if (span != null) {
                OkHttpv3Helper.onError(span, e);
            }
            // A non-null response means the failure came from onResponse. The response is still
            // returned.
            if (chainStarted) { // Error occurred in actual chain
                if (response == null) {
                    // No response so actual chain did not complete properly; rethrow the error
                    ExceptionUtils.sneakyThrow(e);
                } else {
                    // Response returned so let it pass
                    LOGGER.debug("Error occurred after calling actual call chain", e);
                }
                return response;
            } else {
                // Error occurred before calling actual request
                LOGGER.debug("Error occurred before calling actual call chain", e);
                // Fall back to proceeding with the original request
                return chain.proceed(originalRequest);
            }
        } finally {
            // Once created, the span is finished on every path, including errors.
            if (span != null) {
                span.finish();
            }
        }
    }

}
