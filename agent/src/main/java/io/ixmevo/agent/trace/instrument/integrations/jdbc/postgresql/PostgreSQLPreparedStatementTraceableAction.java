package io.ixmevo.agent.trace.instrument.integrations.jdbc.postgresql;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcPreparedStatementTraceableAction;

import java.sql.Statement;

/**
 * Reads the SQL of a PostgreSQL prepared statement (org.postgresql.jdbc.PgPreparedStatement):
 * its "preparedQuery" field holds a CachedQuery whose "query" prints the SQL with "?" in place of
 * the parameters, so bound values do not reach the span.
 */
public class PostgreSQLPreparedStatementTraceableAction extends JdbcPreparedStatementTraceableAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLPreparedStatementTraceableAction.class);

    @Override
    protected String getPreparedQuery(Statement statement) {
        try {
            Object cachedQuery = ReflectionUtils.getObjectField(statement, "preparedQuery");
            if (cachedQuery == null) {
                return null;
            }
            Object query = ReflectionUtils.getObjectField(cachedQuery, "query");
            return query != null ? query.toString() : null;
        } catch (Exception e) {
            LOGGER.debug("Unable to get query of PostgreSQL prepared statement", e);
            return null;
        }
    }

}
