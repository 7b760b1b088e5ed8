package io.ixmevo.agent.trace.integrations.jdbc;

/**
 * What is known about a query: its operation type (READ, WRITE, DELETE or EXECUTE, from its
 * leading SQL keyword) and the database it runs on (null when unknown).
 */
public final class QueryInfo {

    private final String operationType;
    private final DatabaseInfo databaseInfo;

    public QueryInfo(String operationType, DatabaseInfo databaseInfo) {
        this.operationType = operationType;
        this.databaseInfo = databaseInfo;
    }

    public String getOperationType() {
        return operationType;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

}
