/*
 * Registers tracing of DispatcherServlet's protected doDispatch method, pairing
 * SpringWebTraceableSpanFactory with SpringWebTraceableAction and allowing argument updates. It is
 * enabled only in a Spring web environment where the servlet request and response classes can be
 * loaded. After that check, the Spring-specific and global disable properties decide as in the
 * RestTemplate integration.
 */
package io.ixmevo.agent.integrations.spring.web.instrument;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;

public class SpringWebTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringWebTraceableConfigProvider.class);

    @Override
    public boolean isEnabled() {
        if (!SpringWebSupport.isSpringWebEnvironment()) {
            return false;
        }
        // Catching Throwable also covers linkage errors, so any failure to load either class
        // disables this integration.
        try { // Servlet API must be on the classpath
            Class.forName("javax.servlet.http.HttpServletRequest");
            Class.forName("javax.servlet.http.HttpServletResponse");
        } catch (Throwable t) {
            return false;
        }
        // When set, the Spring-specific flag decides on its own; otherwise the global integrations
        // flag applies, and tracing defaults to enabled.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.spring.disable");
        if (disabled != null) {
            return !disabled;
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // Only protected doDispatch methods on classes that match the DispatcherServlet pattern
        // are instrumented.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile("org.springframework.web.servlet.DispatcherServlet"),
                        Pattern.compile("doDispatch"))
                        .setMethodModifiers(new int[]{Modifier.PROTECTED})
                        .setDomainName("API")
                        .setClassName("HTTP")
                        .setSpanFactory(SpringWebTraceableSpanFactory.class)
                        .setAction(SpringWebTraceableAction.class)
                        .setUpdateArguments(true)
        );

        return traceableConfigList;
    }

}
