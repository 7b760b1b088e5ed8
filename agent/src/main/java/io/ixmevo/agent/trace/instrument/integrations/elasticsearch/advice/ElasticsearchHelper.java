/*
 * Builds and starts the span for one Elasticsearch request, and holds the settings that shape it.
 * createAndStartSpan trims the endpoint to a short path and names the span after it. It tags URI,
 * method, body and database type, and records index names as resource names unless URL-as-resource
 * mode is on. The body is always stored as a span property, so later interceptor callbacks can
 * read it even when the body tag is masked. The span is returned open, and finishing and closing
 * are left to the caller.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.integrations.elasticsearch.intercept.ElasticsearchInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.DB_TYPE;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_BODY;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_METHOD;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_NORMALIZED_URI;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_URI;

public final class ElasticsearchHelper {

    public static final String ELASTICSEARCH_DOMAIN_NAME="DB";
    public static final String ELASTICSEARCH_CLASS_NAME="ELASTICSEARCH";
    public static final String ELASTICSEARCH_OPERATION_NAME="ElasticsearchRequest";
    public static final String ELASTICSEARCH_DB_TYPE = "elasticsearch";

    public static final String ES_BODY_PROP_NAME = "IXMEVO::ES_BODY";
    public static final boolean MASK_ES_BODY = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.elasticsearch.body.mask", false);
    /**
     * How many path separators the normalized path keeps; with 0, every path that starts with a
     * slash normalizes to an empty string.
     */
    public static final int PATH_DEPTH = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.trace.integrations.elasticsearch.path.depth", 1);
    /**
     * When true, index names are not recorded as resource names;
     * HttpAsyncMethodsAdviceInstrumenter sets the host name instead.
     */
    public static final Boolean ES_URL_AS_RESOURCE_NAME = PropertyUtils
            .getBooleanProperty("ixmevo.agent.trace.integrations.elasticsearch.urlresource.enable", false);

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchHelper.class);

    private ElasticsearchHelper() {
    }


    /**
     * The Elasticsearch-specific disable flag wins whenever it is set. Only when it is absent does
     * the global integrations flag apply, and with neither set the integration is on.
     */
    public static boolean isEnabled() {
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.elasticsearch.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
        }
    }
    /**
     * Copies the path up to, but not including, the separator that would exceed PATH_DEPTH. With
     * depth 1, "/logs/_search" gives "/logs". "logs/_search" has no leading slash, so its first
     * slash is the one counted and the whole string is kept. A run of slashes counts once but is
     * copied as is, so "//logs//x" gives "//logs". An empty path gives "".
     */
    private static String getNormalizedPath(String path) {
        StringBuilder normalizedPathBuilder = new StringBuilder();
        int pathSeparatorCount = 0;
        char prevC = Character.MAX_VALUE;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Normalize multiple path separators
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

    public static IxmevoScope createAndStartSpan(String endpoint, String method, String body) {

        String normalizedUri = endpoint != null ? getNormalizedPath(endpoint) : null;

        String operationName = ELASTICSEARCH_OPERATION_NAME;
        if (normalizedUri != null) {
            operationName = normalizedUri;
        }

        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoScope scope = tracer.buildSpan(operationName)
                .withDomainName(ELASTICSEARCH_DOMAIN_NAME)
                .withClassName(ELASTICSEARCH_CLASS_NAME)
                .startActive(false);
        IxmevoSpan span = scope.span();
        span.setTag(ES_URI, endpoint);
        if (normalizedUri != null) {
            span.setTag(ES_NORMALIZED_URI, normalizedUri);
            if (!ES_URL_AS_RESOURCE_NAME) {
                // Splits the comma-separated index list and gives each name a leading slash, so
                // "/logs-a,logs-b" becomes ["/logs-a", "/logs-b"].
                List<String> indexNames = Arrays.stream(normalizedUri.split(","))
                        .map(indexName -> {
                            if (indexName.startsWith("/")) {
                                return indexName;
                            } else {
                                return "/" + indexName;
                            }
                        }).collect(Collectors.toList());
                span.putProperty("IXMEVO::RESOURCE_NAMES", indexNames);
            }
        }
        span.setTag(ES_METHOD, method);
        if (body != null) {
            span.putProperty(ES_BODY_PROP_NAME, body);
            if (!MASK_ES_BODY) {
                span.setTag(ES_BODY, body);
            }
        }
        span.setTag(DB_TYPE, ELASTICSEARCH_DB_TYPE);
        span.setTag("operation.type", method);
        span.setTag("topology.vertex", true);
        // Interceptors are told only after every tag is set, and they get the raw endpoint rather
        // than the normalized one.
        ElasticsearchInterceptorManager.onBeforeRequest(endpoint, method, body);
        return scope;
    }


}
