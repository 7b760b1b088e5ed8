package io.ixmevo.agent.trace.integrations.jdbc;

/**
 * A query with its operation type (READ, WRITE, DELETE or EXECUTE, from its leading SQL keyword)
 * and the database it runs on (null when unknown).
 */
public final class QueryInfo {

    private final String query;
    private final String operationType;
    private final DatabaseInfo databaseInfo;

    public QueryInfo(String query, String operationType, DatabaseInfo databaseInfo) {
        this.query = query;
        this.operationType = operationType;
        this.databaseInfo = databaseInfo;
    }

    public String getQuery() {
        return query;
    }

    public String getOperationType() {
        return operationType;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

}
