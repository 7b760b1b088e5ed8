/*
 * Describes how outgoing Apache HttpClient calls are traced: a single config targets the public
 * execute methods of HttpRequestExecutor, and the tracing framework uses the nested factory to
 * create spans and the nested action to fill them around each call. The factory can return null to
 * leave a request untraced. Otherwise, before the call the action renames the span to the
 * normalized URL, writes the span context into the request headers, and records request details.
 * After the call it records the response or the error.
 */
package io.ixmevo.agent.instrument.integrations.http.apache.httpclient;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.http.apache.httpclient.ApacheHttpClientTraceHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * {@link TraceableConfigProvider} for Apache HTTP client.
 *
 */
public class ApacheHttpClientTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClientTraceableConfigProvider.class);

    /**
     * When the prefix property is set, it is prepended with a dot to the executor class name, so a
     * prefix "x" matches "x.org.apache.http.protocol.HttpRequestExecutor".
     */
    private static final String HTTP_CLASS_PREFIX = PropertyUtils.getStringProperty(
            "ixmevo.agent.trace.integrations.http.class.prefix");

    /**
     * The class and method patterns are regular expressions, so the dots in the class name match
     * any character. The span is labelled with domain "API", class "HTTP" and the placeholder
     * operation "HTTPRequest", which onBefore replaces.
     */
    private final TraceableConfig traceableConfig = new TraceableConfig(
            Pattern.compile((HTTP_CLASS_PREFIX != null ? HTTP_CLASS_PREFIX + ".": "")
                    + "org.apache.http.protocol.HttpRequestExecutor"),
            Pattern.compile("execute"))
            .setInstrumentOnLoad(false)
            .setDomainName("API")
            .setClassName("HTTP")
            .setOperationName("HTTPRequest")
            .setMethodModifiers(new int[]{Modifier.PUBLIC})
            .setTraceArguments(false)
            .setTraceError(true)
            .setTraceReturnValue(false)
            .setAction(ApacheHttpClientTraceableAction.class)
            .setSpanFactory(ApacheHttpClientTraceableSpanFactory.class);

    @Override
    public boolean isEnabled() {
        // The HTTP-specific flag, when set, decides on its own, so http.disable=false keeps HTTP
        // tracing on even when integrations.disable=true. The general flag, defaulting to false,
        // applies only when the HTTP flag is absent.
        Boolean disabled = PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.integrations.http.disable");
        if (disabled != null) {
            return !disabled;
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        return Arrays.asList(traceableConfig);
    }

    public static class ApacheHttpClientTraceableSpanFactory implements TraceableSpanFactory {

        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer, String operationName,
                                      String serviceName, String className, String domainName, Object[] args) {
            // The first argument of the instrumented execute call is taken to be the outgoing
            // request.
            HttpRequest request = (HttpRequest) args[0];
            String hostname = ApacheHttpClientTraceHelper.getHostName(request);
            // Skip AWS hosts other than API Gateway and ELB
            if (hostname.contains(".amazonaws.com") && !hostname.contains(".execute-api.") && !hostname.contains(".elb.")) {
                LOGGER.debug("Skipping span creation for HTTP request to host: " + hostname);
                return null;
            }
            // startActive(true) makes the new span the active one for the duration of the call.
            return tracer.buildSpan(operationName)
                    .withDomainName(domainName)
                    .withClassName(className)
                    .withServiceName(serviceName)
                    .startActive(true)
                    .span();
        }
    }

    public static class ApacheHttpClientTraceableAction implements TraceableAction {

        /**
         * Read once when each action instance is created; setting it to true stops trace headers
         * from being added to outgoing requests.
         */
        private final boolean DISABLE_SPAN_CONTEXT_INJECTION = PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.integrations.http.spancontext.disable",
                false);

        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
            HttpRequest request = (HttpRequest) args[0];
            String normalizedUrl = ApacheHttpClientTraceHelper.getNormalizedUrl(request);
            // Replacing the placeholder operation name with the normalized URL groups requests to
            // the same endpoint under one span name.
            span.setOperationName(normalizedUrl);
            if (!DISABLE_SPAN_CONTEXT_INJECTION) {
                // The tracer writes into a fresh map, and each entry then replaces the request's header
                // of that name: a request sent again (e.g. after a 401 challenge) carries only this
                // span's context.
                Map<String, String> headers = new HashMap<String, String>();
                span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));
                headers.forEach((k, v) -> request.setHeader(k, v));
            }
            // Runs after header injection, so the request passed to the helper already carries the
            // trace headers.
            ApacheHttpClientTraceHelper.onRequest(span, (HttpRequest) args[0]);
        }

        @Override
        public void onAfter(CallContext callContext, IxmevoSpan span, Object callee, Object returnValue) {
            // The return value of execute is cast to the response so that its details can be
            // recorded on the span.
            ApacheHttpClientTraceHelper.onResponse(span, (HttpResponse) returnValue);
        }

        @Override
        public void onError(IxmevoSpan span, Object callee, Throwable error) {
            ApacheHttpClientTraceHelper.onError(span, error);
        }

    }

}
