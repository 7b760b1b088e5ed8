/*
 * Builds the TraceableConfig entries that pick public JDBC methods (execute, executeQuery,
 * executeUpdate, commit, rollback) by regex, and provides the before, after and error callbacks
 * that hand instrumented calls to JdbcTraceHelper. The before callbacks look up QueryInfo or
 * DatabaseInfo once and cache it as a span property. The after and error callbacks remove that
 * property and pass its value on. A before call is therefore expected to run on the same span
 * ahead of its matching after or error call. Every JdbcTraceHelper tracing call here passes false
 * as its last argument.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc;

import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.commit.JdbcCommitTraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.commit.JdbcCommitTraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.rollback.JdbcRollbackTraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.rollback.JdbcRollbackTraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcPreparedStatementTraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcPreparedStatementTraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcStatementTraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcStatementTraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.jdbc.DatabaseInfo;
import io.ixmevo.agent.trace.integrations.jdbc.JdbcTraceHelper;
import io.ixmevo.agent.trace.integrations.jdbc.QueryInfo;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Holds only static members, and the private constructor prevents instances.
 */
public final class JdbcTraceInstrumentHelper {

    /**
     * Span property key under which onBeforeExecuteQuery caches a QueryInfo; onAfterExecuteQuery
     * and onErrorExecuteQuery remove it.
     */
    public static final String QUERY_INFO_SPAN_PROP = "IXMEVO::QUERY_INFO";
    /**
     * Span property key for the DatabaseInfo cached by the commit and rollback hooks, which share
     * this one key.
     */
    public static final String DATABASE_INFO_SPAN_PROP = "IXMEVO::DATABASE_INFO";

    /**
     * Read once when the class loads; may be null. When set, it is joined to each class pattern
     * with a "." that, being regex, matches any one character, e.g. prefix "a.b" and pattern
     * "Stmt" compile to "a.b.Stmt".
     */
    private static final String JDBC_CLASS_PREFIX =
            PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.rdb.jdbc.class.prefix");

    private JdbcTraceInstrumentHelper() {
    }

    /**
     * Shared builder behind every factory method here: it compiles both regexes, turns off
     * instrument-on-load, sets domain "DB" and class name "RDB", limits matching to public
     * methods, and attaches the given action and span factory classes by type.
     */
    public static TraceableConfig createJdbcTraceableConfig(String classPatternExp,
                                                            String methodPatternExp,
                                                            String operationName,
                                                            Class<? extends TraceableAction> actionClass,
                                                            Class<? extends TraceableSpanFactory> spanFactoryClass) {

        // With no prefix the class pattern is compiled as given; an invalid expression throws
        // PatternSyntaxException here, while the config is being built.
        TraceableConfig traceableConfig = new TraceableConfig(
                Pattern.compile(JDBC_CLASS_PREFIX != null ? JDBC_CLASS_PREFIX + "." + classPatternExp : classPatternExp),
                Pattern.compile(methodPatternExp))
                .setInstrumentOnLoad(false)
                .setDomainName("DB")
                .setClassName("RDB")
                .setOperationName(operationName)
                .setMethodModifiers(new int[]{Modifier.PUBLIC})
                .setAction(actionClass)
                .setSpanFactory(spanFactoryClass);

        return traceableConfig;
    }

    /**
     * Fixes the operation name to "executeSQL"; the bounded parameter types admit only
     * statement-specific action and span factory classes.
     */
    public static TraceableConfig createJdbcStatementTraceableConfig(String classPatternExp,
                                                                     String methodPatternExp,
                                                                     Class<? extends JdbcStatementTraceableAction>
                                                                             jdbcStatementTraceableActionClass,
                                                                     Class<? extends JdbcStatementTraceableSpanFactory>
                                                                             jdbcStatementTraceableSpanFactoryClass) {
        return createJdbcTraceableConfig(
                classPatternExp,
                methodPatternExp,
                "executeSQL",
                jdbcStatementTraceableActionClass,
                jdbcStatementTraceableSpanFactoryClass);
    }

    /**
     * Returns three configs that share the class pattern and handlers and differ only in method
     * pattern; Arrays.asList gives a fixed-size list, so callers can't add to or remove from it.
     */
    public static Collection<TraceableConfig> createJdbcStatementTraceableConfigs(String classPatternExp,
                                                                                  Class<? extends JdbcStatementTraceableAction>
                                                                                          jdbcStatementTraceableActionClass,
                                                                                  Class<? extends JdbcStatementTraceableSpanFactory>
                                                                                          jdbcStatementTraceableSpanFactoryClass) {
        return Arrays.asList(
                createJdbcStatementTraceableConfig(classPatternExp,
                        "execute",
                        jdbcStatementTraceableActionClass,
                        jdbcStatementTraceableSpanFactoryClass),
                createJdbcStatementTraceableConfig(classPatternExp,
                        "executeQuery",
                        jdbcStatementTraceableActionClass,
                        jdbcStatementTraceableSpanFactoryClass),
                createJdbcStatementTraceableConfig(classPatternExp,
                        "executeUpdate",
                        jdbcStatementTraceableActionClass,
                        jdbcStatementTraceableSpanFactoryClass)
        );
    }

    /**
     * Same as the plain-statement variant, including the operation name "executeSQL", so spans
     * from both statement kinds carry the same operation name.
     */
    public static TraceableConfig createJdbcPreparedStatementTraceableConfig(String classPatternExp,
                                                                             String methodPatternExp,
                                                                             Class<? extends JdbcPreparedStatementTraceableAction>
                                                                                     jdbcPreparedStatementTraceableActionClass,
                                                                             Class<? extends JdbcPreparedStatementTraceableSpanFactory>
                                                                                     jdbcPreparedStatementTraceableSpanFactoryClass) {
        return createJdbcTraceableConfig(
                classPatternExp,
                methodPatternExp,
                "executeSQL",
                jdbcPreparedStatementTraceableActionClass,
                jdbcPreparedStatementTraceableSpanFactoryClass);
    }

    /**
     * Mirrors createJdbcStatementTraceableConfigs for prepared statements, with the same three
     * method patterns.
     */
    public static Collection<TraceableConfig> createJdbcPreparedStatementTraceableConfigs(String classPatternExp,
                                                                                          Class<? extends JdbcPreparedStatementTraceableAction>
                                                                                                  jdbcPreparedStatementTraceableActionClass,
                                                                                          Class<? extends JdbcPreparedStatementTraceableSpanFactory>
                                                                                                  jdbcPreparedStatementTraceableSpanFactoryClass) {
        return Arrays.asList(
                createJdbcPreparedStatementTraceableConfig(classPatternExp,
                        "execute",
                        jdbcPreparedStatementTraceableActionClass,
                        jdbcPreparedStatementTraceableSpanFactoryClass),
                createJdbcPreparedStatementTraceableConfig(classPatternExp,
                        "executeQuery",
                        jdbcPreparedStatementTraceableActionClass,
                        jdbcPreparedStatementTraceableSpanFactoryClass),
                createJdbcPreparedStatementTraceableConfig(classPatternExp,
                        "executeUpdate",
                        jdbcPreparedStatementTraceableActionClass,
                        jdbcPreparedStatementTraceableSpanFactoryClass)
        );
    }

    /**
     * Single-element list; "commit" serves as both the method regex and the operation name.
     */
    public static Collection<TraceableConfig> createJdbcCommitTraceableConfigs(String classPatternExp) {
        return Arrays.asList(
                createJdbcTraceableConfig(
                        classPatternExp,
                        "commit",
                        "commit",
                        JdbcCommitTraceableAction.class,
                        JdbcCommitTraceableSpanFactory.class));
    }

    /**
     * Single-element list; "rollback" serves as both the method regex and the operation name.
     */
    public static Collection<TraceableConfig> createJdbcRollbackTraceableConfigs(String classPatternExp) {
        return Arrays.asList(
                createJdbcTraceableConfig(
                        classPatternExp,
                        "rollback",
                        "rollback",
                        JdbcRollbackTraceableAction.class,
                        JdbcRollbackTraceableSpanFactory.class));
    }

    /**
     * Gets the connection only to hand it to getQueryInfo; a SQLException is rethrown unchecked
     * through sneakyThrow, so this method declares no checked exception.
     */
    public static IxmevoSpan onBeforeExecuteQuery(IxmevoSpan span, Statement statement,
                                                   String query) {
        Connection connection = null;
        try {
            connection = statement.getConnection();
        } catch (SQLException e) {
            ExceptionUtils.sneakyThrow(e);
        }
        // If the span already holds a QueryInfo it is reused, and getQueryInfo is not called again
        // for this span.
        QueryInfo queryInfo = (QueryInfo) span.getProperty(QUERY_INFO_SPAN_PROP);
        if (queryInfo == null) {
            queryInfo = JdbcTraceHelper.getQueryInfo(query, connection);
            // A null result is not cached, so a later before call on this span tries the lookup
            // again.
            if (queryInfo != null) {
                span.putProperty(QUERY_INFO_SPAN_PROP, queryInfo);
            }
        }
        // The span returned is the one JdbcTraceHelper gives back, not necessarily the span
        // argument.
        return JdbcTraceHelper.onBeforeExecuteQuery(statement, query, queryInfo, false);
    }

    public static void onAfterExecuteQuery(IxmevoSpan span, Statement statement) {
        // The query text comes from the span's "db.statement" tag, not from a parameter; the cast
        // yields null if no tag was set.
        String query = (String) span.getTag("db.statement");
        // removeProperty both reads and clears, so the cached QueryInfo does not outlive this
        // completion.
        QueryInfo queryInfo = (QueryInfo) span.removeProperty(QUERY_INFO_SPAN_PROP);
        JdbcTraceHelper.onAfterExecuteQuery(statement, query, queryInfo, false);
    }

    /**
     * Same flow as the after hook: it clears the cached QueryInfo and also forwards the throwable.
     */
    public static void onErrorExecuteQuery(IxmevoSpan span, Statement statement,
                                           Throwable throwable) {
        String query = (String) span.getTag("db.statement");
        QueryInfo queryInfo = (QueryInfo) span.removeProperty(QUERY_INFO_SPAN_PROP);
        JdbcTraceHelper.onErrorExecuteQuery(statement, query, queryInfo, throwable, false);
    }

    /**
     * Caches DatabaseInfo on the span the same way onBeforeExecuteQuery caches QueryInfo; a null
     * lookup is not stored.
     */
    public static IxmevoSpan onBeforeCommit(IxmevoSpan span, Connection connection) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.getProperty(DATABASE_INFO_SPAN_PROP);
        if (databaseInfo == null) {
            databaseInfo = JdbcTraceHelper.getDatabaseInfo(connection);
            if (databaseInfo != null) {
                span.putProperty(DATABASE_INFO_SPAN_PROP, databaseInfo);
            }
        }
        return JdbcTraceHelper.onBeforeCommit(connection, databaseInfo, false);
    }

    /**
     * Removes the DatabaseInfo cached by onBeforeCommit and passes it on, which may be null.
     */
    public static void onAfterCommit(IxmevoSpan span, Connection connection) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.removeProperty(DATABASE_INFO_SPAN_PROP);
        JdbcTraceHelper.onAfterCommit(connection, databaseInfo, false);
    }

    /**
     * Note that onCommitError takes the throwable before databaseInfo, unlike the after hook's
     * argument order.
     */
    public static void onErrorCommit(IxmevoSpan span, Connection connection, Throwable throwable) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.removeProperty(DATABASE_INFO_SPAN_PROP);
        JdbcTraceHelper.onCommitError(connection, throwable, databaseInfo, false);
    }

    /**
     * Same caching as onBeforeCommit and under the same key, so a commit hook and a rollback hook
     * on one span see each other's cached DatabaseInfo.
     */
    public static IxmevoSpan onBeforeRollback(IxmevoSpan span, Connection connection) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.getProperty(DATABASE_INFO_SPAN_PROP);
        if (databaseInfo == null) {
            databaseInfo = JdbcTraceHelper.getDatabaseInfo(connection);
            if (databaseInfo != null) {
                span.putProperty(DATABASE_INFO_SPAN_PROP, databaseInfo);
            }
        }
        return JdbcTraceHelper.onBeforeRollback(connection, databaseInfo, false);
    }

    /**
     * Clears the shared DatabaseInfo property before forwarding it.
     */
    public static void onAfterRollback(IxmevoSpan span, Connection connection) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.removeProperty(DATABASE_INFO_SPAN_PROP);
        JdbcTraceHelper.onAfterRollback(connection, databaseInfo, false);
    }

    /**
     * onRollbackError takes the throwable before databaseInfo, as onCommitError does.
     */
    public static void onErrorRollback(IxmevoSpan span, Connection connection, Throwable throwable) {
        DatabaseInfo databaseInfo = (DatabaseInfo) span.removeProperty(DATABASE_INFO_SPAN_PROP);
        JdbcTraceHelper.onRollbackError(connection, throwable, databaseInfo, false);
    }

}
