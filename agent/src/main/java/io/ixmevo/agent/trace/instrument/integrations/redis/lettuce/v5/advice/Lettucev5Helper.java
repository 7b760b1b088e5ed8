/*
 * Creates and ends the span for each Lettuce 5 command dispatch. On entry, createAndStartSpan
 * reads the server host from the endpoint's channel by reflection, encodes the command to text,
 * starts and tags a span, records the text as a span property and notifies
 * RedisInterceptorManager. On exit, finishScope closes the scope and finishes the span immediately
 * or, for reply-bearing commands, from the AsyncCommand's completion callback. The reflected field
 * is resolved once under a volatile-guarded lock and then read by every thread.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v5.advice;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisChannelWriter;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandKeyword;
import io.lettuce.core.protocol.CommandType;
import io.lettuce.core.protocol.DefaultEndpoint;
import io.lettuce.core.protocol.ProtocolKeyword;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.integrations.redis.intercept.RedisInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Lettucev5Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Lettucev5Helper.class);

    /**
     * Types whose spans end right at dispatch exit rather than on AsyncCommand completion, through
     * expectsResponse.
     */
    private static final Set<CommandType> NON_INSTRUMENTING_COMMANDS =
            EnumSet.of(CommandType.SHUTDOWN, CommandType.DEBUG);

    /**
     * Key under which createAndStartSpan stores the encoded command and from which doFinish reads
     * it back for the interceptor calls.
     */
    private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";
    /**
     * Consulted by doFinish for a List<String> only when no single command is present under
     * COMMAND_PROP_NAME.
     */
    private static final String COMMANDS_PROP_NAME = "IXMEVO::COMMANDS";

    /**
     * Set once, in ensureInitialized. A null value means the lookup failed, and hostname lookups
     * then return null.
     */
    private static Field channelField;

    /**
     * The volatile write after channelField is assigned makes that field visible to any thread
     * that reads true; set in finally so a failed lookup is not repeated.
     */
    private static volatile boolean initialized = false;

    private Lettucev5Helper() {
    }

    private static String getCommandType(RedisCommand redisCommand) {
        return redisCommand.getType().name();
    }

    /**
     * Encodes the command exactly as Lettuce writes it to the connection and decodes those bytes
     * as UTF-8, yielding the name plus arguments.
     */
    private static String getCommand(RedisCommand redisCommand) {
        CommandArgs commandArgs = redisCommand.getArgs();
        // Initial size is a hint of ten bytes per argument, e.g. 5 arguments start at 50; encode
        // grows the buffer when needed, and null args start at zero.
        ByteBuf byteBuf = UnpooledByteBufAllocator.DEFAULT.buffer(commandArgs == null ? 0 : commandArgs.count() * 10);
        try {
            redisCommand.encode(byteBuf);
            return byteBuf.toString(StandardCharsets.UTF_8);
        } finally {
            // Freed in finally so encode or decode failures do not leak the buffer.
            byteBuf.release();
        }
    }

    /**
     * First call resolves the field inside the class lock; after that only the volatile flag is
     * read.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (Lettucev5Helper.class) {
                if (!initialized) {
                    try {
                        Field channelField = null;
                        try {
                            // The channel is read from DefaultEndpoint, matching the writer type
                            // getRedisHostname checks for.
                            channelField = DefaultEndpoint.class.getDeclaredField("channel");
                            channelField.setAccessible(true);
                        } catch (Throwable t) {
                            LOGGER.error("Unable to get 'channel' named 'io.netty.channel.Channel' field of " +
                                    "'io.lettuce.core.protocol.DefaultEndpoint'", t);
                        }
                        Lettucev5Helper.channelField = channelField;
                    } finally {
                        initialized = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the channel's remote host. It returns null if the connection is not a
     * RedisChannelHandler, the writer is not a DefaultEndpoint, the channel is null or has no inet
     * address, or reflection fails.
     */
    private static String getRedisHostname(AbstractRedisAsyncCommands redisAsyncCommands) {
        ensureInitialized();

        StatefulConnection statefulConnection = redisAsyncCommands.getConnection();
        if (statefulConnection instanceof RedisChannelHandler) {
            RedisChannelHandler redisChannelHandler = (RedisChannelHandler) statefulConnection;
            RedisChannelWriter redisChannelWriter = redisChannelHandler.getChannelWriter();
            if (redisChannelWriter instanceof DefaultEndpoint) {
                DefaultEndpoint defaultEndpoint = (DefaultEndpoint) redisChannelWriter;
                if (channelField != null) {
                    try {
                        Channel channel = (Channel) channelField.get(defaultEndpoint);
                        if (channel == null) {
                            return null;
                        }
                        SocketAddress socketAddress = channel.remoteAddress();
                        if (!(socketAddress instanceof InetSocketAddress)) {
                            return null;
                        }
                        // Returns the host string the address holds without a reverse DNS lookup.
                        return ((InetSocketAddress) socketAddress).getHostString();
                    } catch (Throwable t) {
                        LOGGER.error("Error occurred while getting hostname of Redis", t);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Receives the command type, not the encoded text: a resolved host always wins, and with no
     * host a SET command yields "SET".
     */
    private static String getOperationName(String hostname, String command) {
            if (hostname != null) {
                return hostname;
            } else if (command != null) {
                return command;
            } else {
                return "RedisCommand";
            }
    }

    /**
     * False only for SHUTDOWN, DEBUG and the SEGFAULT keyword, whose spans finishSpan ends without
     * waiting for a reply.
     */
    private static boolean expectsResponse(RedisCommand command) {
        ProtocolKeyword keyword = command.getType();
        return !isNonInstrumentingCommand(keyword) && !isNonInstrumentingKeyword(keyword);
    }

    private static boolean isNonInstrumentingCommand(ProtocolKeyword keyword) {
        return keyword instanceof CommandType && NON_INSTRUMENTING_COMMANDS.contains(keyword);
    }

    private static boolean isNonInstrumentingKeyword(ProtocolKeyword keyword) {
        return keyword == CommandKeyword.SEGFAULT;
    }

    /**
     * The hostname and command type come first because the operation name needs them; the
     * interceptor call comes after every tag is set.
     */
    public static IxmevoScope createAndStartSpan(IxmevoTracer tracer, AbstractRedisAsyncCommands redisAsyncCommands, RedisCommand redisCommand) {
        String hostname = getRedisHostname(redisAsyncCommands);
        String command = getCommand(redisCommand);
        String operationName = getOperationName(hostname, getCommandType(redisCommand));

        // The span is ended by doFinish, which for reply-bearing commands runs after finishScope
        // has closed this scope.
        IxmevoScope scope =
                tracer.buildSpan(operationName)
                        .withDomainName("Cache")
                        .withClassName("Redis")
                        .startActive(false);

        IxmevoSpan span = scope.span();
        // db.instance and redis.host share the hostname, null when the channel or its address
        // could not be read.
        span.setTag("db.instance", hostname);
        span.setTag("db.type", "redis");

        span.setTag("redis.host", hostname);
        span.setTag("topology.vertex", true);
        if (command != null) {
            String commandType = StringUtils.toUpperCase(getCommandType(redisCommand));
            span.putProperty(COMMAND_PROP_NAME, command);

            // Masking removes the command text from the tags only; the property and the
            // interceptor calls still receive it.
            if (!RedisHelper.MASK_REDIS_COMMAND) {
                span.setTag("db.statement", command);
                span.setTag("redis.command", command);
            }

            span.setTag("redis.command.type", commandType);
            String operationType = RedisHelper.getOperationType(commandType);
            span.setTag("operation.type", operationType);
            span.setTag("db.statement_type", operationType);
            // doFinish later calls the matching after or error hook with the same string, read
            // from COMMAND_PROP_NAME.
            RedisInterceptorManager.onBeforeExecuteCommand(command);
        }

        return scope;
    }

    /**
     * May run on the dispatching thread or in the completion callback. The single stored command
     * takes precedence over the list; with an error, tagError runs before the interceptor's error
     * hook.
     */
    private static void doFinish(IxmevoSpan span, Throwable error) {
        try {
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            if (error == null) {
                if (command != null) {
                    RedisInterceptorManager.onAfterExecuteCommand(command);
                } else {
                    List<String> commands = (List<String>) span.getProperty(COMMANDS_PROP_NAME);
                    if (commands != null) {
                        RedisInterceptorManager.onAfterExecuteCommands(commands);
                    }
                }
            } else {
                span.tagError(error);
                if (command != null) {
                    RedisInterceptorManager.onErrorExecuteCommand(command, error);
                } else {
                    List<String> commands = (List<String>) span.getProperty(COMMANDS_PROP_NAME);
                    if (commands != null) {
                        RedisInterceptorManager.onErrorExecuteCommands(commands, error);
                    }
                }
            }
        } finally {
            // Finishing in finally ensures the span ends even when an interceptor hook throws.
            span.finish();
        }
    }

    /**
     * If dispatch threw, the span ends now with that exception. Otherwise reply-bearing commands
     * finish from whenComplete with the completion exception, null on success, which runs at once
     * for an already completed command and otherwise on the completing thread.
     */
    public static void finishSpan(IxmevoScope scope, RedisCommand redisCommand, AsyncCommand<?, ?, ?> asyncCommand, Throwable error) {
        IxmevoSpan span = scope.span();
        if (error != null) {
            doFinish(span, error);
            return;
        }

        if (expectsResponse(redisCommand)) {
            asyncCommand.whenComplete((value, ex) -> doFinish(span, ex));
        } else {
            // error is null here, so the span finishes without an error tag when dispatch returns.
            doFinish(span, error);
        }
    }

    public static void finishScope(IxmevoScope scope, RedisCommand redisCommand, AsyncCommand asyncCommand, Throwable error) {
        try {
            finishSpan(scope, redisCommand, asyncCommand, error);
        } finally {
            // Closing in finally releases the scope at dispatch exit even if finishSpan throws,
            // while the span may still be open until the command completes.
            scope.close();
        }
    }

}
