package io.ixmevo.agent.trace.integrations.redis.intercept;

import java.util.List;

/**
 * Redis interceptor interface
 */
public interface RedisInterceptor {

    /**
     * Callback invoked before a Redis command is executed
     *
     * @param command Full text of the command
     */
    void onBeforeExecuteCommand(String command);

    /**
     * Callback invoked after a Redis command is executed
     *
     * @param command Full text of the command
     */
    void onAfterExecuteCommand(String command);

    /**
     * Callback invoked whenever error occurs while executing a Redis command
     *
     * @param command Full text of the command
     * @param error   Error object invoked
     */
    void onErrorExecuteCommand(String command, Throwable error);

    /**
     * Callback invoked before a batch of Redis commands is executed
     *
     * @param commands Full texts of the commands
     */
    void onBeforeExecuteCommands(List<String> commands);

    /**
     * Callback invoked after a batch of Redis commands is executed
     *
     * @param commands Full texts of the commands, <code>null</code> if they could not be resolved
     */
    void onAfterExecuteCommands(List<String> commands);

    /**
     * Callback invoked whenever error occurs while executing a batch of Redis commands
     *
     * @param commands Full texts of the commands
     * @param error    Error object invoked
     */
    void onErrorExecuteCommands(List<String> commands, Throwable error);

}
