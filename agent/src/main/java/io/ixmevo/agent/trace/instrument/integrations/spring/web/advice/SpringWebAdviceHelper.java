/*
 * Traces each HTTP request handled by Spring web components. createAndStartSpan opens one
 * entry-point span per request, taking its trace from headers, query parameters, cookies or the
 * thread's active span, and starts an invocation record that it stores on the request. The request
 * carries its owning callee, the active scope and the invocation context as attributes. The span
 * carries the servlet request and response, possibly wrapped to capture bodies, as properties, so
 * checkAndWrapRequest and checkAndWrapResponse must run before finishScope reads them back.
 * setEndpointResourceName renames the span to Spring MVC's matched pattern, and finishScope tags
 * the status, leaves the span open while async handling runs, and reports extra records when the
 * User-Agent marks a synthetic test.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.Invocation;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.invocation.model.Resource;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.codec.impl.Map2TextMapAdapter;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanContext;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.async.WebAsyncManager;
import org.springframework.web.context.request.async.WebAsyncUtils;

/**
 * Static-only helper; the private constructor blocks instantiation. The only shared mutable field
 * is CATCHPOINT_TIME_FORMAT, which is guarded by synchronizing on it.
 */
public final class SpringWebAdviceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringWebAdviceHelper.class);

    /**
     * Endpoint, trigger and application domain and class names. Every domain here is API, and the
     * endpoint class HTTP may be swapped for AWS-APIGateway in startSpan.
     */
    private static final String SPRING_APP_ENDPOINT_DOMAIN_NAME = "API";
    private static final String SPRING_APP_ENDPOINT_CLASS_NAME = "HTTP";

    private static final String SPRING_APP_TRIGGER_DOMAIN_NAME = "API";
    private static final String SPRING_APP_TRIGGER_CLASS_NAME = "HTTP";

    private static final String DEFAULT_SPRING_APP_NAME = "Spring-App";
    private static final String SPRING_APP_DOMAIN_NAME = "API";
    private static final String SPRING_APP_CLASS_NAME = "Spring";
    private static final String DEFAULT_SPRING_APP_ID = "application";
    /**
     * Application ids are this prefix plus the resolved name. For example, region R and name
     * orders give java:spring:R:orders.
     */
    private static final String SPRING_APP_ID_PREFIX =  "java:spring:" +  MonitoringSupport.APPLICATION_REGION + ":";
    private static final String SPRING_APP_NAME_PROPERTY = "spring.application.name";

    private static final String HTTP_URL_TAG_NAME = "http.url";
    private static final String HTTP_HOST_TAG_NAME = "http.host";
    private static final String HTTP_PATH_TAG_NAME = "http.path";
    private static final String HTTP_QUERY_PARAMS_TAG_NAME = "http.query_params";
    private static final String HTTP_METHOD_TAG_NAME = "http.method";
    private static final String HTTP_STATUS_CODE_TAG_NAME = "http.status_code";

    /**
     * Keys used both as servlet request attributes and as span properties. The scope and callee
     * keys let a re-dispatched request find the span and the owner that were set on its first
     * pass.
     */
    private static final String IXMEVO_SERVLET_REQUEST_PROP_NAME = "IXMEVO::SERVLET_REQUEST";
    private static final String IXMEVO_SERVLET_RESPONSE_PROP_NAME = "IXMEVO::SERVLET_RESPONSE";
    private static final String IXMEVO_SPRING_WEB_REQUEST_PROP_NAME = "IXMEVO::SPRING_WEB_REQUEST";
    private static final String IXMEVO_ACTIVE_SCOPE_PROP_NAME = "IXMEVO::ACTIVE_SCOPE";
    private static final String IXMEVO_REQUEST_HANDLING_BY_PROP_NAME = "IXMEVO::REQUEST_HANDLING_BY";
    private static final String IXMEVO_RESOURCE_NAME_HEADER = IxmevoSpanContextKeys.RESOURCE_NAME.getName();

    /**
     * Query parameters that ask for an incoming trace id to be echoed back in a response header or
     * cookie. They are parsed with Boolean.parseBoolean, so only a case-insensitive "true" enables
     * them.
     */
    private static final String SET_TRACE_TO_HEADER_QUERY_PARAM_NAME = "x-catchpoint-set-trace-to-header";
    private static final String SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME = "x-catchpoint-set-trace-to-cookie";
    /**
     * Spring's DispatcherServlet exposes its WebApplicationContext on the request under this
     * attribute. It is absent when the request has not reached that servlet, for example while
     * still inside a security filter chain.
     */
    private static final String WEB_APP_CTX_ATTRIBUTE_NAME = "org.springframework.web.servlet.DispatcherServlet.CONTEXT";
    /**
     * Spring MVC's handler mapping sets this to the matched route template, such as /orders/{id},
     * which then becomes the resource name.
     */
    private static final String BEST_MATCHING_PATTERN_ATTRIBUTE_NAME = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";
    /**
     * A request carrying this header switches the endpoint class name from HTTP to AWS-APIGateway;
     * the header's value is never read.
     */
    private static final String AWS_API_GW_ID_HEADER_NAME = "x-amz-apigw-id";
    private static final String AWS_API_GW_CLASS_NAME = "AWS-APIGateway";

    /**
     * These are read once at class initialisation, so changing the system properties later has no
     * effect. Enabling either unmask flag wraps the request or response so its body is copied into
     * trigger.data or response.data, bounded by the max size, which defaults to 10 * 1024 = 10240.
     */
    public static final boolean IXMEVO_UNMASK_REQUEST = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.spring.web.request.unmask", false);
    public static final boolean IXMEVO_UNMASK_RESPONSE = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.spring.web.response.unmask", false);
    public static final int IXMEVO_REQUEST_MAX_SIZE = PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.spring.web.request.size.max", 10 * 1024);
    public static final int IXMEVO_RESPONSE_MAX_SIZE = PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.spring.web.response.size.max", 10 * 1024);

    private static final String DEFAULT_CATCHPOINT_APP_NAME = "Catchpoint";
    private static final String CATCHPOINT_APP_DOMAIN_NAME = "Monitoring";
    private static final String CATCHPOINT_APP_CLASS_NAME = "Catchpoint";
    private static final String CATCHPOINT_APP_REGION_PLACEHOLDER = "${cp-app-region}";
    private static final String CATCHPOINT_APP_NAME_PLACEHOLDER = "${cp-app-name}";
    /**
     * getCatchpointApplicationInfo fills the placeholders. For example, region R and name CityA
     * give :catchpoint:R:CityA.
     */
    private static final String CATCHPOINT_APP_ID_TEMPLATE =
            ":catchpoint:" + CATCHPOINT_APP_REGION_PLACEHOLDER + ":" + CATCHPOINT_APP_NAME_PLACEHOLDER;

    private static final String CATCHPOINT_HTTP_REQUEST_DOMAIN_NAME = "API";
    private static final String CATCHPOINT_HTTP_REQUEST_CLASS_NAME = "HTTP";

    /**
     * Request headers a synthetic test sends about its location, test id and start time. Each one
     * except the time is copied into the tag of matching meaning; the time adjusts the reported
     * start.
     */
    private static final String CATCHPOINT_REGION_NAME_HEADER_NAME = "x-catchpoint-region-name";
    private static final String CATCHPOINT_COUNTRY_NAME_HEADER_NAME = "x-catchpoint-country-name";
    private static final String CATCHPOINT_CITY_NAME_HEADER_NAME = "x-catchpoint-city-name";
    private static final String CATCHPOINT_TEST_ID_HEADER_NAME = "x-catchpoint-test-id";
    private static final String CATCHPOINT_TIME_HEADER_NAME = "x-catchpoint-time";

    private static final String CATCHPOINT_REGION_NAME_TAG_NAME = "catchpoint.region.name";
    private static final String CATCHPOINT_COUNTRY_NAME_TAG_NAME = "catchpoint.country.name";
    private static final String CATCHPOINT_CITY_NAME_TAG_NAME = "catchpoint.city.name";
    private static final String CATCHPOINT_TEST_ID_TAG_NAME = "catchpoint.test.id";

    /**
     * SimpleDateFormat is not thread-safe, so every parse synchronizes on this shared instance.
     * The 30 000 ms limit bounds how far before the span start a header time may lie.
     */
    private static final DateFormat CATCHPOINT_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static final long CATCHPOINT_TIME_MAX_DIFF = TimeUnit.SECONDS.toMillis(30);

    private SpringWebAdviceHelper() {
    }

    /**
     * Name precedence: the configured application info, then the context's application name, then
     * the context id. An id equal to "application" (ignoring case) counts as unset, and so does the
     * placeholder name that SpringWebApplicationInfoProvider fills in.
     */
    private static String getApplicationName(ApplicationInfo applicationInfo, WebApplicationContext webApplicationContext) {
        if (applicationInfo != null) {
            String appName = applicationInfo.getApplicationName();
            if (StringUtils.hasValue(appName) && !SpringWebSupport.DEFAULT_SPRING_APP_NAME.equals(appName)) {
                return appName;
            }
        }
        if (webApplicationContext != null) {
            String appName = webApplicationContext.getApplicationName();
            if (StringUtils.hasValue(appName)) {
                return appName;
            }
            appName = webApplicationContext.getId();
            // Example: an id of "Application" is skipped and falls through to Spring-App, while an
            // id of "orders-service" is returned.
            if (StringUtils.hasValue(appName) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase(appName)) {
                return appName;
            }
        }
        return DEFAULT_SPRING_APP_NAME;
    }

    /**
     * Fills the provider's ApplicationInfo in place and returns it, or uses the one from
     * MonitoringSupport when no provider is given. The domain is always set to API, an existing
     * class name is kept (otherwise Spring is used), and the name and id are recomputed on every
     * call.
     */
    private static ApplicationInfo getApplicationInfo(ApplicationInfoProvider applicationInfoProvider,
                                                      WebApplicationContext webApplicationContext) {
        ApplicationInfo applicationInfo = applicationInfoProvider != null ?
                applicationInfoProvider.getApplicationInfo() :
                MonitoringSupport.getApplicationInfo();
        applicationInfo.setApplicationDomainName(SPRING_APP_DOMAIN_NAME);
        String appClassName = applicationInfo != null ? applicationInfo.getApplicationClassName() : null;
        applicationInfo.setApplicationClassName(StringUtils.hasValue(appClassName) ? appClassName : SPRING_APP_CLASS_NAME);
        String appName = getApplicationName(applicationInfo, webApplicationContext);
        applicationInfo.setApplicationName(appName);
        // The id follows the resolved name, so a different name yields a different id.
        applicationInfo.setApplicationId(SPRING_APP_ID_PREFIX + appName);
        return applicationInfo;
    }

    /**
     * Used when the DispatcherServlet context is on the request. Passing no provider makes
     * MonitoringSupport's ApplicationInfo the base.
     */
    private static ApplicationInfo getApplicationInfo(WebApplicationContext webApplicationContext) {
        return getApplicationInfo(null, webApplicationContext);
    }

    /**
     * Same first step as the context variant, but the fallback is spring.application.name from the
     * filter chain's Environment. A value of "application", in any case, counts as unset and leads
     * to Spring-App.
     */
    private static String getApplicationName(ApplicationInfo applicationInfo, FilterChainProxy filterChainProxy) {
        if (applicationInfo != null) {
            String appName = applicationInfo.getApplicationName();
            if (StringUtils.hasValue(appName) && !SpringWebSupport.DEFAULT_SPRING_APP_NAME.equals(appName)) {
                return appName;
            }
        }
        if(filterChainProxy != null) {
            Environment environment = filterChainProxy.getEnvironment();
            if(environment != null) {
                String appName = environment.getProperty(SPRING_APP_NAME_PROPERTY);
                if (StringUtils.hasValue(appName) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase(appName)) {
                    return appName;
                }
            }
        }
        return DEFAULT_SPRING_APP_NAME;
    }

    /**
     * Mirrors the WebApplicationContext overload and differs only in how the name is resolved.
     */
    private static ApplicationInfo getApplicationInfo(ApplicationInfoProvider applicationInfoProvider,
                                                      FilterChainProxy filterChainProxy) {
        ApplicationInfo applicationInfo = applicationInfoProvider != null ?
                applicationInfoProvider.getApplicationInfo() :
                MonitoringSupport.getApplicationInfo();
        applicationInfo.setApplicationDomainName(SPRING_APP_DOMAIN_NAME);
        String appClassName = applicationInfo != null ? applicationInfo.getApplicationClassName() : null;
        applicationInfo.setApplicationClassName(StringUtils.hasValue(appClassName) ? appClassName : SPRING_APP_CLASS_NAME);
        String appName = getApplicationName(applicationInfo, filterChainProxy);
        applicationInfo.setApplicationName(appName);
        applicationInfo.setApplicationId(SPRING_APP_ID_PREFIX + appName);
        return applicationInfo;
    }

    private static ApplicationInfo getApplicationInfo(FilterChainProxy filterChainProxy) {
        return getApplicationInfo(null, filterChainProxy);
    }

    /**
     * Last resort when neither Spring source yields info. It uses the registered provider with no
     * context, so the name comes from the existing info or falls to Spring-App.
     */
    private static ApplicationInfo getApplicationInfo() {
        return getApplicationInfo(MonitoringSupport.getApplicationInfoProvider(), (WebApplicationContext) null);
    }

    /**
     * Entry advice for a traced servlet or filter call. A null result means no span was opened for
     * this call; a non-null scope is the one stored on the request and later passed to
     * finishScope.
     */
    public static IxmevoScope createAndStartSpan(IxmevoTracer tracer, Object callee,
                                                  HttpServletRequest request, HttpServletResponse response) {
        // OPTIONS requests are never traced.
        if (request.getMethod().equalsIgnoreCase(HttpMethod.OPTIONS.name())) {
            return null;
        }
        // Error dispatches are skipped so that rendering an error page does not open a second span
        // for the same request.
        if (request.getDispatcherType() == DispatcherType.ERROR) {
            return null;
        }

        // The first instrumented callee to see the request claims it. Nested callees in the same
        // chain see a different owner and return null, so one request yields one span. The same
        // callee seen again, as on an async re-dispatch, continues.
        Object requestHandlingBy = request.getAttribute(IXMEVO_REQUEST_HANDLING_BY_PROP_NAME);
        if (requestHandlingBy == null) {
            request.setAttribute(IXMEVO_REQUEST_HANDLING_BY_PROP_NAME, callee);
        }
        else if (requestHandlingBy != callee) {
            return null;
        }

        // On an async re-dispatch the scope stored on the first pass is reused: its span is
        // re-activated on this thread instead of a new span being started. If nothing was stored,
        // a fresh span starts as usual.
        if (DispatcherType.ASYNC.equals(request.getDispatcherType())) {
            IxmevoScope scope = (IxmevoScope) request.getAttribute(IXMEVO_ACTIVE_SCOPE_PROP_NAME);
            if (scope != null) {
                scope = tracer.scopeManager().activate(scope.span(), false);
            }
            else {
                scope = startSpan(tracer, callee, request, response);
                request.setAttribute(IXMEVO_ACTIVE_SCOPE_PROP_NAME, scope);
                onStart(scope.span(), callee, request, response);
            }
            return scope;
        }

        // The scope is stored so that setEndpointResourceName and a later async re-dispatch can
        // find it. onStart then reads the trigger tags that startSpan set.
        IxmevoScope scope = startSpan(tracer, callee, request, response);
        request.setAttribute(IXMEVO_ACTIVE_SCOPE_PROP_NAME, scope);
        onStart(scope.span(), callee, request, response);

        return scope;
    }

    /**
     * Returns the object the caller should pass down the chain, since body capture only works if
     * the application reads through the wrapper. The instanceof check keeps a re-dispatched
     * request from being wrapped twice. The request is stored on the span whether or not it was
     * wrapped, so finish can read it.
     */
    public static HttpServletRequest checkAndWrapRequest(HttpServletRequest request, IxmevoScope scope) {
        Object o = request;
        if (IXMEVO_UNMASK_REQUEST && !(o instanceof CapturingHttpServletRequest)) {
            o = new CapturingHttpServletRequest((HttpServletRequest) o, IXMEVO_REQUEST_MAX_SIZE);
        }
        IxmevoSpan span = scope.span();
        span.putProperty(IXMEVO_SERVLET_REQUEST_PROP_NAME, o);
        return (HttpServletRequest) o;
    }

    /**
     * finish and setEndpointResourceName read the response from this span property, so this must
     * run before either of them.
     */
    public static HttpServletResponse checkAndWrapResponse(HttpServletResponse response, IxmevoScope scope) {
        Object o = response;
        if (IXMEVO_UNMASK_RESPONSE && !(o instanceof CapturingHttpServletResponse)) {
            o = new CapturingHttpServletResponse((HttpServletResponse) o, IXMEVO_RESPONSE_MAX_SIZE);
        }
        IxmevoSpan span = scope.span();
        span.putProperty(IXMEVO_SERVLET_RESPONSE_PROP_NAME, o);
        return (HttpServletResponse) o;
    }

    /**
     * Precedence is headers, then query parameters, then cookies, then the thread's active span. A
     * source wins only if it yields a non-empty trace id. A null result makes startSpan begin a
     * new trace.
     */
    private static IxmevoSpanContext extractSpanContext(IxmevoTracer tracer,
                                                         HttpServletRequest request, HttpServletResponse response) {
        IxmevoSpanContext spanContext;

        // Try headers first
        spanContext = tryExtractingSpanContextFromHeaders(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId())) {
            return spanContext;
        }

        // Then query params
        spanContext = tryExtractingSpanContextFromQueryParams(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId())) {
            return spanContext;
        }

        // Then cookies
        spanContext = tryExtractingSpanContextFromCookies(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId())) {
            return spanContext;
        }

        IxmevoSpan currentSpan = tracer.activeSpan();
        if (currentSpan != null) {
            return currentSpan.context();
        }

        return null;
    }

    private static IxmevoSpanContext tryExtractingSpanContextFromHeaders(HttpServletRequest request,
                                                                          HttpServletResponse response) {

        // Only headers whose names start with the key prefix are collected, and String.startsWith
        // compares case-sensitively. The shared tracer decodes them, and the result may be null or
        // lack a trace id; extractSpanContext checks both.
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, String> ixmevoHeaders = new HashMap<String, String>(4);

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.startsWith(IxmevoSpanContextKeys.PREFIX)) {
                String headerValue = request.getHeader(headerName);
                ixmevoHeaders.put(headerName, headerValue);
            }
        }

        return TraceSupport.getTracer().extract(
                Format.Builtin.HTTP_HEADERS,
                new Map2TextMapAdapter(ixmevoHeaders));
    }

    private static IxmevoSpanContext tryExtractingSpanContextFromQueryParams(HttpServletRequest request,
                                                                              HttpServletResponse response) {

        // The raw query string is parsed by hand. Values are not URL-decoded, and a later
        // duplicate parameter overrides an earlier one.
        String queryString = request.getQueryString();

        String traceId = null;
        String transactionId = null;
        String spanId = null;
        boolean setToHeader = false;
        boolean setToCookie = false;

        if (StringUtils.hasValue(queryString)) {
            for (String queryParam : queryString.split("&")) {
                // Pairs that do not split into exactly two parts are ignored. "flag" and "a=b=c"
                // are skipped, and so is "a=", because split drops trailing empty strings.
                String[] queryParamParts = queryParam.split("=");
                if (queryParamParts.length == 2) {
                    String queryParamName = queryParamParts[0];
                    String queryParamValue = queryParamParts[1];
                    if (IxmevoSpanContextKeys.TRACE_ID.getName().equals(queryParamName)) {
                        traceId = queryParamValue;
                    }
                    else if (IxmevoSpanContextKeys.TRANSACTION_ID.getName().equals(queryParamName)) {
                        transactionId = queryParamValue;
                    }
                    else if (IxmevoSpanContextKeys.SPAN_ID.getName().equals(queryParamName)) {
                        spanId = queryParamValue;
                    }
                    else if (SET_TRACE_TO_HEADER_QUERY_PARAM_NAME.equals(queryParamName)) {
                        setToHeader = Boolean.parseBoolean(queryParamValue);
                    }
                    else if (SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME.equals(queryParamName)) {
                        setToCookie = Boolean.parseBoolean(queryParamValue);
                    }
                }
            }

            // The echo flags act only when a trace id came in. For example,
            // set-trace-to-header=true together with a trace id writes that id to the response
            // header of the same name, and set-trace-to-cookie=true adds it as a cookie.
            if (StringUtils.hasValue(traceId)) {
                if (setToHeader) {
                    response.setHeader(IxmevoSpanContextKeys.TRACE_ID.getName(), traceId);
                }
                if (setToCookie) {
                    response.addCookie(new Cookie(IxmevoSpanContextKeys.TRACE_ID.getName(), traceId));
                }
            }

            if (StringUtils.hasValue(traceId)) {
                // The transaction and span ids may still be null here, and the last two
                // constructor arguments are always null.
                return new StandardIxmevoSpanContext(
                        traceId, transactionId, spanId, null, null);
            }
        }

        return null;
    }

    private static IxmevoSpanContext tryExtractingSpanContextFromCookies(HttpServletRequest request,
                                                                          HttpServletResponse response) {

        String traceId = null;
        String transactionId = null;
        String spanId = null;

        // getCookies returns null when the request has no cookies, hence the check. If a cookie
        // name is repeated, the last occurrence wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (IxmevoSpanContextKeys.TRACE_ID.getName().equals(cookie.getName())) {
                    traceId = cookie.getValue();
                }
                else if (IxmevoSpanContextKeys.TRANSACTION_ID.getName().equals(cookie.getName())) {
                    transactionId = cookie.getValue();
                }
                else if (IxmevoSpanContextKeys.SPAN_ID.getName().equals(cookie.getName())) {
                    spanId = cookie.getValue();
                }
            }

        }

        // Transaction-id and span-id cookies are ignored when no trace-id cookie is present.
        if (StringUtils.hasValue(traceId)) {
            return new StandardIxmevoSpanContext(
                    traceId, transactionId, spanId, null, null);
        }

        return null;
    }

    private static String getPath(HttpServletRequest request) {
        String path = request.getServletPath();
        if (StringUtils.isNullOrEmpty(path)) {
            path = request.getPathInfo();
        }
        if (StringUtils.isNullOrEmpty(path)) {
            path = request.getRequestURI();
        }
        return path;
    }

    private static IxmevoScope startSpan(IxmevoTracer tracer, Object callee,
                                          HttpServletRequest request, HttpServletResponse response) {
        // Wall-clock milliseconds, multiplied by 1000 when handed to the span builder.
        long startTimestamp = System.currentTimeMillis();

        ApplicationInfo applicationInfo = null;
        // The DispatcherServlet context is preferred. A FilterChainProxy callee supplies the name
        // from its Environment when that context is not yet on the request.
        try {
            WebApplicationContext webApplicationContext =
                    (WebApplicationContext) request.getAttribute(WEB_APP_CTX_ATTRIBUTE_NAME);
            if(webApplicationContext != null) {
                applicationInfo = getApplicationInfo(webApplicationContext);
            } else if (callee instanceof FilterChainProxy) {
                applicationInfo = getApplicationInfo((FilterChainProxy) callee);
            }
        }
        catch (NoClassDefFoundError e) {
            // Spring classes may be missing at runtime; fall back to the default application info
        }
        // Covers a missing context with any other callee, as well as the NoClassDefFoundError
        // path.
        if (applicationInfo == null) {
            applicationInfo = getApplicationInfo();
        }

        String path = getPath(request);
        String domainName = SPRING_APP_ENDPOINT_DOMAIN_NAME;
        String className = SPRING_APP_ENDPOINT_CLASS_NAME;
        String operationName = path;
        if (request.getHeader(AWS_API_GW_ID_HEADER_NAME) != null) {
            className = AWS_API_GW_CLASS_NAME;
        }
        // Written before the handler runs, while the response is normally still uncommitted.
        // setEndpointResourceName overwrites it later with the matched pattern.
        response.setHeader(IXMEVO_RESOURCE_NAME_HEADER, path);

        // The trace id is inherited when one is propagated and is otherwise a random UUID. The
        // transaction id is always new, so each traced request is its own transaction within a
        // possibly shared trace.
        IxmevoSpanContext propagatedSpanContext = extractSpanContext(tracer, request, response);
        String traceId;
        if (propagatedSpanContext != null && StringUtils.hasValue(propagatedSpanContext.getTraceId())) {
            traceId = propagatedSpanContext.getTraceId();
        }
        else {
            traceId = UUID.randomUUID().toString();
        }
        String transactionId = UUID.randomUUID().toString();

        IxmevoSpanBuilder spanBuilder = tracer.buildSpan(operationName);

        if (applicationInfo != null) {
            spanBuilder = spanBuilder.withApplicationInfo(applicationInfo);
        }

        // The two properties mark the span as a Spring web request whose invocation this helper
        // starts in onStart and finishes in finish.
        spanBuilder = spanBuilder
                .withDomainName(domainName)
                .withClassName(className)
                .withTraceId(traceId)
                .withTransactionId(transactionId)
                .withStartTimestamp(startTimestamp * 1000)
                .withProperty(IXMEVO_SPRING_WEB_REQUEST_PROP_NAME, true)
                .withProperty("IXMEVO::INVOCATION_IS_MANUAL_MANAGED", true)
                .entryPoint();

        // The parent may be the active span's context returned by extractSpanContext, not only a
        // context that came in with the request.
        if (propagatedSpanContext != null) {
            spanBuilder.asChildOf(propagatedSpanContext);
        }

        spanBuilder.withTag(HTTP_PATH_TAG_NAME, path);
        spanBuilder.withTag(HTTP_METHOD_TAG_NAME, request.getMethod());

        // The raw, still URL-encoded query string is tagged as is. There is no tag when the
        // request has no query.
        String queryParams = request.getQueryString();
        if (queryParams != null) {
            spanBuilder.withTag(HTTP_QUERY_PARAMS_TAG_NAME, queryParams);
        }

        // The trigger tags start out equal to the endpoint values. onStart reads them back for the
        // invocation, and setEndpointResourceName later replaces the operation names.
        String triggerDomainName = domainName;
        String triggerClassName = className;
        List<String> triggerOperationNames = Arrays.asList(path);

        spanBuilder.withTag("trigger.domainName", triggerDomainName);
        spanBuilder.withTag("trigger.className", triggerClassName);
        spanBuilder.withTag("trigger.operationNames", triggerOperationNames);

        return spanBuilder.startActive(false);
    }

    /**
     * Renames everything in step: the span's operation name and trigger tag, the response's
     * resource header, and, when an invocation context is on the request, the invocation's tag and
     * resource name. For example, pattern /orders/{id} replaces path /orders/42 in all of them.
     */
    static void setEndpointResourceName(IxmevoSpan span, HttpServletRequest request,
                                        HttpServletResponse response, String resourceName) {
        span.setOperationName(resourceName);
        span.setTag("trigger.operationNames", Arrays.asList(resourceName));
        response.setHeader(IXMEVO_RESOURCE_NAME_HEADER, resourceName);
        InvocationContext invocationContext = (InvocationContext) request.getAttribute("IXMEVO::INVOCATION_CONTEXT");
        if (invocationContext != null) {
            MutableInvocation invocation = invocationContext.getInvocation();
            if (invocation != null) {
                invocation.setTag("trigger.operationNames", Arrays.asList(resourceName));
                invocation.setApplicationResourceName(resourceName);
            }
        }
    }

    /**
     * Names the request's span after the pattern Spring MVC matched, if it set one. An error
     * dispatch comes after that span has finished, so it changes nothing.
     */
    public static void setEndpointResourceName(HttpServletRequest request) {
        IxmevoScope scope = (IxmevoScope) request.getAttribute(IXMEVO_ACTIVE_SCOPE_PROP_NAME);
        Object pattern = request.getAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE_NAME);
        // The instanceof check also rejects a missing attribute, so a request that no handler
        // mapping matched keeps its raw path as its name.
        if (scope != null && pattern instanceof String && request.getDispatcherType() != DispatcherType.ERROR) {
            setEndpointResourceName(scope.span(), request,
                    (HttpServletResponse) scope.span().getProperty(IXMEVO_SERVLET_RESPONSE_PROP_NAME), (String) pattern);
        }
    }

    /**
     * Creates the invocation once per request, keeping its InvocationContext on the request. A
     * call for a request that already has one only attaches that context to the span as local
     * baggage.
     */
    private static void onStart(IxmevoSpan span, Object callee, HttpServletRequest request, HttpServletResponse response) {
        InvocationContext invocationContext = (InvocationContext) request.getAttribute("IXMEVO::INVOCATION_CONTEXT");
        if (invocationContext == null) {
            String path = getPath(request);
            // The parent span id, when present, becomes the single incoming trace link; a root
            // span has none.
            List<String> incomingTraceLinks = Collections.emptyList();
            String parentSpanId = span.getParentSpanId();
            if (parentSpanId != null) {
                incomingTraceLinks = Arrays.asList(parentSpanId);
            }
            // The trigger tags normally come from startSpan; the constants and the path are
            // fallbacks used only when a tag is missing.
            String triggerDomainName = (String) span.getTag("trigger.domainName");
            if (triggerDomainName == null) {
                triggerDomainName = SPRING_APP_TRIGGER_DOMAIN_NAME;
            }
            String triggerClassName = (String) span.getTag("trigger.className");
            if (triggerClassName == null) {
                triggerClassName = SPRING_APP_TRIGGER_CLASS_NAME;
            }
            List<String> triggerOperationNames = (List<String>) span.getTag("trigger.operationNames");
            if (triggerOperationNames == null) {
                triggerOperationNames = Arrays.asList(path);
            }
            invocationContext = InvocationSupport.start(span,
                    MonitoringSupport.APPLICATION_PLATFORM, MonitoringSupport.APPLICATION_REGION,
                    path, span.getStartTimestamp(),
                    triggerDomainName, triggerClassName, triggerOperationNames,
                    incomingTraceLinks);
            invocationContext.setAgentTag(HTTP_PATH_TAG_NAME, request.getServletPath());
            invocationContext.setAgentTag(HTTP_METHOD_TAG_NAME, request.getMethod());
            request.setAttribute("IXMEVO::INVOCATION_CONTEXT", invocationContext);

        } else {
            span.setLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT", invocationContext);
        }
    }

    /**
     * Closing in finally releases the scope from the thread even if finish throws. finish's
     * boolean result is not used here.
     */
    public static void finishScope(IxmevoScope scope, Throwable error) {
        try {
            finish(scope.span(), error);
        } finally {
            scope.close();
        }
    }

    /**
     * Returns false when the span was left open because async handling has started. The ASYNC
     * branch of createAndStartSpan re-activates that stored span so that a later finishScope can
     * finish it.
     */
    private static boolean finish(IxmevoSpan span, Throwable error) {
        // The error marks both the span and the current invocation.
        if (error != null) {
            span.tagError(error);
            InvocationSupport.setError(error);
        }

        HttpServletRequest request = (HttpServletRequest) span.getProperty(IXMEVO_SERVLET_REQUEST_PROP_NAME);
        // The captured bytes are decoded with the platform default charset, which also applies to
        // the response body below.
        if (IXMEVO_UNMASK_REQUEST && request instanceof CapturingHttpServletRequest) {
            byte[] capturedRequest = ((CapturingHttpServletRequest) request).getCapturedRequest();
            if (capturedRequest != null) {
                span.setTag("trigger.data", new String(capturedRequest));
            }
        }

        // Spring's WebAsyncManager reports whether the handler started asynchronous processing,
        // such as returning a Callable or DeferredResult. In that case the request is not done
        // yet.
        boolean skipFinish = false;
        if (request != null) {
            WebAsyncManager asyncManager = WebAsyncUtils.getAsyncManager(request);
            skipFinish = asyncManager.isConcurrentHandlingStarted();
        }

        HttpServletResponse response = (HttpServletResponse) span.getProperty(IXMEVO_SERVLET_RESPONSE_PROP_NAME);
        // An exception still on its way out makes the servlet container answer 500, unless the
        // response is already committed.
        int status = error != null && !response.isCommitted() ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : response.getStatus();
        // The status goes on the span, on the invocation's agent tags and on its tags. This also
        // happens when finishing is skipped, so an async request is tagged on each pass.
        span.setTag(HTTP_STATUS_CODE_TAG_NAME, status);
        InvocationSupport.setAgentTag(HTTP_STATUS_CODE_TAG_NAME, status);
        InvocationSupport.setTag(HTTP_STATUS_CODE_TAG_NAME, status);
        if (IXMEVO_UNMASK_RESPONSE && response instanceof CapturingHttpServletResponse) {
            byte[] capturedResponse = ((CapturingHttpServletResponse) response).getCapturedResponse();
            if (capturedResponse != null) {
                span.setTag("response.data", new String(capturedResponse));
            }
        }

        // The span finishes first so that its finish timestamp exists for
        // InvocationSupport.finish. onFinish then needs both that timestamp and the finished
        // invocation context.
        if (!skipFinish) {
            span.finish();

            // Finish invocation here since it's manually(explicitly) managed
            InvocationContext invocationContext = InvocationSupport.finish(span.getFinishTimestamp());
            if (invocationContext != null) {
                if (request != null && response != null) {
                    onFinish(invocationContext, span, request, response);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Only synthetic test requests get extra reporting; every other request ends here.
     */
    private static void onFinish(InvocationContext invocationContext, IxmevoSpan span,
                                 HttpServletRequest request, HttpServletResponse response) {
        if (isTriggeredFromCatchpoint(request, response)) {
            onCatchpointRequestFinish(invocationContext, span, request, response);
        }
    }

    /**
     * Detection is a case-sensitive substring match of the marker text in the User-Agent header. A
     * missing header gives false.
     */
    private static boolean isTriggeredFromCatchpoint(HttpServletRequest request, HttpServletResponse response) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent != null && userAgent.contains("Catchpoint");
    }

    /**
     * Builds a separate application identity for the test's location, with blank version, runtime
     * and stage. The instance id is a name-based UUID of the app id, so the same location always
     * maps to the same instance id. The name placeholder is replaced before the region
     * placeholder.
     */
    private static ApplicationInfo getCatchpointApplicationInfo(HttpServletRequest request, String appName, String appRegion) {
        String appId = CATCHPOINT_APP_ID_TEMPLATE
                .replace(CATCHPOINT_APP_NAME_PLACEHOLDER, appName)
                .replace(CATCHPOINT_APP_REGION_PLACEHOLDER, appRegion);
        return new ApplicationInfo()
                .withApplicationDomainName(CATCHPOINT_APP_DOMAIN_NAME)
                .withApplicationClassName(CATCHPOINT_APP_CLASS_NAME)
                .withApplicationVersion("")
                .withApplicationRuntime("")
                .withApplicationRuntimeVersion("")
                .withApplicationStage("")
                .withApplicationName(appName)
                .withApplicationId(appId)
                .withApplicationInstanceId(UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Describes the test's request as one call of type HTTP, named after the span's operation
     * (possibly already renamed to a pattern), with the HTTP method as the operation. The error
     * count is 1 or 0 depending on the finished invocation, and the same duration fills all three
     * duration arguments.
     */
    private static Resource getCatchpointRequestResource(InvocationContext invocationContext, IxmevoSpan span,
                                                         HttpServletRequest request, long duration) {
        String resourceType = CATCHPOINT_HTTP_REQUEST_CLASS_NAME;
        String resourceName = span.getOperationName();
        String resourceOperation = request.getMethod();
        return new Resource(
                resourceType,
                resourceName,
                resourceOperation,
                1L,
                invocationContext.getInvocation().isErroneous() ? 1L : 0L,
                invocationContext.getInvocation().getErrorType(),
                duration, duration, duration,
                0L, 0L, null);
    }

    /**
     * The most specific location wins: city, then country, then region, then the fixed default.
     * For example, if only country X and region R are set, the name is X.
     */
    private static String generateAppName(String regionName, String countryName, String cityName) {
        String appName;
        if (cityName != null) {
            appName = cityName;
        }
        else if (countryName != null) {
            appName = countryName;
        }
        else if (regionName != null) {
            appName = regionName;
        }
        else {
            appName = DEFAULT_CATCHPOINT_APP_NAME;
        }
        return appName;
    }

    /**
     * Runs after the real span and invocation have finished. It reports a separate invocation and
     * a separate span in the same trace, with new transaction and span ids, representing the
     * synthetic test's own request.
     */
    private static void onCatchpointRequestFinish(InvocationContext invocationContext, IxmevoSpan span,
                                                  HttpServletRequest request, HttpServletResponse response) {
        String regionName = request.getHeader(CATCHPOINT_REGION_NAME_HEADER_NAME);
        String countryName = request.getHeader(CATCHPOINT_COUNTRY_NAME_HEADER_NAME);
        String cityName = request.getHeader(CATCHPOINT_CITY_NAME_HEADER_NAME);
        String testId = request.getHeader(CATCHPOINT_TEST_ID_HEADER_NAME);
        String time = request.getHeader(CATCHPOINT_TIME_HEADER_NAME);

        String appName = generateAppName(regionName, countryName, cityName);
        // The region falls back to an empty string, which then also appears in the app id.
        String appRegion = regionName != null ? regionName : "";

        // The start is the header time when it parses and lies between 30 s before the span start
        // and the span start; otherwise it is the span start. For example, a span start of 100000
        // and a header time of 75000 give 75000, while a header time of 60000 is 40 s too early
        // and is replaced by 100000.
        Long startTime = span.getStartTimestamp();
        if (StringUtils.hasValue(time)) {
            try {
                synchronized (CATCHPOINT_TIME_FORMAT) {
                    startTime = CATCHPOINT_TIME_FORMAT.parse(time).getTime();
                }
                if (startTime > span.getStartTimestamp() || startTime < span.getStartTimestamp() - CATCHPOINT_TIME_MAX_DIFF) {
                    startTime = span.getStartTimestamp();
                    LOGGER.debug("Invalid Catchpoint time: " + time);
                }
            } catch (Throwable t) {
                LOGGER.debug("Unable to parse Catchpoint time: " + time, t);
            }
        } else {
            startTime = span.getStartTimestamp();
        }
        String traceId = span.getTraceId();
        String transactionId = UUID.randomUUID().toString();
        String spanId = UUID.randomUUID().toString();
        long startTimestamp = startTime;
        long finishTimestamp = span.getFinishTimestamp();
        // The duration runs from the accepted start to the real span's finish, so an earlier
        // header time lengthens it. For example, a start of 75000 and a finish of 100500 give
        // 25500.
        long duration = finishTimestamp - startTimestamp;

        // Send generated custom invocation
        ApplicationInfo applicationInfo = getCatchpointApplicationInfo(request, appName, appRegion);

        Resource resource = getCatchpointRequestResource(invocationContext, span, request, duration);

        // Built directly from the values above and reported at once, with its own application
        // info, region and location tags.
        Invocation cpInvocation = InvocationSupport.builder()
                .withApplicationInfo(applicationInfo)
                .withTraceId(traceId)
                .withTransactionId(transactionId)
                .withSpanId(spanId)
                .withStartTimestamp(startTimestamp)
                .withFinishTimestamp(finishTimestamp)
                .withResource(resource)
                .withApplicationRegion(appRegion)
                .withTag(CATCHPOINT_REGION_NAME_TAG_NAME, regionName)
                .withTag(CATCHPOINT_COUNTRY_NAME_TAG_NAME, countryName)
                .withTag(CATCHPOINT_CITY_NAME_TAG_NAME, cityName)
                .withTag(CATCHPOINT_TEST_ID_TAG_NAME, testId)
                .build();

        InvocationSupport.reportInvocation(cpInvocation);

        // Send generated custom trace
        IxmevoTracer tracer = span.getTracer();

        // The span reuses the reported invocation's trace, transaction and span ids, so the two
        // records match.
        IxmevoSpanBuilder spanBuilder = tracer.buildSpan(resource.getResourceName());

        spanBuilder = spanBuilder.withApplicationInfo(applicationInfo);
        spanBuilder = spanBuilder
                .withDomainName(CATCHPOINT_HTTP_REQUEST_DOMAIN_NAME)
                .withClassName(CATCHPOINT_HTTP_REQUEST_CLASS_NAME)
                .withTraceId(traceId)
                .withTransactionId(transactionId)
                .withSpanId(spanId)
                .withStartTimestamp(startTimestamp * 1000)
                .dontRecord();
        // The HTTP tags are copied from the real span; the query-params value is null when the
        // request had no query.
        spanBuilder.withTag(HTTP_URL_TAG_NAME, request.getRequestURL().toString());
        spanBuilder.withTag(HTTP_HOST_TAG_NAME, request.getServerName());
        spanBuilder.withTag(HTTP_PATH_TAG_NAME, (String) span.getTag(HTTP_PATH_TAG_NAME));
        spanBuilder.withTag(HTTP_METHOD_TAG_NAME, (String) span.getTag(HTTP_METHOD_TAG_NAME));
        spanBuilder.withTag(HTTP_QUERY_PARAMS_TAG_NAME, (String) span.getTag(HTTP_QUERY_PARAMS_TAG_NAME));
        spanBuilder.withTag(HTTP_STATUS_CODE_TAG_NAME, (Integer) span.getTag(HTTP_STATUS_CODE_TAG_NAME));

        spanBuilder.withTag(CATCHPOINT_REGION_NAME_TAG_NAME, regionName);
        spanBuilder.withTag(CATCHPOINT_COUNTRY_NAME_TAG_NAME, countryName);
        spanBuilder.withTag(CATCHPOINT_CITY_NAME_TAG_NAME, cityName);
        spanBuilder.withTag(CATCHPOINT_TEST_ID_TAG_NAME, testId);

        IxmevoSpan cpSpan = spanBuilder.start();
        // The finish time equals the real span's, scaled by 1000 like the start.
        cpSpan.finish(finishTimestamp * 1000);

        // The span is built with dontRecord(), so it is reported manually
        TraceSupport.reportSpan(cpSpan);

        // Add Trace ID into the response of the synthetic request
        response.setHeader(IxmevoSpanContextKeys.TRACE_ID.getName(), traceId);
    }

}
