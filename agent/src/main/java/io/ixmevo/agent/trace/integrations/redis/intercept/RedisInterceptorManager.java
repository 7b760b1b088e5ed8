/*
 * Relays Redis callbacks to every RedisInterceptor found on the class path. These cover single
 * commands and batches, each with a before, an after and an error variant. The interceptors are
 * discovered into the static list when the class initializes and are called in list order, with
 * the arguments passed on unchanged.
 */
package io.ixmevo.agent.trace.integrations.redis.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds Redis interceptors and forwards each callback to all of them, in registration order.
 */
public final class RedisInterceptorManager {

    /**
     * Filled when the class loads; copy-on-write lets callbacks iterate without locking.
     */
    private static final List<RedisInterceptor> redisInterceptors = new CopyOnWriteArrayList<RedisInterceptor>();

    static {
        addRedisInterceptorsFromClassPath();
    }

    private RedisInterceptorManager() {
    }

    public static void addRedisInterceptorsFromClassPath() {
        Collection<RedisInterceptor> redisInterceptors = InstanceDiscovery.instancesOf(RedisInterceptor.class);
        // A repeated call adds the discovered interceptors again, since addAll keeps duplicates.
        RedisInterceptorManager.redisInterceptors.addAll(redisInterceptors);
    }

    public static void onBeforeExecuteCommand(String command) {
        // An exception thrown by one interceptor ends the loop and propagates to the caller, so
        // interceptors later in the list do not get this callback.
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onBeforeExecuteCommand(command);
        }
    }

    public static void onAfterExecuteCommand(String command) {
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onAfterExecuteCommand(command);
        }
    }

    public static void onErrorExecuteCommand(String command, Throwable error) {
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onErrorExecuteCommand(command, error);
        }
    }

    public static void onBeforeExecuteCommands(List<String> commands) {
        // The same list instance goes to every interceptor in turn, so one that changes it changes
        // what the later interceptors receive.
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onBeforeExecuteCommands(commands);
        }
    }

    /**
     * Passes the list on as given, also when it is <code>null</code>.
     */
    public static void onAfterExecuteCommands(List<String> commands) {
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onAfterExecuteCommands(commands);
        }
    }

    public static void onErrorExecuteCommands(List<String> commands, Throwable error) {
        for (RedisInterceptor redisInterceptor : redisInterceptors) {
            redisInterceptor.onErrorExecuteCommands(commands, error);
        }
    }
}
