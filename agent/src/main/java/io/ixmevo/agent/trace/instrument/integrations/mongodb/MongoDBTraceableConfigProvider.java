/*
 * Hooks MongoClientOptions.Builder so that calling build registers a command listener on that
 * builder once, and the listener then produces one span per MongoDB command. commandStarted opens
 * a span that is not activated and stores it under the event's request id in a per-listener
 * concurrent map. commandSucceeded or commandFailed removes the span by the same id, finishes it,
 * and notifies MongoDBInterceptorManager. The command JSON is kept as a span property, so
 * completion can pass it on even when masking leaves it out of the tags. The span returned for
 * build itself is an unrecorded marker.
 */
package io.ixmevo.agent.trace.instrument.integrations.mongodb;

import com.mongodb.MongoClientOptions;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.mongodb.intercept.MongoDBInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bson.BsonString;
import org.bson.BsonValue;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;

public class MongoDBTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBTraceableConfigProvider.class);

    private static final String MONGODB_DOMAIN_NAME = "DB";
    private static final String MONGODB_CLASS_NAME = "MONGODB";

    /**
     * Key of a span property holding the command JSON. It is written on start whether or not
     * masking is on, and read back on success or failure.
     */
    private static final String MONGODB_COMMAND_PROP_NAME = "IXMEVO::MONGODB_COMMAND";

    /**
     * Defaults to false, so command JSON is tagged unless the property turns masking on.
     */
    private static final boolean MASK_MONGODB_COMMAND =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.mongodb.command.mask",
                    false);

    /**
     * Null when unset. Otherwise it is joined with a dot in front of the builder's class name, in
     * the same way as the Kafka prefix.
     */
    private static final String MONGODB_CLASS_PREFIX =
            PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.mongodb.class.prefix");

    @Override
    public boolean isEnabled() {
        // The MongoDB switch wins whenever it is set. Otherwise the global integrations switch
        // decides, and that defaults to enabled.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.mongodb.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            return !PropertyUtils.getBooleanProperty(
                    "ixmevo.agent.trace.integrations.disable",
                    false);
        }
    }

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        // Only public build methods match. No action class is set, so all the work happens in the
        // span factory when build is called.
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();

        // com.mongodb.MongoClientOptions.Builder#build
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(MONGODB_CLASS_PREFIX != null
                                ? MONGODB_CLASS_PREFIX + ".com.mongodb.MongoClientOptions$Builder"
                                : "com.mongodb.MongoClientOptions$Builder"),
                        Pattern.compile("build"))
                        .setInstrumentOnLoad(false)
                        .setMethodModifiers(new int[]{Modifier.PUBLIC})
                        .setSpanFactory(MongoClientOptionsBuilderTraceableSpanFactory.class));

        return traceableConfigList;
    }

    public static class MongoClientOptionsBuilderTraceableSpanFactory implements TraceableSpanFactory {
        /**
         * Weak keys let builders be garbage-collected, and the synchronized wrapper covers
         * concurrent builds. add returns false for a builder already seen, so calling build twice
         * on one builder registers one listener, not two.
         */
        private static final Set<MongoClientOptions.Builder> LISTENED_BUILDERS =
                Collections.synchronizedSet(Collections.newSetFromMap(
                        new WeakHashMap<MongoClientOptions.Builder, Boolean>()));

        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer,
                                      String operationName, String serviceName,
                                      String className, String domainName, Object[] args) {
            // Add command listener to track all MongoDB requests
            MongoClientOptions.Builder mongoClientOptionsBuilder =
                    (MongoClientOptions.Builder) callee;
            // Each builder gets its own listener, and so its own span map.
            if (LISTENED_BUILDERS.add(mongoClientOptionsBuilder)) {
                mongoClientOptionsBuilder.addCommandListener(new TraceAwareCommandListener(tracer));
            }

            // Return a marker span which is not recorded
            return tracer.buildSpan(operationName).dontRecord().startActive(true).span();
        }
    }

    private static class TraceAwareCommandListener implements CommandListener {

        private final IxmevoTracer tracer;

        /**
         * Shared by the driver threads that deliver started and completed events. It holds only
         * commands that have started but not yet completed.
         */
        private final Map<Integer, IxmevoSpan> spanMap = new ConcurrentHashMap<Integer, IxmevoSpan>();

        private TraceAwareCommandListener(IxmevoTracer tracer) {
            this.tracer = tracer;
        }

        /**
         * The first two checks are substring matches on the uppercased name, and the rest are
         * exact matches. For example, "find" and "getMore" give READ, "insert" gives WRITE,
         * "delete" gives DELETE, and "aggregate" falls through to "".
         */
        private static String getOperationType(String commandName) {
            if (commandName.toUpperCase().contains("FIND")) {
                return "READ";
            } else if (commandName.toUpperCase().contains("GET")) {
                return "READ";
            } else if ("INSERT".equalsIgnoreCase(commandName)) {
                return "WRITE";
            } else if ("UPDATE".equalsIgnoreCase(commandName)) {
                return "WRITE";
            } else if ("DELETE".equalsIgnoreCase(commandName)) {
                return "DELETE";
            }
            return "";
        }

        @Override
        public void commandStarted(CommandStartedEvent event) {
            // The database name is used as the operation name. The span is not activated, so no
            // scope is left on the thread; commandSucceeded or commandFailed finishes it.
            IxmevoSpan span = tracer.buildSpan(event.getDatabaseName())
                    .withDomainName(MONGODB_DOMAIN_NAME)
                    .withClassName(MONGODB_CLASS_NAME)
                    .start();

            // Tag DB instance details
            span.setTag("db.type", "mongodb");
            span.setTag("db.instance", event.getDatabaseName());
            // Host and port come from the connection that carried this command.
            span.setTag("db.host", event.getConnectionDescription().getServerAddress().getHost());
            span.setTag("db.port", event.getConnectionDescription().getServerAddress().getPort());

            // Tag MongoDB specific details
            span.setTag("mongodb.database.name", event.getDatabaseName());
            // A command document's key named after the command holds the collection. For example,
            // {"find": "users"} gives "users". If that key is absent or not a string, the tag is "".
            BsonValue collectionValue = event.getCommand().get(event.getCommandName(), new BsonString(""));
            span.setTag("mongodb.collection.name", collectionValue.isString() ? collectionValue.asString().getValue() : "");
            // Uppercased for the tag and the interceptor calls, so "find" becomes "FIND".
            span.setTag("mongodb.command.name", event.getCommandName().toUpperCase());
            String command = event.getCommand().toJson();
            // Stored even when masked, so the completion handlers can still give the interceptor
            // the full command.
            span.putProperty(MONGODB_COMMAND_PROP_NAME, command);
            if (!MASK_MONGODB_COMMAND) {
                span.setTag("mongodb.command", command);
            }

            // Tag operation type
            span.setTag("operation.type", getOperationType(event.getCommandName()));

            // Add MongoDB vertex to the infra topology
            span.setTag("topology.vertex", true);

            // The succeeded and failed events carry the same request id, which is how they find
            // this span again.
            spanMap.put(event.getRequestId(), span);

            MongoDBInterceptorManager.onBeforeRequest(
                    event.getDatabaseName(), event.getCommandName().toUpperCase(), command);
        }

        @Override
        public void commandSucceeded(CommandSucceededEvent event) {
            // remove ensures each span is finished at most once. It returns null when no started
            // span is stored for this id, and then nothing is done.
            IxmevoSpan span = spanMap.remove(event.getRequestId());
            if (span != null) {
                span.finish();

                // The database name is read back from the tag set at start, and the command from
                // the property, so both still reach the interceptor when masking is on.
                MongoDBInterceptorManager.onAfterRequest(
                        (String) span.getTag("mongodb.database.name"),
                        event.getCommandName().toUpperCase(),
                        (String) span.getProperty(MONGODB_COMMAND_PROP_NAME));
            }
        }

        @Override
        public void commandFailed(CommandFailedEvent event) {
            IxmevoSpan span = spanMap.remove(event.getRequestId());
            if (span != null) {
                // The error is tagged before finish so that it is part of the finished span.
                span.tagError(event.getThrowable());
                span.finish();

                MongoDBInterceptorManager.onErrorRequest(
                        (String) span.getTag("mongodb.database.name"),
                        event.getCommandName().toUpperCase(),
                        (String) span.getProperty(MONGODB_COMMAND_PROP_NAME),
                        event.getThrowable());
            }
        }

    }

}
