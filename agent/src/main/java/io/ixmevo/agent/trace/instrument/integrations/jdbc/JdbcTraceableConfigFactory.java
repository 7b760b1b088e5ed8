/*
 * Contract for a per-database-engine source of JDBC trace configs, identified by the string
 * getEngine returns.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc;

import io.ixmevo.agent.trace.instrument.config.TraceableConfig;

import java.util.Collection;

public interface JdbcTraceableConfigFactory {

    String getEngine();

    Collection<TraceableConfig> createTraceableConfigs();

}
