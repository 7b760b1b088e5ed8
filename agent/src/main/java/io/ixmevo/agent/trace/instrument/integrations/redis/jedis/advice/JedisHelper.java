/*
 * Builds and completes the span for a single Jedis command. On entry it finds the Redis host by
 * reflecting from the RedisOutputStream to the socket under it, rebuilds the command text from its
 * bytes, tags the span and notifies RedisInterceptorManager. The full command text is stored as a
 * span property, so finishScope can pass the same string to the interceptors. finishScope must
 * receive the scope that createAndStartSpan returned: it records the error or the success,
 * finishes the span and closes the scope.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.jedis.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisTags;
import io.ixmevo.agent.trace.integrations.redis.intercept.RedisInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.FilterOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import redis.clients.util.RedisOutputStream;

public final class JedisHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(JedisHelper.class);

    /**
     * The property is always set, even when masking keeps the command out of the tags, so
     * finishSpan can always find the text there.
     */
    private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";

    // Reflective access to the socket behind the Redis output stream, used to resolve the Redis host
    private static final Field outField;
    /**
     * Both fields are resolved once, during class initialization. If either lookup fails, that
     * field stays null and host lookup is skipped for every span.
     */
    private static final Field socketField;

    static {
        Field outFld = null;
        try {
            // Reading this field from a RedisOutputStream works only if that stream is a
            // FilterOutputStream. Otherwise the catch in getRedisHostname returns null.
            outFld = FilterOutputStream.class.getDeclaredField("out");
            outFld.setAccessible(true);
        } catch (Throwable t) {
            // A field that cannot be made accessible is of no use either
            outFld = null;
            LOGGER.error("Unable to get 'out' named 'java.io.OutputStream' field of 'java.io.FilterOutputStream'", t);
        }

        outField = outFld;

        Field socketFld = null;
        try {
            try {
                // The class is loaded through the system class loader for JDKs before 13. If it or
                // its field is missing, the exception sends control to the fallback below.
                Class socketOutputStreamClass = ClassUtils.getClassWithException(ClassLoader.getSystemClassLoader(), "java.net.SocketOutputStream", false);
                socketFld = socketOutputStreamClass.getDeclaredField("socket");
            } catch (Exception e) {
                // Since JDK 13 a socket's stream is java.net.Socket$SocketOutputStream, which holds the
                // socket in its 'parent' field. On JDK 9+ both fields need java.base's java.io and
                // java.net opened to the application (--add-opens).
                socketFld = Class.forName("java.net.Socket$SocketOutputStream", false, null).getDeclaredField("parent");
            }
            // setAccessible can throw on modular JDKs. The outer catch then leaves socketFld null,
            // so host lookup stays off.
            socketFld.setAccessible(true);
        } catch (Throwable t) {
            socketFld = null;
            LOGGER.error("Unable to get 'socket' named 'java.net.Socket' field of 'java.net.SocketOutputStream'", t);
        }

        socketField = socketFld;

        // The individual causes are logged above; this single warning states the overall effect.
        if (outField == null || socketField == null) {
            LOGGER.warn("Because of the error above, hostname of the Redis won't be able to found");
        }

    }

    private JedisHelper() {
    }

    /**
     * Returns null when either field is unresolved or any step fails. Examples are a wrapped
     * stream that is not a socket stream (ClassCastException) and an unconnected socket whose
     * address is null. InetAddress.getHostName may perform a reverse DNS lookup.
     */
    private static String getRedisHostname(RedisOutputStream redisOutputStream) {
        if (outField == null || socketField == null) return null;
        try {
            Object socketOutputStream = outField.get(redisOutputStream);
            Socket socket = (Socket) socketField.get(socketOutputStream);
            return socket.getInetAddress().getHostName();
        } catch (Throwable t) {
            LOGGER.error("Error occurred while getting hostname of Redis", t);
            return null;
        }
    }

    public static IxmevoScope createAndStartSpan(
            IxmevoTracer tracer,
            RedisOutputStream redisOutputStream,
            byte[] command,
            byte[][] commandArgs
    ) {
        String hostname = getRedisHostname(redisOutputStream);
        // The name given to buildSpan may be null here; setOperationName below replaces it in
        // either case.
        IxmevoScope scope = tracer.buildSpan(hostname)
                .withDomainName(RedisHelper.REDIS_DOMAIN_NAME)
                .withClassName(RedisHelper.REDIS_CLASS_NAME)
                .startActive(false);
        IxmevoSpan span = scope.span();
        // The command name is uppercased so that it matches the table's keys; for example "get"
        // becomes "GET", which maps to "READ".
        String commandType = StringUtils.toUpperCase(new String(command));

        // Each argument is appended after a space, decoded as UTF-8. For example, SET with args
        // [k, v] gives "SET k v". Null or empty args give the command name alone.
        StringBuilder fullCommandBuilder = new StringBuilder(commandType);
        if (commandArgs != null && commandArgs.length > 0) {
            for (byte[] commandArg : commandArgs) {
                fullCommandBuilder.append(" ").append(new String(commandArg, StandardCharsets.UTF_8));
            }
        }
        String fullCommand = fullCommandBuilder.toString();

        // The operation name is the host name when it was found, otherwise the command name, such
        // as "SET".
        span.setOperationName(hostname != null ? hostname : commandType);
        span.putProperty(COMMAND_PROP_NAME, fullCommand);

        span.setTag(RedisTags.DB_INSTANCE, hostname);
        span.setTag(RedisTags.DB_TYPE, "redis");

        span.setTag(RedisTags.HOST, hostname);
        if (!RedisHelper.MASK_REDIS_COMMAND) {
            span.setTag(RedisTags.DB_STATEMENT, fullCommand);
            span.setTag(RedisTags.COMMAND, fullCommand);
        }
        span.setTag(RedisTags.COMMAND_TYPE, commandType);

        String operationType = RedisHelper.getOperationType(commandType);
        span.setTag("operation.type", operationType);
        span.setTag(RedisTags.DB_STATEMENT_TYPE, operationType);

        span.setTag("topology.vertex", true);

        // Interceptors always receive the full command text, whether or not masking is on.
        RedisInterceptorManager.onBeforeExecuteCommand(fullCommand);

        return scope;
    }

    /**
     * The error is tagged before the interceptors are told. The command passed to them is the text
     * stored at start. span.finish() sits in finally, so the span is finished even if an
     * interceptor throws.
     */
    public static void finishSpan(IxmevoScope scope, Throwable error) {
        IxmevoSpan span = scope.span();
        try {
            if (error != null) {
                span.tagError(error);
            }
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            if (error != null) {
                RedisInterceptorManager.onErrorExecuteCommand(command, error);
            } else {
                RedisInterceptorManager.onAfterExecuteCommand(command);
            }
        } finally {
            span.finish();
        }
    }

    /**
     * The scope is closed in finally, so it is released even when finishing the span or an
     * interceptor callback throws.
     */
    public static void finishScope(IxmevoScope scope, Throwable error) {
        try {
            finishSpan(scope, error);
        } finally {
            scope.close();
        }
    }

}
