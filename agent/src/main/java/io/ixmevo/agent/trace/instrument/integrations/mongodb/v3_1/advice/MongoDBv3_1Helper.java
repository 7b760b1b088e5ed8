/*
 * Builds, tags and finishes spans for MongoDB 3.x command events, and notifies
 * MongoDBInterceptorManager around each command. createAndStartSpan runs on the started event. It
 * sets connection, database, collection, command and operation tags, and stores the command JSON
 * as a span property. The finishSpan overloads run on the succeeded or failed event for the same
 * request. They read the database tag and command property back from the span, so they rely on a
 * span created here.
 */
package io.ixmevo.agent.trace.instrument.integrations.mongodb.v3_1.advice;

import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper;
import io.ixmevo.agent.trace.integrations.mongodb.intercept.MongoDBInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import org.bson.BsonString;
import org.bson.BsonValue;

import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.DB_HOST;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.DB_INSTANCE;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.DB_PORT;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.DB_TYPE;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.MONGODB_COLLECTION_NAME;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.MONGODB_COMMAND;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.MONGODB_COMMAND_NAME;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.MongoDBTags.MONGODB_DATABASE_NAME;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper.MONGODB_CLASS_NAME;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper.MONGODB_DB_TYPE;
import static io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper.MONGODB_DOMAIN_NAME;

public final class MongoDBv3_1Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBv3_1Helper.class);

    private MongoDBv3_1Helper() {
    }

    public static IxmevoSpan createAndStartSpan(IxmevoTracer tracer, CommandStartedEvent event) {
        // The span is named after the database. The scope closed in finally only covers tagging;
        // the span stays open until finishSpan calls finish().
        IxmevoScope scope = tracer.buildSpan(event.getDatabaseName()).withDomainName(MONGODB_DOMAIN_NAME)
                .withClassName(MONGODB_CLASS_NAME).startActive(false);
        try {
            IxmevoSpan span = scope.span();
            span.setTag(DB_TYPE, MONGODB_DB_TYPE);
            span.setTag(DB_INSTANCE, event.getDatabaseName());
            span.setTag(DB_HOST, event.getConnectionDescription().getServerAddress().getHost());
            span.setTag(DB_PORT, event.getConnectionDescription().getServerAddress().getPort());

            span.setTag(MONGODB_DATABASE_NAME, event.getDatabaseName());
            // The field named after the command holds the collection name. For example, {"find":
            // "users", ...} gives "users". If that field is absent
            // or not a string, the tag is an empty string.
            BsonValue collectionName = event.getCommand().get(event.getCommandName(), new BsonString(""));
            span.setTag(MONGODB_COLLECTION_NAME, collectionName.isString() ? collectionName.asString().getValue() : "");
            span.setTag(MONGODB_COMMAND_NAME, StringUtils.toUpperCase(event.getCommandName()));

            // The JSON is always kept as a property so that finishSpan can pass it to the
            // interceptors. The visible tag is written only when masking is off.
            String command = event.getCommand().toJson();
            span.putProperty(MongoDBHelper.MONGODB_COMMAND_PROP_NAME, command);
            if (!MongoDBHelper.MASK_MONGODB_COMMAND) {
                span.setTag(MONGODB_COMMAND, command);
            }

            // For example, find gives READ, delete gives DELETE, and aggregate gives an empty
            // string.
            span.setTag("operation.type", MongoDBHelper.getOperationType(event.getCommandName()));
            // Led to generation of topology vertex
            span.setTag("topology.vertex", true);

            // Receives the upper-cased command name, the same form the finish methods pass, so
            // interceptors see matching names across the before, after and error calls.
            MongoDBInterceptorManager.onBeforeRequest(event.getDatabaseName(),
                    StringUtils.toUpperCase(event.getCommandName()), command);
            return span;
        } finally {
            scope.close();
        }
    }

    /**
     * Finishes the span, then notifies interceptors. The database name comes from the span tag and
     * the command JSON from the span property set at start.
     */
    public static void finishSpan(IxmevoSpan span, CommandSucceededEvent event) {
        span.finish();
        MongoDBInterceptorManager.onAfterRequest((String) span.getTag(MONGODB_DATABASE_NAME),
                StringUtils.toUpperCase(event.getCommandName()),
                (String) span.getProperty(MongoDBHelper.MONGODB_COMMAND_PROP_NAME));
    }

    /**
     * A null throwable skips error tagging, but onErrorRequest is still called after finish() and
     * passed that null.
     */
    public static void finishSpan(IxmevoSpan span, CommandFailedEvent event) {
        if (event.getThrowable() != null) {
            span.tagError(event.getThrowable());
        }
        span.finish();

        MongoDBInterceptorManager.onErrorRequest((String) span.getTag(MONGODB_DATABASE_NAME),
                StringUtils.toUpperCase(event.getCommandName()),
                (String) span.getProperty(MongoDBHelper.MONGODB_COMMAND_PROP_NAME),
                event.getThrowable());
    }

}
