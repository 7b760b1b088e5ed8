/*
 * Checks how JdbcTraceHelper reads a JDBC URL into type, host, port and database, and SQL text
 * into an operation type. The describe helper folds the four URL fields into one string, so each
 * URL case needs only one assertion.
 */
package io.ixmevo.agent.trace.integrations.jdbc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** How JDBC URLs and queries are read for the database span tags. */
class JdbcTraceHelperTest {

    /**
     * Joining with "|" lets one assertEquals cover all four fields. String concatenation prints a
     * null field as "null", which is how the expected strings show an absent part.
     */
    private static String describe(DatabaseInfo info) {
        return info.getType() + "|" + info.getHost() + "|" + info.getPort() + "|" + info.getInstance();
    }

    @Test
    void urlsGiveTypeHostPortAndDatabase() {
        // With two hosts, only the first host and its port are expected. The "?ssl=true" query is
        // not part of the database name.
        assertEquals("postgresql|db1|5433|orders",
                describe(JdbcTraceHelper.parseUrl("jdbc:postgresql://db1:5433,db2:5434/orders?ssl=true")));
        // Driver-reported URL without a port: the type's default port
        assertEquals("mariadb|127.0.0.1|3306|shop",
                describe(JdbcTraceHelper.parseUrl("jdbc:mariadb://127.0.0.1/shop?user=u&password=***")));
        // An IPv6 host keeps its brackets, and a URL with no path after the host gives a null
        // database.
        assertEquals("mysql|[::1]|3306|null", describe(JdbcTraceHelper.parseUrl("jdbc:mysql://[::1]:3306")));
        // Without "//" the rest is the database
        assertEquals("h2|null|null|mem:test", describe(JdbcTraceHelper.parseUrl("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1")));
        // A URL that does not start with "jdbc:" gives null instead of a DatabaseInfo.
        assertNull(JdbcTraceHelper.parseUrl("http://db1/orders"));
    }

    @Test
    void operationTypeComesFromTheLeadingKeyword() {
        // Leading spaces, a block comment, a line comment and an opening parenthesis are all
        // expected to be skipped before the keyword is read, in any letter case.
        assertEquals("READ", JdbcTraceHelper.getOperationType("  /* hint */ -- note\n (select 1)"));
        assertEquals("WRITE", JdbcTraceHelper.getOperationType("insert into t values (?)"));
        // TRUNCATE is counted with DELETE even though it names no rows.
        assertEquals("DELETE", JdbcTraceHelper.getOperationType("TRUNCATE t"));
        assertEquals("EXECUTE", JdbcTraceHelper.getOperationType("CALL p(?)"));
        // Text with no keyword at all gets the same EXECUTE type as CALL.
        assertEquals("EXECUTE", JdbcTraceHelper.getOperationType(""));
    }

    @Test
    void noQueryGivesNoQueryInfo() {
        // With both arguments null there is nothing to describe, so the result is null.
        assertNull(JdbcTraceHelper.getQueryInfo(null, null));
    }
}
