/*
 * Instruments the Elasticsearch low-level REST client so that each asynchronous request gets a
 * span. The first config intercepts the client's async request method: its span factory names the
 * span after the shortened endpoint path, records the method and, if readable, the body, then
 * wraps the caller's ResponseListener so the span finishes when the response or the failure
 * arrives. The second config hooks the HTTP async request builder; it creates no span and only
 * adds the target host to the Elasticsearch span that is active at that moment. The interceptor
 * manager is told before the request, after success and after failure, with the uri, method and
 * body.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.elasticsearch.intercept.ElasticsearchInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;

public class ElasticsearchTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchTraceableConfigProvider.class);

    private static final String ELASTICSEARCH_DOMAIN_NAME = "DB";
    private static final String ELASTICSEARCH_CLASS_NAME = "ELASTICSEARCH";
    private static final String ELASTICSEARCH_OPERATION_NAME = "ElasticsearchRequest";

    /**
     * The body is always stored under this property, even when masked, so the listener can still
     * give it to the interceptor manager.
     */
    private static final String ES_BODY_PROP_NAME = "IXMEVO::ES_BODY";

    private static final boolean MASK_ES_BODY =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.elasticsearch.body.mask", false);

    /**
     * Number of path segments kept in span names; with 1, "/my-index/_search" becomes "/my-index".
     */
    private static final int PATH_DEPTH =
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.elasticsearch.path.depth", 1);

    /**
     * When set, it is prepended to the client class pattern, e.g. "x.y" gives
     * "x.y.org.elasticsearch.client.RestClient".
     */
    private static final String ES_CLASS_PREFIX =
            PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.elasticsearch.class.prefix");

    /**
     * Chooses the resource names: false takes index names from the path in createSpan, true takes
     * the host name in HostResolverTraceableSpanFactory. Only one of the two ever sets
     * IXMEVO::RESOURCE_NAMES.
     */
    private static final Boolean ES_URL_AS_RESOURCE_NAME =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.elasticsearch.urlresource.enable", false);

    @Override
    public boolean isEnabled() {
        // The Elasticsearch-specific flag wins whenever it is set, either way; only when it is
        // absent does the global integrations flag decide.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.elasticsearch.disable");

        if (disabled != null) {
            return !disabled;
        }

        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {

        final List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // Argument updating is on for this config because createSpan swaps the ResponseListener in
        // args for a wrapper that finishes the span.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(ES_CLASS_PREFIX != null
                                ? ES_CLASS_PREFIX + ".org.elasticsearch.client.RestClient"
                                : "org.elasticsearch.client.RestClient"),
                        Pattern.compile("performRequestAsyncNoCatch")).
                        setInstrumentOnLoad(false).
                        setDomainName(ELASTICSEARCH_DOMAIN_NAME).
                        setClassName(ELASTICSEARCH_CLASS_NAME).
                        setOperationName(ELASTICSEARCH_OPERATION_NAME).
                        setMethodModifiers(new int[]{1879048192}).
                        setUpdateArguments(true).
                        setSpanFactory(ElasticsearchTraceableSpanFactory.class));

        // The factory for this config returns no span; it only adds the host to the Elasticsearch
        // span that is already active.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile("org.apache.http.nio.client.methods.HttpAsyncMethods"),
                        Pattern.compile("create")).
                        setInstrumentOnLoad(false).
                        setMethodModifiers(new int[]{Modifier.PUBLIC}).
                        setSpanFactory(HostResolverTraceableSpanFactory.class));

        return traceableConfigList;

    }

    public static class ElasticsearchTraceableSpanFactory implements TraceableSpanFactory {

        // Keeps the path up to PATH_DEPTH segments, e.g. /a/b/c -> /a for a depth of 1
        private static String getNormalizedPath(String path) {
            StringBuilder normalizedPathBuilder = new StringBuilder();
            int pathSeparatorCount = 0;
            char prevC = Character.MAX_VALUE;
            // The path is cut before the (PATH_DEPTH+1)th separator. A path without a leading
            // slash keeps one more segment: "a/b/c" becomes "a/b" for depth 1. A run of slashes
            // counts once, so "//a/b" becomes "//a".
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '/' && prevC != '/') {
                    pathSeparatorCount++;
                }
                if (pathSeparatorCount > PATH_DEPTH) {
                    break;
                }
                normalizedPathBuilder.append(c);
                prevC = c;
            }
            return normalizedPathBuilder.toString();
        }

        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee,
                                      IxmevoTracer tracer, String operationName, String serviceName,
                                      String className, String domainName,
                                      Object[] args) {
            Request request = null;
            // Only the first Request argument is used; without one, the span keeps the configured
            // operation name and its uri and method tags are null.
            for (Object arg : args) {
                if (arg instanceof Request) {
                    request = (Request) arg;
                    break;
                }
            }
            final String endpoint = request != null ? request.getEndpoint() : null;
            final String method = request != null ? request.getMethod() : null;
            final String normalizedUri = endpoint != null ? getNormalizedPath(endpoint) : null;
            String body = null;

            if (normalizedUri != null) {
                operationName = normalizedUri;
            }

            if (request != null) {
                HttpEntity httpEntity = request.getEntity();
                if (httpEntity != null) {
                    // Only repeatable entities are read, since writing out a non-repeatable one
                    // would use up the content the client still has to send. The bytes are decoded
                    // with the platform default charset.
                    if (httpEntity.isRepeatable()) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            httpEntity.writeTo(baos);
                            body = new String(baos.toByteArray());
                        } catch (Throwable t) {
                            LOGGER.error("Unable to get body of Elasticsearch request!", t);
                        }
                    }
                }
            }

            // The span is not finished here: the call is asynchronous, and the wrapping listener
            // below finishes it.
            IxmevoSpan span = tracer.buildSpan(operationName)
                    .withDomainName(domainName)
                    .withClassName(className)
                    .withServiceName(serviceName)
                    .startActive(false)
                    .span();

            span.setTag("elasticsearch.uri", endpoint);
            if (normalizedUri != null) {
                span.setTag("elasticsearch.normalized_uri", normalizedUri);

                if (!ES_URL_AS_RESOURCE_NAME) {
                    // A multi-index path yields one resource per index, each with a leading slash,
                    // e.g. "/idx1,idx2" gives ["/idx1", "/idx2"].
                    List<String> indexNames = Arrays.stream(normalizedUri.split(","))
                            .map(indexName -> {
                                if (indexName.startsWith("/")) {
                                    return indexName;
                                } else {
                                    return "/" + indexName;
                                }
                            })
                            .collect(Collectors.toList());

                    span.putProperty("IXMEVO::RESOURCE_NAMES", indexNames);
                }
            }
            span.setTag("elasticsearch.method", method);
            if (body != null) {
                span.putProperty(ES_BODY_PROP_NAME, body);
                if (!MASK_ES_BODY) {
                    span.setTag("elasticsearch.body", body);
                }
            }
            span.setTag("db.type", "elasticsearch");
            span.setTag("operation.type", method);
            span.setTag("topology.vertex", true);

            // Only the first ResponseListener is replaced, so the span is finished once, by that
            // wrapper.
            for (int i = 0; i < args.length; i++) {
                final Object arg = args[i];
                if (arg instanceof ResponseListener) {
                    ResponseListener responseListener = (ResponseListener) arg;
                    args[i] = new TraceAwareResponseListener(responseListener, span);
                    break;
                }
            }

            ElasticsearchInterceptorManager.onBeforeRequest(endpoint, method, body);

            return span;
        }
    }

    public static class HostResolverTraceableSpanFactory implements TraceableSpanFactory {

        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer,
                                      String operationName, String serviceName,
                                      String className, String domainName,
                                      Object[] args) {

            // The active span's class name identifies the span made by
            // ElasticsearchTraceableSpanFactory, so the host is added only when create runs inside
            // a traced Elasticsearch call and its first argument is an HttpHost.
            IxmevoSpan activeSpan = tracer.activeSpan();

            if (
                    activeSpan != null && ELASTICSEARCH_CLASS_NAME.equals(activeSpan.getClassName()) &&
                            args.length >= 1 && args[0] instanceof HttpHost) {

                final HttpHost host = (HttpHost) args[0];

                String hostName = host.getHostName();
                activeSpan.setTag("elasticsearch.host", hostName);

                if (ES_URL_AS_RESOURCE_NAME) {
                    activeSpan.putProperty("IXMEVO::RESOURCE_NAMES", Collections.singletonList(hostName));
                }

            }

            return null;
        }

    }

    /**
     * Ends the request span when the asynchronous call completes. Each callback reports to the
     * interceptor manager and finishes the span before the caller's listener runs. The uri and
     * method are read back from the span's tags and the body from its property.
     */
    private static class TraceAwareResponseListener implements ResponseListener {

        private final ResponseListener responseListener;
        private final IxmevoSpan span;

        private TraceAwareResponseListener(ResponseListener responseListener, IxmevoSpan span) {
            this.responseListener = responseListener;
            this.span = span;
        }

        @Override
        public void onSuccess(Response response) {
            ElasticsearchInterceptorManager.onAfterRequest(
                    (String) span.getTag("elasticsearch.uri"),
                    (String) span.getTag("elasticsearch.method"),
                    (String) span.getProperty(ES_BODY_PROP_NAME));
            span.finish();
            this.responseListener.onSuccess(response);
        }

        @Override
        public void onFailure(Exception exception) {
            // The error is tagged before finish so that it is part of the span when the span is
            // finished.
            span.tagError(exception);
            ElasticsearchInterceptorManager.onErrorRequest(
                    (String) span.getTag("elasticsearch.uri"),
                    (String) span.getTag("elasticsearch.method"),
                    (String) span.getProperty(ES_BODY_PROP_NAME),
                    exception);
            span.finish();
            this.responseListener.onFailure(exception);
        }

    }

}
