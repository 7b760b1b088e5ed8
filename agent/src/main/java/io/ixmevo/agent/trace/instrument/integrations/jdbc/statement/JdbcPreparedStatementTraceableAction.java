package io.ixmevo.agent.trace.instrument.integrations.jdbc.statement;

import java.sql.Statement;

/**
 * Action for the execute methods of a prepared statement. The SQL was given when the statement
 * was prepared, so each engine reads it from its own statement class.
 */
public abstract class JdbcPreparedStatementTraceableAction extends JdbcStatementTraceableAction {

    /**
     * A SQL string argument (execute(String) called on a prepared statement) wins; otherwise the
     * statement's own SQL.
     */
    @Override
    protected String getQuery(Statement statement, Object[] args) {
        String query = super.getQuery(statement, args);
        return query != null ? query : getPreparedQuery(statement);
    }

    /**
     * The SQL the statement was prepared with, or null when it cannot be read.
     */
    protected abstract String getPreparedQuery(Statement statement);

}
