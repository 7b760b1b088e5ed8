/*
 * Supplies the JDBC trace configs by gathering every JdbcTraceableConfigFactory that
 * InstanceDiscovery finds. It then uses either the one factory whose engine matches a configured
 * property or the configs of all of them. Whether it is enabled depends on two boolean properties.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc;

import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JdbcTraceableConfigProvider implements TraceableConfigProvider {

    /**
     * Read once per provider instance; null means no engine filter is applied.
     */
    private final String jdbcEngine =
            PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.rdb.jdbc.engine");

    @Override
    public boolean isEnabled() {
        // The rdb-specific flag wins whenever it is set, e.g. rdb.disable=false enables JDBC
        // tracing even if integrations.disable=true.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.rdb.disable");
        if (disabled != null) {
            return !disabled;
        }
        // Falls back to the global flag, which defaults to false, so tracing is enabled when
        // neither flag is set.
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigs = new ArrayList<TraceableConfig>();
        List<JdbcTraceableConfigFactory> jdbcTraceableConfigFactories =
                InstanceDiscovery.instancesOf(JdbcTraceableConfigFactory.class);
        // With an engine set, only the first factory whose getEngine exactly equals it
        // contributes; if none matches, the result is empty.
        if (jdbcEngine != null) {
            JdbcTraceableConfigFactory specificJdbcTraceableConfigFactory = null;
            for (JdbcTraceableConfigFactory jdbcTraceableConfigFactory : jdbcTraceableConfigFactories) {
                if (jdbcEngine.equals(jdbcTraceableConfigFactory.getEngine())) {
                    specificJdbcTraceableConfigFactory = jdbcTraceableConfigFactory;
                    break;
                }
            }
            if (specificJdbcTraceableConfigFactory != null) {
                traceableConfigs.addAll(specificJdbcTraceableConfigFactory.createTraceableConfigs());
            }
        } else {
            // With no engine set, every discovered factory's configs are joined in the order
            // discovery returns them.
            for (JdbcTraceableConfigFactory jdbcTraceableConfigFactory : jdbcTraceableConfigFactories) {
                traceableConfigs.addAll(jdbcTraceableConfigFactory.createTraceableConfigs());
            }
        }
        return traceableConfigs;
    }

}
