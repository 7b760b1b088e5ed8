/*
 * Builds and finishes one tracing span per Lettuce 4 command dispatch. createAndStartSpan, called
 * on entry, resolves the server host reflectively, encodes the command to text, starts a span
 * tagged with host and command data, stores the text on the span and notifies
 * RedisInterceptorManager. finishScope, called on exit, closes the scope and ends the span either
 * at once or, for commands that get a reply, when the returned AsyncCommand completes. The
 * reflective channel field is resolved once and shared across threads through a volatile flag.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v4.advice;

import com.lambdaworks.redis.AbstractRedisAsyncCommands;
import com.lambdaworks.redis.RedisChannelHandler;
import com.lambdaworks.redis.RedisChannelWriter;
import com.lambdaworks.redis.api.StatefulConnection;
import com.lambdaworks.redis.protocol.AsyncCommand;
import com.lambdaworks.redis.protocol.CommandArgs;
import com.lambdaworks.redis.protocol.CommandHandler;
import com.lambdaworks.redis.protocol.CommandKeyword;
import com.lambdaworks.redis.protocol.CommandType;
import com.lambdaworks.redis.protocol.ProtocolKeyword;
import com.lambdaworks.redis.protocol.RedisCommand;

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

public final class Lettucev4Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Lettucev4Helper.class);

    /**
     * Commands for which expectsResponse is false, so their span is finished as soon as dispatch
     * returns instead of waiting on the AsyncCommand.
     */
    private static final Set<CommandType> NON_INSTRUMENTING_COMMANDS =
            EnumSet.of(CommandType.SHUTDOWN, CommandType.DEBUG);

    /**
     * Span property key for the encoded command; createAndStartSpan writes it and doFinish reads
     * it back to choose the single-command interceptor callbacks.
     */
    private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";
    /**
     * doFinish reads a List<String> under this key only when no single command is stored under
     * COMMAND_PROP_NAME.
     */
    private static final String COMMANDS_PROP_NAME = "IXMEVO::COMMANDS";

    /**
     * Written once, in ensureInitialized. It stays null when the field lookup fails, and then
     * every hostname lookup returns null.
     */
    private static Field channelField;

    /**
     * Volatile so that a thread reading true also sees the channelField written before it; it is
     * set in finally, so the lookup runs at most once even when it fails.
     */
    private static volatile boolean initialized = false;

    private Lettucev4Helper() {
    }

    private static String getCommandType(RedisCommand redisCommand) {
        return redisCommand.getType().name();
    }

    /**
     * Returns the command as Lettuce encodes it for the wire, decoded as UTF-8, so the text holds
     * the command name and its arguments.
     */
    private static String getCommand(RedisCommand redisCommand) {
        CommandArgs commandArgs = redisCommand.getArgs();
        // The capacity is only a starting size of ten bytes per argument, e.g. 3 arguments give
        // 30; the unpooled buffer grows as encode writes more, and null args start at zero.
        ByteBuf byteBuf = UnpooledByteBufAllocator.DEFAULT.buffer(commandArgs == null ? 0 : commandArgs.count() * 10);
        try {
            redisCommand.encode(byteBuf);
            return byteBuf.toString(StandardCharsets.UTF_8);
        } finally {
            // Released in finally so the buffer is freed even when encode or the decode throws.
            byteBuf.release();
        }
    }

    /**
     * Double-checked locking: the first caller resolves the field under the class lock, and later
     * callers only read the volatile flag.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (Lettucev4Helper.class) {
                if (!initialized) {
                    try {
                        Field channelField = null;
                        try {
                            channelField = CommandHandler.class.getDeclaredField("channel");
                            channelField.setAccessible(true);
                        } catch (Throwable t) {
                            LOGGER.error("Unable to get 'channel' named 'io.netty.channel.Channel' field of " +
                                    "'com.lambdaworks.redis.protocol.CommandHandler'", t);
                        }
                        Lettucev4Helper.channelField = channelField;
                    } finally {
                        initialized = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the remote host of the connection's channel. It returns null when the
     * connection is not a RedisChannelHandler, the writer is not a CommandHandler, the channel is
     * missing or has no inet address, or reflection fails.
     */
    private static String getRedisHostname(AbstractRedisAsyncCommands redisAsyncCommands) {
        ensureInitialized();

        StatefulConnection statefulConnection = redisAsyncCommands.getConnection();
        if (statefulConnection instanceof RedisChannelHandler) {
            RedisChannelHandler redisChannelHandler = (RedisChannelHandler) statefulConnection;
            RedisChannelWriter redisChannelWriter = redisChannelHandler.getChannelWriter();
            if (redisChannelWriter instanceof CommandHandler) {
                CommandHandler commandHandler = (CommandHandler) redisChannelWriter;
                if (channelField != null) {
                    try {
                        Channel channel = (Channel) channelField.get(commandHandler);
                        if (channel == null) {
                            return null;
                        }
                        SocketAddress socketAddress = channel.remoteAddress();
                        if (!(socketAddress instanceof InetSocketAddress)) {
                            return null;
                        }
                        // getHostString gives the host name or address literal the socket address
                        // holds, without a reverse DNS lookup.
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
     * createAndStartSpan passes the command type, not the encoded command, as the second argument:
     * with a host known the name is the host, with none a GET command gives "GET".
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
     * True unless the type is SHUTDOWN, DEBUG or the SEGFAULT keyword; for those finishSpan does
     * not wait on the AsyncCommand.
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
     * Host and command type are resolved before the span is built because the operation name
     * depends on them; the interceptor is notified last, after all tags are set.
     */
    public static IxmevoScope createAndStartSpan(IxmevoTracer tracer, AbstractRedisAsyncCommands redisAsyncCommands, RedisCommand redisCommand) {
        String hostname = getRedisHostname(redisAsyncCommands);
        String command = getCommand(redisCommand);
        String operationName = getOperationName(hostname, getCommandType(redisCommand));

        // doFinish finishes the span explicitly, and for reply-bearing commands that happens after
        // finishScope has already closed this scope.
        IxmevoScope scope =
                tracer.buildSpan(operationName)
                        .withDomainName("Cache")
                        .withClassName("Redis")
                        .startActive(false);

        IxmevoSpan span = scope.span();
        // Both host tags take the same hostname, which is null when getRedisHostname could not
        // resolve it.
        span.setTag("db.instance", hostname);
        span.setTag("db.type", "redis");

        span.setTag("redis.host", hostname);
        span.setTag("topology.vertex", true);
        if (command != null) {
            String commandType = StringUtils.toUpperCase(getCommandType(redisCommand));
            span.putProperty(COMMAND_PROP_NAME, command);

            // With masking on, the command text goes into no tag but is still kept as a span
            // property and passed to the interceptors.
            if (!RedisHelper.MASK_REDIS_COMMAND) {
                span.setTag("db.statement", command);
                span.setTag("redis.command", command);
            }

            span.setTag("redis.command.type", commandType);
            String operationType = RedisHelper.getOperationType(commandType);
            span.setTag("operation.type", operationType);
            span.setTag("db.statement_type", operationType);

            // Paired with onAfterExecuteCommand or onErrorExecuteCommand in doFinish, which find
            // the same string through COMMAND_PROP_NAME.
            RedisInterceptorManager.onBeforeExecuteCommand(command);
        }

        return scope;
    }

    /**
     * Runs on the dispatching thread or inside the AsyncCommand completion callback. A stored
     * single command wins over the command list, and on error the span is tagged before the
     * interceptor hears of it.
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
            // In finally so that an interceptor that throws still lets the span end.
            span.finish();
        }
    }

    /**
     * A dispatch exception finishes the span at once with that error. Otherwise reply-bearing
     * commands finish in whenComplete with the completion exception, null on success; whenComplete
     * runs immediately if the command has already completed, else on the thread that completes it.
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
            // error is null on this path, so these spans end without an error tag at dispatch
            // exit.
            doFinish(span, error);
        }
    }

    public static void finishScope(IxmevoScope scope, RedisCommand redisCommand, AsyncCommand asyncCommand, Throwable error) {
        try {
            finishSpan(scope, redisCommand, asyncCommand, error);
        } finally {
            // In finally so that the scope is closed at dispatch exit even if finishing the span
            // throws; the span itself may still be waiting on the command's completion.
            scope.close();
        }
    }

}
