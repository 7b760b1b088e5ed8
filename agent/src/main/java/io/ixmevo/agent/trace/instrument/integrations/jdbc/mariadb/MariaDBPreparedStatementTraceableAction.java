package io.ixmevo.agent.trace.instrument.integrations.jdbc.mariadb;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.statement.JdbcPreparedStatementTraceableAction;

import java.sql.Statement;

/**
 * Reads the SQL of a MariaDB prepared statement (client or server side): the "sql" field of
 * org.mariadb.jdbc.BasePreparedStatement, with "?" in place of the parameters.
 */
public class MariaDBPreparedStatementTraceableAction extends JdbcPreparedStatementTraceableAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(MariaDBPreparedStatementTraceableAction.class);

    @Override
    protected String getPreparedQuery(Statement statement) {
        try {
            return ReflectionUtils.getObjectField(statement, "sql");
        } catch (Exception e) {
            LOGGER.debug("Unable to get query of MariaDB prepared statement", e);
            return null;
        }
    }

}
