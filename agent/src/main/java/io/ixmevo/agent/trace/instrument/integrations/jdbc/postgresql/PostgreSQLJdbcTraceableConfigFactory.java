/*
 * Builds the instrumentation configs for the PostgreSQL driver: one group for plain statements,
 * one for prepared statements whose SQL is read from the statement itself, and commit and rollback
 * groups on the connection class.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc.postgresql;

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
 * Configs for the PostgreSQL driver (org.postgresql:postgresql 42.x). Class names are given as
 * strings, so this factory loads without the driver; configs for absent classes are skipped.
 */
public class PostgreSQLJdbcTraceableConfigFactory implements JdbcTraceableConfigFactory {

    /**
     * Engine key reported by getEngine for this factory.
     */
    public static final String ENGINE = "postgresql";

    @Override
    public String getEngine() {
        return ENGINE;
    }

    @Override
    public Collection<TraceableConfig> createTraceableConfigs() {
        List<TraceableConfig> traceableConfigs = new ArrayList<TraceableConfig>();
        // Plain statements take their SQL from the first argument of the execute call, through the
        // shared statement action.
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcStatementTraceableConfigs(
                "org.postgresql.jdbc.PgStatement",
                JdbcStatementTraceableAction.class,
                JdbcStatementTraceableSpanFactory.class));
        // Prepared statements use the PostgreSQL action, so calls with no SQL argument still get
        // the SQL the statement was prepared with.
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcPreparedStatementTraceableConfigs(
                "org.postgresql.jdbc.PgPreparedStatement",
                PostgreSQLPreparedStatementTraceableAction.class,
                JdbcPreparedStatementTraceableSpanFactory.class));
        // Commit and rollback are both configured on PgConnection, each through its own helper
        // group.
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcCommitTraceableConfigs(
                "org.postgresql.jdbc.PgConnection"));
        traceableConfigs.addAll(JdbcTraceInstrumentHelper.createJdbcRollbackTraceableConfigs(
                "org.postgresql.jdbc.PgConnection"));
        return traceableConfigs;
    }

}
