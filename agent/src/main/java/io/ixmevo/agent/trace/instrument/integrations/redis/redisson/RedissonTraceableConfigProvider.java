/*
 * Traces Redis commands sent through Redisson by hooking the public send method of
 * RedisConnection. Before the call, RedissonTraceableAction names and tags the span with the host
 * from the connection's client address. It then renders the CommandData or CommandsData argument
 * as readable text and tags the span with it. The rendered command or list is kept as a span
 * property, so the after and error callbacks can pass the same strings to
 * RedisInterceptorManager's matching hooks.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.redisson;

import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.integrations.redis.AbstractRedisTraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.integrations.redis.intercept.RedisInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import io.netty.buffer.ByteBuf;

import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;

public class RedissonTraceableConfigProvider extends AbstractRedisTraceableConfigProvider {

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // Matches the public send method on RedisConnection with instrument-on-load off, on a
        // class pattern prefixed by REDIS_CLASS_PREFIX and a dot when that prefix is set.
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(REDIS_CLASS_PREFIX != null ?
                                REDIS_CLASS_PREFIX + ".org.redisson.client.RedisConnection" :
                                "org.redisson.client.RedisConnection"),
                        Pattern.compile("send"))
                        .setInstrumentOnLoad(false)
                        .setDomainName("Cache")
                        .setClassName("Redis")
                        .setOperationName("RedisCommand")
                        .setMethodModifiers(new int[]{Modifier.PUBLIC})
                        .setAction(RedissonTraceableAction.class));

        return traceableConfigList;
    }

    /**
     * Takes the host string of the client's address, which the JDK returns without a reverse DNS
     * lookup; a null anywhere along the chain throws out of onBefore, since nothing here catches
     * it.
     */
    private static String getRedisHostname(RedisConnection redisConnection) {
        return redisConnection.getRedisClient().getAddr().getHostString();
    }

    /**
     * Builds the command name followed by each parameter after a single space: GET with parameter
     * key gives "GET key". ByteBuf parameters are decoded as UTF-8, other
     * values through Objects.toString, so a null parameter shows as "null". A CommandsData yields
     * one string per command. Any other argument shape yields null.
     */
    private static List<String> getCommands(Object[] args) {
        if (args.length == 1) {
            Object arg = args[0];
            if (arg instanceof CommandData) {
                CommandData commandData = (CommandData) arg;

                StringBuilder fullCommandBuilder = new StringBuilder(commandData.getCommand().getName());
                Object[] params;
                if ((params = commandData.getParams()) != null && params.length > 0) {
                    for (Object param : params) {
                        String paramStr;
                        if (param instanceof ByteBuf) {
                            paramStr = ((ByteBuf) param).toString(StandardCharsets.UTF_8);
                        } else {
                            paramStr = Objects.toString(param);
                        }
                        fullCommandBuilder.append(" ").append(paramStr);
                    }
                }

                String fullCommand = fullCommandBuilder.toString();
                return Collections.singletonList(fullCommand);
            } else if (arg instanceof CommandsData) {
                CommandsData commandsData = (CommandsData) arg;
                List<String> fullCommands = new ArrayList<String>(4);
                for (CommandData commandData : commandsData.getCommands()) {
                    StringBuilder fullCommandBuilder = new StringBuilder(commandData.getCommand().getName());
                    Object[] params;
                    if ((params = commandData.getParams()) != null && params.length > 0) {
                        for (Object param : params) {
                            String paramStr;
                            if (param instanceof ByteBuf) {
                                paramStr = ((ByteBuf) param).toString(StandardCharsets.UTF_8);
                            } else {
                                paramStr = Objects.toString(param);
                            }
                            fullCommandBuilder.append(" ").append(paramStr);
                        }
                    }

                    String fullCommand = fullCommandBuilder.toString();
                    fullCommands.add(fullCommand);
                }
                return fullCommands;
            }
        }
        return null;
    }

    /**
     * The command name is the text before the first space, since getCommands joins the name and
     * parameters with single spaces: "SET key value" gives "SET", and a parameterless "PING" is
     * returned whole.
     */
    private static String getCommandType(String command) {
        int separator = command.indexOf(" ");
        if (separator < 0) {
            return command;
        }

        return command.substring(0, separator);
    }

    public static class RedissonTraceableAction implements TraceableAction {

        /**
         * Span property keys carrying the rendered command, or the list, from onBefore to onAfter
         * and onError on the same span.
         */
        private static final String COMMAND_PROP_NAME = "IXMEVO::COMMAND";
        private static final String COMMANDS_PROP_NAME = "IXMEVO::COMMANDS";

        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
            // The callee is cast to RedisConnection to match the hooked send method; unlike the
            // Lettuce action, the host always becomes the operation name, with no fallback to
            // command names.
            String hostname = getRedisHostname((RedisConnection) callee);

            span.setOperationName(hostname);
            span.setTag("db.instance", hostname);
            span.setTag("db.type", "redis");
            span.setTag("redis.host", hostname);
            span.setTag("topology.vertex", true);

            List<String> commands = getCommands(args);
            // A single command gets full tags and an operation type from RedisHelper on its
            // uppercased name. Any other count, including an empty batch, is stored and reported
            // as a list. MASK_REDIS_COMMAND hides only the statement tags, and the interceptors
            // still get the text.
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
            // Reads back what onBefore stored; when getCommands returned null, the list read here
            // is null as well and is passed on unchanged.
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
            // Mirrors onAfter, with the interceptor's error hooks.
            String command = (String) span.getProperty(COMMAND_PROP_NAME);
            if (command != null) {
                RedisInterceptorManager.onErrorExecuteCommand(command, error);
            } else {
                List<String> commands = (List<String>) span.getProperty(COMMANDS_PROP_NAME);
                RedisInterceptorManager.onErrorExecuteCommands(commands, error);
            }
        }

    }

}
