package io.ixmevo.agent.trace.integrations.jdbc;

/**
 * What is known about the database behind a JDBC connection: its type (the JDBC sub-protocol,
 * e.g. "postgresql"), host, port and database (instance) name, taken from the connection URL.
 * Any of them may be null when the URL does not carry it.
 */
public final class DatabaseInfo {

    private final String type;
    private final String host;
    private final Integer port;
    private final String instance;

    public DatabaseInfo(String type, String host, Integer port, String instance) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.instance = instance;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getInstance() {
        return instance;
    }

}
