/*
 * Relays MongoDB command callbacks (before, after and on error) to every MongoDBInterceptor found
 * on the class path, in the order they were added to the static list. Discovery runs once during
 * class initialization. The relay methods only read the list, so with no interceptors they do
 * nothing.
 */
package io.ixmevo.agent.trace.integrations.mongodb.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds MongoDB interceptors and forwards each callback to all of them, in registration order.
 */
public final class MongoDBInterceptorManager {

    /**
     * Filled when the class loads; copy-on-write lets callbacks iterate without locking.
     */
    private static final List<MongoDBInterceptor> mongoDBInterceptors =
            new CopyOnWriteArrayList<MongoDBInterceptor>();

    static {
        addMongoDBInterceptorsFromClassPath();
    }

    private MongoDBInterceptorManager() {
    }

    public static void addMongoDBInterceptorsFromClassPath() {
        Collection<MongoDBInterceptor> mongoDBInterceptors = InstanceDiscovery.instancesOf(MongoDBInterceptor.class);
        // Appends without checking for duplicates, so a second call makes each callback reach the
        // same interceptors again.
        MongoDBInterceptorManager.mongoDBInterceptors.addAll(mongoDBInterceptors);
    }

    public static void onBeforeRequest(String databaseName, String commandName, String command) {
        // Iterates a snapshot of the copy-on-write list, so an interceptor added while this loop
        // runs is first called on the next command.
        for (MongoDBInterceptor mongoDBInterceptor : mongoDBInterceptors) {
            mongoDBInterceptor.onBeforeRequest(databaseName, commandName, command);
        }
    }

    public static void onAfterRequest(String databaseName, String commandName, String command) {
        for (MongoDBInterceptor mongoDBInterceptor : mongoDBInterceptors) {
            mongoDBInterceptor.onAfterRequest(databaseName, commandName, command);
        }
    }

    public static void onErrorRequest(String databaseName, String commandName, String command, Throwable error) {
        for (MongoDBInterceptor mongoDBInterceptor : mongoDBInterceptors) {
            mongoDBInterceptor.onErrorRequest(databaseName, commandName, command, error);
        }
    }

}
