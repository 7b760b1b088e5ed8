/*
 * Tag keys that JedisHelper writes on each Redis span.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis;

public interface RedisTags {

    /**
     * Command
     */
    String DB_STATEMENT = "db.statement";

    /**
     * Holds the READ/WRITE/DELETE/EXECUTE category taken from RedisHelper.getOperationType.
     */
    String DB_STATEMENT_TYPE = "db.statement_type";

    /**
     * Db instance
     */
    String DB_INSTANCE = "db.instance";

    /**
     * Db type
     */
    String DB_TYPE = "db.type";

    /**
     * Redis host
     */
    String HOST = "redis.host";

    String COMMAND = "redis.command";

    String COMMANDS = "redis.commands";

    /**
     * Holds the uppercased command name alone, for example "GET", with no arguments.
     */
    String COMMAND_TYPE = "redis.command.type";

}
