/*
 * Traces Docker client command executions as spans. Each createAndStart method reads the Docker
 * host from the executor's private dockerClientConfig field by reflection and returns null when it
 * can't. Otherwise it starts a span tagged with the command name, the host and the serialized
 * request, and the matching finish method adds the serialized response and any error. The sync
 * pair starts with startActive(true) and ends by closing the scope. The async pair starts with
 * startActive(false) and ends by calling span.finish(). Callers must check for a null scope before
 * finishing.
 */
package io.ixmevo.agent.test.trace.integrations.docker;

import com.github.dockerjava.api.command.DockerCmd;
import com.github.dockerjava.api.command.DockerCmdAsyncExec;
import com.github.dockerjava.api.command.DockerCmdSyncExec;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.serialization.SerializationHelper;
import io.ixmevo.agent.trace.instrument.serialization.SerializedValue;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

public final class DockerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DockerHelper.class);

    public static final String DOCKER_DOMAIN_NAME = "Test";
    public static final String DOCKER_CLASS_NAME = "Docker";

    /**
     * Read once at class load, so changing the properties later has no effect.
     */
    private static final boolean tracingEnabled;

    static {
        tracingEnabled = checkTracingEnabled();
    }

    private DockerHelper() {
    }

    private static boolean checkTracingEnabled() {
        // The Docker-specific property wins when set; for example, docker.disable=false enables
        // tracing even if integrations.disable=true. If both are absent, tracing is enabled.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.integrations.docker.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            return !PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.integrations.disable", false);
        }
    }

    public static boolean isTracingEnabled() {
        return tracingEnabled;
    }

    /**
     * A missing or unreadable field yields null, which callers treat as "no client config".
     */
    private static Object getDockerClientConfig(Object cmdExec) {
        try {
            return ReflectionUtils.getObjectField(cmdExec, "dockerClientConfig");
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Any failure is logged at debug and gives null, which makes the create methods skip tracing
     * entirely.
     */
    private static URI getDockerHost(Object cmdExec, Object cmd) {
        try {
            Object dockerClientConfig = getDockerClientConfig(cmdExec);
            if (dockerClientConfig == null) {
                return null;
            }
            Method getDockerHostMethod = dockerClientConfig.getClass().getMethod("getDockerHost");
            getDockerHostMethod.setAccessible(true);
            return (URI) getDockerHostMethod.invoke(dockerClientConfig);
        } catch (Throwable t) {
            LOGGER.debug("Unable to get Docker host through Docker client serializer", t);
            return null;
        }
    }

    /**
     * Serializes with the ObjectMapper taken reflectively from the client config. If the config is
     * null or any reflective step throws, it uses SerializationHelper.serializeData instead.
     */
    private static String serialize(Object cmdExec, Object obj) throws IOException {
        try {
            Object dockerClientConfig = getDockerClientConfig(cmdExec);
            if (dockerClientConfig != null) {
                Method getObjectMapperMethod = dockerClientConfig.getClass().getMethod("getObjectMapper");
                getObjectMapperMethod.setAccessible(true);
                Object objectMapper = getObjectMapperMethod.invoke(dockerClientConfig);

                Method writeValueAsStringMethod = objectMapper.getClass().getMethod("writeValueAsString", Object.class);
                writeValueAsStringMethod.setAccessible(true);
                return (String) writeValueAsStringMethod.invoke(objectMapper, obj);
            }
        } catch (Throwable t) {
            LOGGER.debug("Unable to serialize through Docker client serializer. Falling back to internal serializer", t);
        }
        // Reached both when no config was found and after a reflective failure.
        return SerializationHelper.serializeData(obj);
    }

    public static IxmevoScope createAndStartDockerSyncCmdExecSpan(IxmevoTracer tracer,
                                                                   DockerCmdSyncExec cmdSyncExec,
                                                                   DockerCmd cmd) {
        // Without a host no span is started and the caller gets null.
        URI dockerHost = getDockerHost(cmdSyncExec, cmd);
        if (dockerHost == null) {
            return null;
        }
        // Strips the class-name suffixes; for example, a class named PullImageCmdImpl gives
        // "PullImage".
        String cmdName = cmd.getClass().getSimpleName().replace("Cmd", "").replace("Impl", "");

        String operationName = cmdName;

        IxmevoScope scope = tracer.buildSpan(operationName)
                .withDomainName(DOCKER_DOMAIN_NAME)
                .withClassName(DOCKER_CLASS_NAME)
                .withTag(DockerTags.DOCKER_CMD_NAME, cmdName)
                .withTag("topology.vertex", true)
                .startActive(true);

        String hostName;
        if (dockerHost.getHost() != null) {
            hostName = dockerHost.getHost();
        } else {
            hostName = dockerHost.getPath();
        }
        scope.span().setTag(DockerTags.DOCKER_HOST_NAME, hostName);
        scope.span().putProperty("IXMEVO::RESOURCE_NAMES", Arrays.asList(hostName));

        // A serialization failure is only logged, so the span is still returned and traced.
        try {
            String serializedCmdRequest = serialize(cmdSyncExec, cmd);
            if (serializedCmdRequest != null) {
                scope.span().setTag(DockerTags.DOCKER_CMD_REQUEST, new SerializedValue(serializedCmdRequest));
            }
        } catch (Throwable t) {
            LOGGER.debug("Unable to serialize Docker command request: " + cmd, t);
        }

        scope.span().putProperty("IXMEVO::NO_SAMPLE", true);

        return scope;
    }

    public static void finishDockerSyncCmdExecSpan(IxmevoScope scope,
                                                   DockerCmdSyncExec cmdSyncExec,
                                                   DockerCmd cmd,
                                                   Object result,
                                                   Throwable error) {
        // scope must be the non-null value returned by createAndStartDockerSyncCmdExecSpan.
        IxmevoSpan span = scope.span();
        try {
            // The response is serialized with the same client config as the request; a null result
            // is passed through to serialize as is.
            String serializedCmdResponse = serialize(cmdSyncExec, result);
            if (serializedCmdResponse != null) {
                scope.span().setTag(DockerTags.DOCKER_CMD_RESPONSE, new SerializedValue(serializedCmdResponse));
            }
        } catch (Throwable t) {
            LOGGER.debug("Unable to serialize Docker command response: " + result, t);
        }

        if (error != null) {
            span.tagError(error);
        }

        // Ending the sync span goes through closing the scope, matching the startActive(true) used
        // at creation.
        scope.close();
    }

    public static IxmevoScope createAndStartDockerAsyncCmdExecSpan(IxmevoTracer tracer,
                                                                    DockerCmdAsyncExec cmdAsyncExec,
                                                                    DockerCmd cmd) {
        URI dockerHost = getDockerHost(cmdAsyncExec, cmd);
        if (dockerHost == null) {
            return null;
        }
        String cmdName = cmd.getClass().getSimpleName().replace("Cmd", "").replace("Impl", "");

        String operationName = cmdName;

        // Started with startActive(false), unlike the sync path, so the finish method ends the
        // span directly with span.finish().
        IxmevoScope scope = tracer.buildSpan(operationName)
                .withDomainName(DOCKER_DOMAIN_NAME)
                .withClassName(DOCKER_CLASS_NAME)
                .withTag(DockerTags.DOCKER_CMD_NAME, cmdName)
                .withTag("topology.vertex", true)
                .startActive(false);

        String hostName;
        if (dockerHost.getHost() != null) {
            hostName = dockerHost.getHost();
        } else {
            hostName = dockerHost.getPath();
        }
        scope.span().setTag(DockerTags.DOCKER_HOST_NAME, hostName);
        scope.span().putProperty("IXMEVO::RESOURCE_NAMES", Arrays.asList(hostName));

        try {
            String serializedCmdRequest = serialize(cmdAsyncExec, cmd);
            if (serializedCmdRequest != null) {
                scope.span().setTag(DockerTags.DOCKER_CMD_REQUEST, new SerializedValue(serializedCmdRequest));
            }
        } catch (Throwable t) {
            LOGGER.debug("Unable to serialize Docker command request: " + cmd, t);
        }

        // The async path sets the same property as the sync path once all start-time tags are set.
        scope.span().putProperty("IXMEVO::NO_SAMPLE", true);

        return scope;
    }

    public static void finishDockerAsyncCmdExecSpan(IxmevoScope scope,
                                                    DockerCmdAsyncExec cmdAsyncExec,
                                                    DockerCmd cmd,
                                                    Object result,
                                                    Throwable error) {
        IxmevoSpan span = scope.span();
        // The finally block ensures span.finish runs even if tagging the error throws.
        try {
            try {
                String serializedCmdResponse = serialize(cmdAsyncExec, result);
                if (serializedCmdResponse != null) {
                    scope.span().setTag(DockerTags.DOCKER_CMD_RESPONSE, new SerializedValue(serializedCmdResponse));
                }
            } catch (Throwable t) {
                LOGGER.debug("Unable to serialize Docker command response: " + result, t);
            }

            if (error != null) {
                span.tagError(error);
            }
        } finally {
            span.finish();
        }
    }

}
