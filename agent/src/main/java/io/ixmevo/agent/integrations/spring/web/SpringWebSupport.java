/*
 * Detects Spring MVC once, when the class loads, by trying to load the MVC Controller class, and
 * holds the tag, property and label names and the unmask and path-depth settings shared by the
 * Spring web integration. ensureInitialized installs a Spring-specific application info provider
 * at most once per class loader, and only when Spring MVC was found. normalizePath cuts request
 * paths down to the configured number of segments.
 */
package io.ixmevo.agent.integrations.spring.web;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.integrations.spring.web.app.impl.SpringWebApplicationInfoProvider;

import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;

public final class SpringWebSupport {

    protected SpringWebSupport() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringWebSupport.class);

    public static final String DEFAULT_SPRING_APP_NAME = "MySpringWebApp";
    public static final String SPRING_APP_DOMAIN_NAME = "API";
    public static final String SPRING_APP_CLASS_NAME = "Spring";
    public static final String SPRING_APP_ENDPOINT_DOMAIN_NAME = "API";
    public static final String SPRING_APP_ENDPOINT_CLASS_NAME = "HTTP";
    /**
     * Built at class initialization from the application region, so it keeps the region value read
     * at that moment.
     */
    public static final String SPRING_APP_ID_PREFIX = "java:spring:" + MonitoringSupport.APPLICATION_REGION + ":";
    public static final String SPRING_APP_TRIGGER_DOMAIN_NAME = "API";
    public static final String SPRING_APP_TRIGGER_CLASS_NAME = "HTTP";
    public static final String HTTP_PATH_TAG_NAME = "http.path";
    public static final String HTTP_QUERY_PARAMS_TAG_NAME = "http.query_params";
    public static final String HTTP_METHOD_TAG_NAME = "http.method";
    public static final String HTTP_STATUS_CODE_TAG_NAME = "http.status_code";
    public static final String IXMEVO_SERVLET_REQUEST_PROP_NAME = "IXMEVO::SERVLET_REQUEST";
    public static final String IXMEVO_SERVLET_RESPONSE_PROP_NAME = "IXMEVO::SERVLET_RESPONSE";
    public static final String IXMEVO_SPRING_WEB_REQUEST_PROP_NAME = "IXMEVO::SPRING_WEB_REQUEST";
    public static final String IXMEVO_ACTIVE_SPAN_PROP_NAME = "IXMEVO::ACTIVE_SPAN";
    public static final String IXMEVO_RESOURCE_NAME_HEADER = "x-ixmevo-resource-name";

    public static final boolean IXMEVO_UNMASK_REQUEST = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.spring.web.request.unmask", false);

    public static final boolean IXMEVO_UNMASK_RESPONSE = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.spring.web.response.unmask", false);

    /**
     * Number of path segments kept by normalizePath. The default of 1 keeps only the first
     * segment.
     */
    public static final int IXMEVO_PATH_DEPTH = PropertyUtils.getIntegerProperty(
        "ixmevo.agent.trace.integrations.spring.web.path.depth", 1);

    private static final boolean springWebExist;

    private static boolean initialized;

    static {
        boolean controllerClassAvailable;
        try {
            // Any Throwable, including linkage errors as well as a missing class, is treated as
            // "Spring MVC not present".
            Class.forName("org.springframework.web.servlet.mvc.Controller");
            controllerClassAvailable = true;
        } catch (Throwable e) {
            controllerClassAvailable = false;
        }
        springWebExist = controllerClassAvailable;
        initialized = false;
    }

    public static boolean isSpringWebEnvironment() {
        return springWebExist;
    }

    public static synchronized void ensureInitialized() {
        // The flag is set only after doInitialize returns, so an exception leaves it false and the
        // next call tries again. It is also set when Spring is absent, so the check is not
        // repeated.
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
        if (!isSpringWebEnvironment()) {
            return;
        }

        // The new provider receives the provider currently installed, so running this twice would
        // wrap it twice; the initialized flag prevents that.
        MonitoringSupport.setApplicationInfoProvider(
                new SpringWebApplicationInfoProvider(
                        MonitoringSupport.getApplicationInfoProvider()));
    }

    /**
     * Keeps characters up to the separator that would exceed IXMEVO_PATH_DEPTH. Consecutive
     * slashes count as one separator. With depth 1, "/users/42" gives "/users" and "//a//b" gives
     * "//a"; with depth 2, "/a/b/c" gives "/a/b". Path must be non-null.
     */
    public static String normalizePath(String path) {
        final StringBuilder normalizedPathBuilder = new StringBuilder();

        int pathSeparatorCount = 0;
        // Starting from (char) -1 rather than '/' lets a leading slash count as the first
        // separator.
        char prevC = (char) -1;
        char c;
        for (int i = 0; i < path.length(); i++) {
            c = path.charAt(i);
            // Without a leading slash the first segment is not counted. With depth 1, "users/42"
            // is returned whole, because its only slash brings the count to just 1.
            if (c == '/' && prevC != '/') {
                pathSeparatorCount++;
            }
            // The check comes after counting, so the separator that goes over the limit and
            // everything after it are dropped. With depth 0, "/a" gives "" and "abc" gives "abc".
            // An empty path gives "".
            if (pathSeparatorCount > IXMEVO_PATH_DEPTH) {
                break;
            }
            normalizedPathBuilder.append(c);
            prevC = c;
        }
        return normalizedPathBuilder.toString();
    }

}
