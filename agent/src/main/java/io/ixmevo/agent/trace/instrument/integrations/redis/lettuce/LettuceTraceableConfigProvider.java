/*
 * Traces Redis commands sent through Lettuce, covering both the io.lettuce and the com.lambdaworks
 * package lines, by hooking the protected dispatch method of each RedisChannelHandler. Before
 * dispatch, LettuceTraceableAction encodes the command argument to its wire text and reads the
 * server host from the connection's Netty channel by reflection. It then fills the span's name and
 * tags from these. The encoded command or command list is kept as a span property, so the after
 * and error callbacks can hand the same strings to RedisInterceptorManager. Static flags record
 * which package line is loadable, and the reflective channel fields are looked up once, lazily, on
 * the first hostname lookup.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.lettuce;

import com.lambdaworks.redis.protocol.CommandHandler;

import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisChannelWriter;
import io.lettuce.core.protocol.DefaultEndpoint;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.integrations.redis.AbstractRedisTraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.integrations.redis.intercept.RedisInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class LettuceTraceableConfigProvider extends AbstractRedisTraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(LettuceTraceableConfigProvider.class);

    /**
     * True when that package line's RedisCommand class could be loaded during class
     * initialization; every branch below that touches that line's types checks its flag first.
     */
    private static final boolean ioLettuceExist;
    private static final boolean comLambdaWorksExist;

    /**
     * Accessible 'channel' fields of DefaultEndpoint and CommandHandler, set by ensureInitialized;
     * null when the package is absent or the lookup failed, which makes getRedisHostname skip that
     * package.
     */
    private static Field ioLettuceChannelField;
    private static Field comLambdaworksChannelField;

    /**
     * Volatile so that a thread seeing true in the double-checked test also sees the field values
     * written before it was set.
     */
    private static volatile boolean initialized = false;

    static {
        // Probes each package line by loading its RedisCommand class; a ClassNotFoundException
        // just leaves the flag false, so either, both or neither line may be present.
        boolean ioLettuceExists = false;
        try {
            Class.forName("io.lettuce.core.protocol.RedisCommand");
            ioLettuceExists = true;
        } catch (ClassNotFoundException e) {
            // Safe to ignore
        }

        ioLettuceExist = ioLettuceExists;

        boolean comLambdaworksExists = false;
        try {
            Class.forName("com.lambdaworks.redis.protocol.RedisCommand");
            comLambdaworksExists = true;
        } catch (ClassNotFoundException e) {
            // Safe to ignore
        }

        comLambdaWorksExist = comLambdaworksExists;
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // Each config targets the protected dispatch method with instrument-on-load off, on a
        // class pattern prefixed by REDIS_CLASS_PREFIX and a dot when that prefix is set; both
        // configs share the span naming and the action.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(REDIS_CLASS_PREFIX != null ?
                                REDIS_CLASS_PREFIX + ".io.lettuce.core.RedisChannelHandler" :
                                "io.lettuce.core.RedisChannelHandler"),
                        Pattern.compile("dispatch"))
                        .setInstrumentOnLoad(false)
                        .setDomainName("Cache")
                        .setClassName("Redis")
                        .setOperationName("RedisCommand")
                        .setMethodModifiers(new int[]{Modifier.PROTECTED})
                        .setAction(LettuceTraceableAction.class));

        // Same as above for the com.lambdaworks package line.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(REDIS_CLASS_PREFIX != null ?
                                REDIS_CLASS_PREFIX + ".com.lambdaworks.redis.RedisChannelHandler" :
                                "com.lambdaworks.redis.RedisChannelHandler"),
                        Pattern.compile("dispatch"))
                        .setInstrumentOnLoad(false)
                        .setDomainName("Cache")
                        .setClassName("Redis")
                        .setOperationName("RedisCommand")
                        .setMethodModifiers(new int[]{Modifier.PROTECTED})
                        .setAction(LettuceTraceableAction.class));

        return traceableConfigList;
    }

    /**
     * Runs the reflective lookup at most once: the second initialized check inside the lock stops
     * a racing thread from repeating it, and setting initialized in finally means a failed lookup
     * is never retried, leaving that field null.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (LettuceTraceableConfigProvider.class) {
                if (!initialized) {
                    try {
                        // Get field references
                        if (ioLettuceExist) {
                            Field channelField = null;
                            try {
                                // setAccessible lets the field be read straight off an endpoint
                                // instance; any failure, including a missing field, is logged and
                                // leaves the field null.
                                channelField = DefaultEndpoint.class.getDeclaredField("channel");
                                channelField.setAccessible(true);
                            } catch (Throwable t) {
                                LOGGER.error("Unable to get 'channel' named 'io.netty.channel.Channel' field of " +
                                        "'io.lettuce.core.protocol.DefaultEndpoint'", t);
                            }
                            ioLettuceChannelField = channelField;
                        } else {
                            ioLettuceChannelField = null;
                        }

                        if (comLambdaWorksExist) {
                            Field channelField = null;
                            try {
                                channelField = CommandHandler.class.getDeclaredField("channel");
                                channelField.setAccessible(true);
                            } catch (Throwable t) {
                                LOGGER.error("Unable to get 'channel' named 'io.netty.channel.Channel' field of " +
                                        "'com.lambdaworks.redis.protocol.CommandHandler'", t);
                            }

                            comLambdaworksChannelField = channelField;
                        } else {
                            comLambdaworksChannelField = null;
                        }
                    } finally {
                        initialized = true;
                    }
                }
            }
        }
    }

    /**
     * Pulls the command name out of the encoded text, where it sits between the second and third
     * newline. For "*2\r\n$3\r\nGET\r\n$3\r\nkey\r\n" the newlines are at 3, 7 and 12, so
     * substring(8, 12) gives "GET\r" and trim drops the carriage return. It expects at least three
     * newlines; with exactly two, idx3 is -1 and substring throws.
     */
    private static String getCommandType(String command) {
        int idx1 = command.indexOf('\n');
        int idx2 = command.indexOf('\n', idx1 + 1);
        int idx3 = command.indexOf('\n', idx2 + 1);
        return command.substring(idx2 + 1, idx3).trim();
    }

    /**
     * Encodes the single dispatch argument into its wire text, using a heap buffer that starts at
     * 64 bytes and grows as needed. Returns one string for a single command, one per element for a
     * collection, and null for any other argument count or type.
     */
    private static List<String> getCommands(Object[] args) {
        if (args.length == 1) {
            Object arg = args[0];
            if (ioLettuceExist && arg instanceof RedisCommand) {
                ByteBuf byteBuf = Unpooled.buffer(64);
                RedisCommand redisCommand = (RedisCommand) arg;
                redisCommand.encode(byteBuf);
                String fullCommand = byteBuf.toString(StandardCharsets.UTF_8);
                return Collections.singletonList(fullCommand);
            } else if (comLambdaWorksExist && arg instanceof com.lambdaworks.redis.protocol.RedisCommand) {
                ByteBuf byteBuf = Unpooled.buffer(64);
                com.lambdaworks.redis.protocol.RedisCommand redisCommand =
                        (com.lambdaworks.redis.protocol.RedisCommand) arg;
                redisCommand.encode(byteBuf);
                String fullCommand = byteBuf.toString(StandardCharsets.UTF_8);
                return Collections.singletonList(fullCommand);
            } else if (ioLettuceExist && arg instanceof Collection<?>) {
                ByteBuf byteBuf = Unpooled.buffer(64);
                List<String> fullCommands = new ArrayList<String>(4);
                for (Object c : (Collection<?>) arg) {
                    byteBuf.clear();
                    RedisCommand redisCommand = (RedisCommand) c;
                    redisCommand.encode(byteBuf);
                    String fullCommand = byteBuf.toString(StandardCharsets.UTF_8);
                    fullCommands.add(fullCommand);
                }
                return fullCommands;
            }
        }
        return null;
    }

    /**
     * Reads the host from the remote address of the connection's Netty channel. Anything
     * unresolvable, including a null channel whose exception is caught and logged, yields
     * null.
     */
    private static String getRedisHostname(Object callee, Object[] args) {
        ensureInitialized();

        // In the io.lettuce path the channel lives on the DefaultEndpoint writer, so other writer
        // types give no host. A non-inet remote address falls through past the com.lambdaworks
        // check to the final null.
        if (ioLettuceExist && callee instanceof RedisChannelHandler) {
            RedisChannelHandler redisChannelHandler = (RedisChannelHandler) callee;
            RedisChannelWriter redisChannelWriter = redisChannelHandler.getChannelWriter();
            if (redisChannelWriter instanceof DefaultEndpoint) {
                DefaultEndpoint defaultEndpoint = (DefaultEndpoint) redisChannelWriter;
                if (ioLettuceChannelField != null) {
                    try {
                        Channel channel = (Channel) ioLettuceChannelField.get(defaultEndpoint);
                        SocketAddress socketAddress = channel.remoteAddress();
                        if (socketAddress instanceof InetSocketAddress) {
                            return ((InetSocketAddress) socketAddress).getHostString();
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Error occurred while getting hostname of Redis", t);
                    }
                }
            }
        }

        // In the com.lambdaworks path the channel is held by the CommandHandler writer instead.
        if (comLambdaWorksExist && callee instanceof com.lambdaworks.redis.RedisChannelHandler) {
            com.lambdaworks.redis.RedisChannelHandler redisChannelHandler =
                    (com.lambdaworks.redis.RedisChannelHandler) callee;
            com.lambdaworks.redis.RedisChannelWriter redisChannelWriter = redisChannelHandler.getChannelWriter();
            if (redisChannelWriter instanceof CommandHandler) {
                CommandHandler commandHandler = (CommandHandler) redisChannelWriter;
                if (comLambdaworksChannelField != null) {
                    try {
                        Channel channel = (Channel) comLambdaworksChannelField.get(commandHandler);
                        SocketAddress socketAddress = channel.remoteAddress();
                        if (socketAddress instanceof InetSocketAddress) {
                            return ((InetSocketAddress) socketAddress).getHostString();
                        } else {
                            return null;
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Error occurred while getting hostname of Redis", t);
                    }
                }
            }
        }

        return null;
    }

    public static class LettuceTraceableAction implements TraceableAction {

        /**
         * Span property keys carrying the encoded command, or the command list, from onBefore to
         * onAfter and onError on the same span.
         */
        private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";
        private static final String COMMANDS_PROP_NAME = "IXMEVO::COMMANDS";

        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
            List<String> commands = getCommands(args);

            // The operation name prefers the host, then the comma-joined command types, then the
            // fixed "RedisCommand". A pipeline of GET and SET with no host becomes "GET, SET", and
            // an empty collection gives an empty name.
            String hostname = getRedisHostname(callee, args);
            if (hostname != null) {
                span.setOperationName(hostname);
            } else if (commands != null) {
                StringBuilder commandsBuilder = new StringBuilder();
                boolean appended = false;
                for (String command : commands) {
                    if (appended) {
                        commandsBuilder.append(", ");
                    }
                    commandsBuilder.append(getCommandType(command));
                    appended = true;
                }
                span.setOperationName(commandsBuilder.toString());
            } else {
                span.setOperationName("RedisCommand");
            }

            if (hostname != null) {
                span.setTag("db.instance", hostname);
                span.setTag("redis.host", hostname);
            }
            span.setTag("db.type", "redis");
            span.setTag("topology.vertex", true);

            // One command gets full statement tags and an operation type derived from its
            // uppercased name; any other count, including an empty list, is stored and reported as
            // a list. MASK_REDIS_COMMAND hides only the statement tags, and the text is still
            // stored and passed to the interceptors.
            if (commands != null) {
                if (commands.size() == 1) {
                    String command = commands.get(0);
                    String commandType = getCommandType(command).toUpperCase();

                    span.putProperty(COMMAND_PROP_NAME, command);

                    if (!MASK_REDIS_COMMAND) {
                        span.setTag("db.statement", command);
                        span.setTag("redis.command", command);
                    }

                    span.setTag("redis.command.type", commandType);

                    String operationType = RedisHelper.getOperationType(commandType);
                    span.setTag("operation.type", operationType);
                    span.setTag("db.statement_type", operationType);

                    RedisInterceptorManager.onBeforeExecuteCommand(command);
                } else {
                    span.putProperty(COMMANDS_PROP_NAME, commands);

                    if (!MASK_REDIS_COMMAND) {
                        span.setTag("db.statement", commands);
                        span.setTag("redis.commands", commands.toString());
                    }

                    RedisInterceptorManager.onBeforeExecuteCommands(commands);
                }
            }
        }

        @Override
        public void onAfter(CallContext callContext, IxmevoSpan span, Object callee, Object returnValue) {
            // Reads back what onBefore stored: the single command if present, else the list, which
            // is null when getCommands returned null and is passed on as is.
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            if (command != null) {
                RedisInterceptorManager.onAfterExecuteCommand(command);
            } else {
                List<String> commands = (List<String>) span.getProperty(COMMANDS_PROP_NAME);
                RedisInterceptorManager.onAfterExecuteCommands(commands);
            }
        }

        @Override
        public void onError(IxmevoSpan span, Object callee, Throwable error) {
            // Reports through the same after-execution hooks as onAfter; the error itself is not
            // handed to the interceptors.
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            if (command != null) {
                RedisInterceptorManager.onAfterExecuteCommand(command);
            } else {
                List<String> commands = (List<String>) span.getProperty(COMMANDS_PROP_NAME);
                RedisInterceptorManager.onAfterExecuteCommands(commands);
            }
        }

    }

}
