/*
 * Builds the list of instrumentation configs the agent applies to the MariaDB driver. Plain
 * statements use the shared statement action, which reads the SQL from the first argument, while
 * both prepared statement classes use the MariaDB action that reads the statement's own SQL.
 * Commit and rollback configs both target the one Connection class.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc.mariadb;

import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.JdbcTraceInstrumentHelper;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.JdbcTraceableConfigFactory;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcPreparedStatementTraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcStatementTraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcStatementTraceableSpanFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Configs for the MariaDB driver (org.mariadb.jdbc:mariadb-java-client 3.x). The prepared
 * statement classes declare their own no-argument execute methods, so each is configured. Class
 * names are given as strings, so this factory loads without the driver.
 */
public class MariaDBJdbcTraceableConfigFactory implements JdbcTraceableConfigFactory {

    /**
     * Engine key returned by getEngine, identifying this factory among the JDBC config factories.
     */
    public static final String ENGINE = "mariadb";

    @Override
    public String getEngine() {
        return ENGINE;
    }

    @Override
    public Collection<TraceableConfig> createTraceableConfigs() {
        // Configs are appended in a fixed order into one list; the helper builds each group from a
        // class name plus the action and span factory classes.
        List<TraceableConfig> traceableConfigs = new ArrayList<TraceableConfig>();
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcStatementTraceableConfigs(
                "org.mariadb.jdbc.Statement",
                JdbcStatementTraceableAction.class,
                JdbcStatementTraceableSpanFactory.class));
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcPreparedStatementTraceableConfigs(
                "org.mariadb.jdbc.ClientPreparedStatement",
                MariaDBPreparedStatementTraceableAction.class,
                JdbcPreparedStatementTraceableSpanFactory.class));
        // Server-side prepared statements share the action and span factory of the client-side
        // ones; only the target class differs.
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcPreparedStatementTraceableConfigs(
                "org.mariadb.jdbc.ServerPreparedStatement",
                MariaDBPreparedStatementTraceableAction.class,
                JdbcPreparedStatementTraceableSpanFactory.class));
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcCommitTraceableConfigs(
                "org.mariadb.jdbc.Connection"));
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcRollbackTraceableConfigs(
                "org.mariadb.jdbc.Connection"));
        return traceableConfigs;
    }

}
