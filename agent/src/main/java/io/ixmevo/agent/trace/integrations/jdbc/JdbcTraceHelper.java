package io.ixmevo.agent.trace.integrations.jdbc;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Tags JDBC statement, commit and rollback spans. Each hook takes a trailing createSpan flag:
 * false means the span was already started and activated by the caller (the traceable config
 * machinery) and is tagged as the active span; true means the hook starts the span itself in the
 * before call and finishes it in the after or error call.
 */
public final class JdbcTraceHelper {

    public static final String DB_DOMAIN_NAME = "DB";
    public static final String DB_CLASS_NAME = "RDB";
    public static final String EXECUTE_SQL_OPERATION_NAME = "executeSQL";
    public static final String COMMIT_OPERATION_NAME = "commit";
    public static final String ROLLBACK_OPERATION_NAME = "rollback";

    public static final String DB_TYPE = "db.type";
    public static final String DB_INSTANCE = "db.instance";
    public static final String DB_HOST = "db.host";
    public static final String DB_PORT = "db.port";
    public static final String DB_STATEMENT = "db.statement";
    public static final String DB_STATEMENT_TYPE = "db.statement_type";

    /**
     * The statement or connection a span was started for. A driver may call one of its own traced
     * methods from inside another on the same object (e.g. execute(sql, flags) calling
     * execute(sql)); such an inner call gets no span of its own.
     */
    public static final String CALLEE_SPAN_PROP = "IXMEVO::JDBC_CALLEE";

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTraceHelper.class);

    private JdbcTraceHelper() {
    }

    /**
     * Starts and activates a span (finished when its scope closes) for a call on the given
     * statement or connection. Returns null when the active span was started for the same object,
     * so nested calls inside one traced call are not traced twice.
     */
    public static IxmevoSpan startSpan(IxmevoTracer tracer, Object callee, String operationName,
                                        String serviceName, String className, String domainName) {
        IxmevoSpan activeSpan = tracer.activeSpan();
        if (activeSpan != null && callee != null) {
            Object activeCallee = activeSpan.getProperty(CALLEE_SPAN_PROP);
            if (activeCallee == callee) {
                return null;
            }
        }
        return tracer.buildSpan(operationName)
                .withDomainName(domainName)
                .withClassName(className)
                .withServiceName(serviceName)
                .withProperty(CALLEE_SPAN_PROP, callee)
                .startActive(true)
                .span();
    }

    /**
     * Returns null for a null query, so the caller can try again later.
     */
    public static QueryInfo getQueryInfo(String query, Connection connection) {
        if (query == null) {
            return null;
        }
        return new QueryInfo(getOperationType(query), getDatabaseInfo(connection));
    }

    /**
     * Reads the connection URL from the connection's metadata. Returns null when the connection
     * is null or its metadata cannot be read.
     */
    public static DatabaseInfo getDatabaseInfo(Connection connection) {
        if (connection == null) {
            return null;
        }
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            return parseUrl(metaData != null ? metaData.getURL() : null);
        } catch (SQLException | RuntimeException e) {
            LOGGER.debug("Unable to get database info of JDBC connection", e);
            return null;
        }
    }

    /**
     * Parses "jdbc:&lt;type&gt;:[//host[:port][,host2...]][/database][?params|;params]". For
     * URLs without "//" (e.g. "jdbc:h2:mem:test") the rest after the type is the database.
     * Returns null for a null URL or one that does not start with "jdbc:".
     */
    static DatabaseInfo parseUrl(String url) {
        if (url == null || !url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return null;
        }
        String rest = url.substring(5);
        int typeEndIdx = rest.indexOf(':');
        if (typeEndIdx < 0) {
            return new DatabaseInfo(rest, null, null, null);
        }
        String type = rest.substring(0, typeEndIdx);
        rest = rest.substring(typeEndIdx + 1);
        int slashesIdx = rest.indexOf("//");
        if (slashesIdx < 0) {
            String instance = cutAtParams(rest);
            return new DatabaseInfo(type, null, null, instance.isEmpty() ? null : instance);
        }
        rest = rest.substring(slashesIdx + 2);
        int authorityEndIdx = indexOfAny(rest, "/?;");
        String authority = authorityEndIdx >= 0 ? rest.substring(0, authorityEndIdx) : rest;
        String instance = null;
        if (authorityEndIdx >= 0 && rest.charAt(authorityEndIdx) == '/') {
            instance = cutAtParams(rest.substring(authorityEndIdx + 1));
            if (instance.isEmpty()) {
                instance = null;
            }
        }
        // The first host of a multi-host URL
        int commaIdx = authority.indexOf(',');
        if (commaIdx >= 0) {
            authority = authority.substring(0, commaIdx);
        }
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        String host = authority;
        Integer port = null;
        int portIdx = authority.startsWith("[") ? authority.indexOf("]:") + 1 : authority.lastIndexOf(':');
        if (portIdx > 0) {
            host = authority.substring(0, portIdx);
            try {
                port = Integer.valueOf(authority.substring(portIdx + 1));
            } catch (NumberFormatException e) {
                // Leave the port unknown
            }
        }
        if (port == null) {
            port = getDefaultPort(type);
        }
        return new DatabaseInfo(type, host.isEmpty() ? null : host, port, instance);
    }

    /**
     * The port a driver of the given type connects to when the URL names none (drivers such as
     * MariaDB Connector/J 3.x report their URL without it), or null for an unknown type.
     */
    private static Integer getDefaultPort(String type) {
        switch (StringUtils.toLowerCase(type)) {
            case "postgresql":
                return 5432;
            case "mariadb":
            case "mysql":
                return 3306;
            default:
                return null;
        }
    }

    /**
     * READ, WRITE, DELETE or EXECUTE from the first keyword of the query, after leading blanks,
     * comments and opening parentheses.
     */
    static String getOperationType(String query) {
        String keyword = StringUtils.toUpperCase(getLeadingKeyword(query));
        switch (keyword) {
            case "SELECT":
            case "WITH":
            case "SHOW":
            case "DESCRIBE":
            case "DESC":
            case "EXPLAIN":
            case "VALUES":
            case "TABLE":
                return "READ";
            case "INSERT":
            case "UPDATE":
            case "MERGE":
            case "UPSERT":
            case "REPLACE":
            case "CREATE":
            case "ALTER":
            case "COPY":
                return "WRITE";
            case "DELETE":
            case "TRUNCATE":
            case "DROP":
                return "DELETE";
            default:
                return "EXECUTE";
        }
    }

    public static IxmevoSpan onBeforeExecuteQuery(Statement statement, String query, QueryInfo queryInfo,
                                                   boolean createSpan) {
        IxmevoSpan span = getOrStartSpan(statement, EXECUTE_SQL_OPERATION_NAME, createSpan);
        if (span == null) {
            return null;
        }
        DatabaseInfo databaseInfo;
        String operationType;
        if (queryInfo != null) {
            databaseInfo = queryInfo.getDatabaseInfo();
            operationType = queryInfo.getOperationType();
        } else {
            databaseInfo = getDatabaseInfo(getConnection(statement));
            operationType = query != null ? getOperationType(query) : null;
        }
        tagDatabaseInfo(span, databaseInfo);
        span.setTag(DB_STATEMENT, query);
        span.setTag(DB_STATEMENT_TYPE, operationType);
        span.setTag("operation.type", operationType);
        span.setTag("topology.vertex", true);
        if (createSpan) {
            span.initCompleted();
        }
        return span;
    }

    public static void onAfterExecuteQuery(Statement statement, String query, QueryInfo queryInfo,
                                           boolean createSpan) {
        if (createSpan) {
            finishSpan(null);
        }
    }

    public static void onErrorExecuteQuery(Statement statement, String query, QueryInfo queryInfo,
                                           Throwable error, boolean createSpan) {
        onError(error, createSpan);
    }

    public static IxmevoSpan onBeforeCommit(Connection connection, DatabaseInfo databaseInfo, boolean createSpan) {
        return onBeforeTransactionEnd(connection, databaseInfo, COMMIT_OPERATION_NAME, "COMMIT", createSpan);
    }

    public static void onAfterCommit(Connection connection, DatabaseInfo databaseInfo, boolean createSpan) {
        if (createSpan) {
            finishSpan(null);
        }
    }

    public static void onCommitError(Connection connection, Throwable error, DatabaseInfo databaseInfo,
                                     boolean createSpan) {
        onError(error, createSpan);
    }

    public static IxmevoSpan onBeforeRollback(Connection connection, DatabaseInfo databaseInfo, boolean createSpan) {
        return onBeforeTransactionEnd(connection, databaseInfo, ROLLBACK_OPERATION_NAME, "ROLLBACK", createSpan);
    }

    public static void onAfterRollback(Connection connection, DatabaseInfo databaseInfo, boolean createSpan) {
        if (createSpan) {
            finishSpan(null);
        }
    }

    public static void onRollbackError(Connection connection, Throwable error, DatabaseInfo databaseInfo,
                                       boolean createSpan) {
        onError(error, createSpan);
    }

    /**
     * Commit and rollback spans carry the statement they stand for ("COMMIT" or "ROLLBACK") and
     * the EXECUTE operation type.
     */
    private static IxmevoSpan onBeforeTransactionEnd(Connection connection, DatabaseInfo databaseInfo,
                                                     String operationName, String statement,
                                                     boolean createSpan) {
        IxmevoSpan span = getOrStartSpan(connection, operationName, createSpan);
        if (span == null) {
            return null;
        }
        tagDatabaseInfo(span, databaseInfo != null ? databaseInfo : getDatabaseInfo(connection));
        span.setTag(DB_STATEMENT, statement);
        span.setTag(DB_STATEMENT_TYPE, "EXECUTE");
        span.setTag("operation.type", "EXECUTE");
        span.setTag("topology.vertex", true);
        if (createSpan) {
            span.initCompleted();
        }
        return span;
    }

    private static IxmevoSpan getOrStartSpan(Object callee, String operationName, boolean createSpan) {
        IxmevoTracer tracer = TraceSupport.getTracer();
        if (createSpan) {
            return startSpan(tracer, callee, operationName, null, DB_CLASS_NAME, DB_DOMAIN_NAME);
        }
        return tracer.activeSpan();
    }

    /**
     * Tags the error on the active span; a span this helper started is finished too.
     */
    private static void onError(Throwable error, boolean createSpan) {
        if (createSpan) {
            finishSpan(error);
        } else {
            IxmevoSpan span = TraceSupport.getTracer().activeSpan();
            if (span != null && error != null) {
                span.tagError(error);
            }
        }
    }

    private static void finishSpan(Throwable error) {
        IxmevoScope scope = TraceSupport.getTracer().scopeManager().active();
        if (scope != null) {
            if (error != null) {
                scope.span().tagError(error);
            }
            scope.close();
        }
    }

    private static void tagDatabaseInfo(IxmevoSpan span, DatabaseInfo databaseInfo) {
        if (databaseInfo != null) {
            span.setTag(DB_TYPE, databaseInfo.getType());
            span.setTag(DB_INSTANCE, databaseInfo.getInstance());
            span.setTag(DB_HOST, databaseInfo.getHost());
            span.setTag(DB_PORT, databaseInfo.getPort());
        }
    }

    private static Connection getConnection(Statement statement) {
        try {
            return statement != null ? statement.getConnection() : null;
        } catch (SQLException e) {
            return null;
        }
    }

    private static String getLeadingKeyword(String query) {
        int i = 0;
        int length = query.length();
        while (i < length) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c) || c == '(') {
                i++;
            } else if (query.startsWith("--", i)) {
                int lineEndIdx = query.indexOf('\n', i);
                i = lineEndIdx < 0 ? length : lineEndIdx + 1;
            } else if (query.startsWith("/*", i)) {
                int commentEndIdx = query.indexOf("*/", i + 2);
                i = commentEndIdx < 0 ? length : commentEndIdx + 2;
            } else {
                break;
            }
        }
        int start = i;
        while (i < length && Character.isLetter(query.charAt(i))) {
            i++;
        }
        return query.substring(start, i);
    }

    private static String cutAtParams(String str) {
        int paramsIdx = indexOfAny(str, "?;");
        return paramsIdx >= 0 ? str.substring(0, paramsIdx) : str;
    }

    private static int indexOfAny(String str, String chars) {
        for (int i = 0; i < str.length(); i++) {
            if (chars.indexOf(str.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

}
