package io.ixmevo.agent.trace.integrations.mongodb.intercept;

/**
 * MongoDB interceptor interface
 */
public interface MongoDBInterceptor {

    /**
     * Callback invoked before MongoDB command sent
     *
     * @param databaseName Name of the database the command runs on
     * @param commandName  Name of the command (upper case), e.g. FIND
     * @param command      Command document as JSON
     */
    void onBeforeRequest(String databaseName, String commandName, String command);

    /**
     * Callback invoked after MongoDB command succeeded
     *
     * @param databaseName Name of the database the command runs on
     * @param commandName  Name of the command (upper case), e.g. FIND
     * @param command      Command document as JSON
     */
    void onAfterRequest(String databaseName, String commandName, String command);

    /**
     * Callback invoked whenever MongoDB command failed
     *
     * @param databaseName Name of the database the command runs on
     * @param commandName  Name of the command (upper case), e.g. FIND
     * @param command      Command document as JSON
     * @param error        Error object invoked
     */
    void onErrorRequest(String databaseName, String commandName, String command, Throwable error);

}
