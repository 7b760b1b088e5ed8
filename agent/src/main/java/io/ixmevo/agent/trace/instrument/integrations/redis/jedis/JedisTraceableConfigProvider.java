/*
 * Traces Jedis commands by instrumenting the private static Protocol.sendCommand method. For each
 * call, the nested action decodes the command bytes into text and tags the span with host, command
 * and operation type. It also notifies RedisInterceptorManager before the command, after it, or on
 * error. The full command text travels from onBefore to onAfter and onError through a span
 * property, so those later callbacks rely on onBefore having run first on the same span. The
 * hostname is recovered by reflection from the socket stream that Jedis writes to. That lookup is
 * prepared once in a static initializer.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.jedis;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.integrations.redis.AbstractRedisTraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.integrations.redis.intercept.RedisInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.FilterOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import redis.clients.util.RedisOutputStream;

public class JedisTraceableConfigProvider extends AbstractRedisTraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            JedisTraceableConfigProvider.class);

    /**
     * Reflective handles used to walk RedisOutputStream → wrapped SocketOutputStream → Socket.
     * Either can stay null if the JDK refuses access, and getRedisHostname then returns null
     * instead of failing.
     */
    private static final Field outField;
    private static final Field socketField;

    static {
        Field outFld = null;
        try {
            outFld = FilterOutputStream.class.getDeclaredField("out");
            outFld.setAccessible(true);
        } catch (Throwable t) {
            LOGGER.error("Unable to get 'out' named 'java.io.OutputStream' field " +
                    "of 'java.io.FilterOutputStream'", t);
        }
        outField = outFld;

        Field socketFld = null;
        try {
            // The JDK-internal class is looked up by name without being initialized. Only its
            // declared field is needed, not its static state.
            Class socketOutputStreamClass = Class.forName("java.net.SocketOutputStream",
                    false, JedisTraceableConfigProvider.class.getClassLoader());
            socketFld = socketOutputStreamClass.getDeclaredField("socket");
            socketFld.setAccessible(true);
        } catch (Throwable t) {
            LOGGER.error("Unable to get 'socket' named 'java.net.Socket' field " +
                    "of 'java.net.SocketOutputStream'", t);
        }
        socketField = socketFld;

        if (outField == null || socketField == null) {
            LOGGER.warn("Because of the error above, hostname of the Redis " +
                    "won't be able to found");
        }
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // With a prefix such as "shaded", the pattern becomes
        // "shaded.redis.clients.jedis.Protocol". Dots are not escaped, so in the regex each one
        // matches any character. The modifier filter restricts matching to sendCommand overloads
        // that are both private and static.
        traceableConfigList.add(
                new TraceableConfig(Pattern.compile(REDIS_CLASS_PREFIX != null
                        ? REDIS_CLASS_PREFIX + ".redis.clients.jedis.Protocol"
                        : "redis.clients.jedis.Protocol"), Pattern.compile("sendCommand"))
                        .setInstrumentOnLoad(false)
                        .setDomainName(REDIS_DOMAIN_NAME)
                        .setClassName(REDIS_CLASS_NAME)
                        .setOperationName(REDIS_OPERATION_NAME)
                        .setMethodModifiers(new int[]{Modifier.PRIVATE | Modifier.STATIC})
                        .setAction(JedisTraceableAction.class)
                );

        return traceableConfigList;
    }

    /**
     * Returns null when either reflective field is missing. It also returns null, after logging,
     * when any step throws, for example if the wrapped stream is not a SocketOutputStream.
     */
    private static String getRedisHostname(RedisOutputStream redisOutputStream) {
        if (outField == null || socketField == null) {
            return null;
        }

        try {
            // FilterOutputStream.out of the RedisOutputStream
            Object socketOutputStream = outField.get(redisOutputStream);
            // SocketOutputStream.socket
            Socket socket = (Socket) socketField.get(socketOutputStream);
            // InetAddress.getHostName may perform a reverse DNS lookup, and this runs on every
            // traced command.
            return socket.getInetAddress().getHostName();
        } catch (Throwable t) {
            LOGGER.error("Error occurred while getting hostname of Redis", t);
            return null;
        }
    }

    public static class JedisTraceableAction implements TraceableAction {

        private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";

        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span,
                             Object callee, Object[] args) {
            // Argument positions follow sendCommand's signature: the output stream, the command
            // name bytes, and the argument byte arrays.
            RedisOutputStream redisOutputStream = (RedisOutputStream) args[0];
            String hostname = getRedisHostname(redisOutputStream);

            // The command name is decoded with the platform default charset, while the arguments
            // below are decoded as UTF-8.
            String commandType = new String((byte[]) args[1]).toUpperCase();

            byte[][] commandArgs = (byte[][]) args[2];
            StringBuilder fullCommandBuilder = new StringBuilder(commandType);
            // A null or empty argument array leaves just the command type. For example, SET with
            // args "k" and "v" yields "SET k v".
            if (commandArgs != null && commandArgs.length > 0) {
                for (byte[] commandArg : commandArgs) {
                    fullCommandBuilder.append(" ").append(new String(commandArg, StandardCharsets.UTF_8));
                }
            }
            String fullCommand = fullCommandBuilder.toString();

            // If failed to get hostname of Redis, then set commandType as operation name
            // instead of leaving it empty
            span.setOperationName(hostname != null ? hostname : commandType);
            span.putProperty(COMMAND_PROP_NAME, fullCommand);

            span.setTag("db.instance", hostname);
            span.setTag("db.type", "redis");

            span.setTag("redis.host", hostname);
            // Masking only hides the command from tags. The full command is still stored in the
            // span property and passed to the interceptor manager.
            if (!MASK_REDIS_COMMAND) {
                span.setTag("db.statement", fullCommand);
                span.setTag("redis.command", fullCommand);
            }
            span.setTag("redis.command.type", commandType);

            String operationType = RedisHelper.getOperationType(commandType);
            span.setTag("operation.type", operationType);
            span.setTag("db.statement_type", operationType);

            span.setTag("topology.vertex", true);

            RedisInterceptorManager.onBeforeExecuteCommand(fullCommand);
        }

        @Override
        public void onAfter(CallContext callContext, IxmevoSpan span,
                            Object callee, Object returnValue) {
            // Reads back the command stored by onBefore. The value is null if onBefore did not run
            // on this span.
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            RedisInterceptorManager.onAfterExecuteCommand(command);
        }

        @Override
        public void onError(IxmevoSpan span, Object callee, Throwable error) {
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            RedisInterceptorManager.onErrorExecuteCommand(command, error);
        }

    }

}
