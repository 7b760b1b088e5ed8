/*
 * Runs JdbcMain under the agent against PostgreSQL, then MariaDB, and checks the RDB spans
 * reported. Each test builds a JDBC URL from system properties or their defaults. It passes URL,
 * user, password and table name as arguments, and JdbcMain runs a fixed sequence of statements,
 * commits and one rollback. assertDatabaseSpans then checks the connection tags on every span and
 * counts spans per db.statement through single(). It expects ten spans in all.
 */
package io.ixmevo.agent.trace.integrations.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JDBC statements, prepared statements, commits and rollbacks become database spans, run as a user
 * runs the agent against PostgreSQL and MariaDB on 127.0.0.1 (started by .ci/run through
 * tools/ci-db.sh). Connection settings come from the system properties
 * ixmevo.test.{postgresql,mariadb}.{host,port,database,user,password}.
 */
class JdbcIT {

    /**
     * Args: JDBC URL, user, password, table. Creates the table, inserts one row with autocommit,
     * one committed and one rolled back row, then counts the rows and drops the table in a
     * transaction it commits (not through setAutoCommit(true), which some drivers do by commit()).
     */
    public static class JdbcMain {
        public static void main(String[] args) throws Exception {
            String table = args[3];
            try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
                try (Statement statement = connection.createStatement()) {
                    // Dropping first lets a table left over from an earlier run not make the
                    // CREATE fail. This drop is itself one of the ten spans.
                    statement.execute("DROP TABLE IF EXISTS " + table);
                    statement.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20))");
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table + " (id, name) VALUES (?, ?)")) {
                    // Row 1 is written under autocommit, so it is kept without any commit() call.
                    insert(insert, 1, "one");
                    // From here autocommit is off. Row 2 is kept by commit() and row 3 is undone
                    // by rollback(), leaving rows 1 and 2, so the program prints count=2.
                    connection.setAutoCommit(false);
                    insert(insert, 2, "two");
                    connection.commit();
                    // The same prepared statement is reused. Each executeUpdate yields its own
                    // span, so three INSERT spans share one SQL text.
                    insert(insert, 3, "three");
                    connection.rollback();
                }
                try (PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM " + table);
                     ResultSet resultSet = count.executeQuery()) {
                    // COUNT(*) always returns one row, so the result of next() is not checked.
                    resultSet.next();
                    System.out.println("count=" + resultSet.getInt(1));
                }
                try (Statement statement = connection.createStatement()) {
                    // Autocommit is still off, so the drop takes effect only with the commit
                    // below. That commit is the second COMMIT span.
                    statement.executeUpdate("DROP TABLE " + table);
                }
                connection.commit();
            }
        }

        /**
         * Both placeholders are set before every execution, so no value is carried over from the
         * previous insert.
         */
        private static void insert(PreparedStatement insert, int id, String name) throws Exception {
            insert.setInt(1, id);
            insert.setString(2, name);
            insert.executeUpdate();
        }
    }

    @Test
    void postgresqlCallsBecomeDatabaseSpans() throws Exception {
        assertDatabaseSpans("postgresql", "5432");
    }

    @Test
    void mariadbCallsBecomeDatabaseSpans() throws Exception {
        assertDatabaseSpans("mariadb", "3306");
    }

    private static void assertDatabaseSpans(String engine, String defaultPort) throws Exception {
        String host = setting(engine, "host", "127.0.0.1");
        String database = setting(engine, "database", "ixmevo");
        String url = "jdbc:" + engine + "://" + host + ":" + setting(engine, "port", defaultPort) + "/" + database;
        String table = "ixmevo_jdbc_it";
        AgentRun.Result result = AgentRun.with().run(JdbcMain.class, url,
                setting(engine, "user", "ixmevo"), setting(engine, "password", "ixmevo"), table);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("count=2"), result.toString());
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "DB".equals(s.path("domainName").asText()) && "RDB".equals(s.path("className").asText()))
                .collect(Collectors.toList());
        // Every RDB span, including the commit and rollback spans, must carry the same connection
        // tags.
        for (JsonNode span : spans) {
            assertEquals(engine, tags(span).path("db.type").asText(), span.toString());
            assertEquals(host, tags(span).path("db.host").asText(), span.toString());
            // MariaDB Connector/J reports its URL without the default port
            assertEquals(setting(engine, "port", defaultPort), tags(span).path("db.port").asText(), span.toString());
            assertEquals(database, tags(span).path("db.instance").asText(), span.toString());
            assertTrue(tags(span).path("topology.vertex").asBoolean(), span.toString());
        }

        JsonNode create = single(spans, "CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20))", 1);
        assertEquals("executeSQL", create.path("operationName").asText());
        assertEquals("WRITE", tags(create).path("operation.type").asText());
        // One span per execution of the prepared statement, with its SQL, not its values
        JsonNode insert = single(spans, "INSERT INTO " + table + " (id, name) VALUES (?, ?)", 3);
        assertEquals("WRITE", tags(insert).path("operation.type").asText());
        assertEquals("READ", tags(single(spans, "SELECT COUNT(*) FROM " + table, 1)).path("operation.type").asText());
        // Matching is exact, so this finds only the final drop, not "DROP TABLE IF EXISTS". A drop
        // is typed DELETE.
        assertEquals("DELETE", tags(single(spans, "DROP TABLE " + table, 1)).path("operation.type").asText());

        // There are two commits: one after row 2 and one at the end.
        JsonNode commit = single(spans, "COMMIT", 2);
        assertEquals("commit", commit.path("operationName").asText());
        assertEquals("EXECUTE", tags(commit).path("operation.type").asText());
        assertEquals("rollback", single(spans, "ROLLBACK", 1).path("operationName").asText());
        // The count is 1 DROP IF EXISTS, 1 CREATE, 3 INSERT, 1 SELECT, 1 DROP, 2 COMMIT and 1
        // ROLLBACK, which makes 10. Any further RDB span fails this.
        assertEquals(10, spans.size(), spans.toString());
    }

    /** The spans whose db.statement is the given one: expects the given count, returns the first. */
    private static JsonNode single(List<JsonNode> spans, String statement, int count) {
        // db.statement must equal the given text exactly, so a statement differing only in
        // whitespace or case does not match.
        List<JsonNode> matching = spans.stream()
                .filter(s -> statement.equals(tags(s).path("db.statement").asText()))
                .collect(Collectors.toList());
        assertEquals(count, matching.size(), "spans of '" + statement + "': " + spans);
        // Only the first match is returned, so callers check tags on that one span only.
        return matching.get(0);
    }

    private static String setting(String engine, String name, String defaultValue) {
        // For example, ixmevo.test.mariadb.port is read; when the property is unset, the default
        // is used.
        return System.getProperty("ixmevo.test." + engine + "." + name, defaultValue);
    }

    private static JsonNode tags(JsonNode span) {
        return span.path("tags");
    }
}
