/*
 * Instruments Kafka producer send and consumer poll so that each sent record carries the sending
 * span's context in its headers, and each poll records links back to the spans that produced its
 * records. getTraceableConfigs returns two configurations, each naming a span factory and an
 * action class. The send span is left open: the send action swaps the caller's callback for a
 * TraceAwareCallback that finishes it when the send completes. The poll span finishes with its
 * scope after onAfter has tagged topics and incoming links. KafkaInterceptorManager is notified
 * before each send and again on its completion or failure.
 */
package io.ixmevo.agent.trace.instrument.integrations.kafka;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.kafka.intercept.KafkaInterceptorManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.core.logger.LoggerFactory;

/**
 * The raw ProducerRecord, ConsumerRecords and ConsumerRecord types are used throughout, so casts
 * and tag values would otherwise warn.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class KafkaTraceableConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaTraceableConfigProvider.class);

    private static final String KAFKA_DOMAIN_NAME = "Stream";
    private static final String KAFKA_CLASS_NAME = "Kafka";

    // Read once when the class initializes and false by default. When true, copies of whole
    // records are attached to send and poll spans as tags.
    private static final boolean UNMASK_RECORD =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.kafka.record.unmask",
                    false);

    // Null when the property is unset. When set, it is joined with a dot in front of the class
    // patterns, so "shaded" gives "shaded.org.apache.kafka.clients.producer.KafkaProducer".
    private static final String KAFKA_CLASS_PREFIX =
            PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.kafka.class.prefix");

    @Override
    public boolean isEnabled() {
        // The Kafka-specific switch wins whenever it is set either way. Only when it is absent
        // does the global integrations switch decide, and that defaults to enabled. For example,
        // kafka.disable=false with integrations.disable=true leaves Kafka enabled.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.kafka.disable");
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
        // The send entry matches only the (ProducerRecord, Callback) overload, which fixes the
        // argument positions the action reads. setUpdateArguments(true) goes with the action's
        // callContext.setArg call that swaps in the wrapping callback. The poll entry matches only
        // private methods named poll.
        List<TraceableConfig> traceableConfigList = new ArrayList<TraceableConfig>();
        // org.apache.kafka.clients.producer.KafkaProducer#send
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(KAFKA_CLASS_PREFIX != null
                                ? KAFKA_CLASS_PREFIX + ".org.apache.kafka.clients.producer.KafkaProducer"
                                : "org.apache.kafka.clients.producer.KafkaProducer"),
                        Pattern.compile("send"))
                        .setArgumentsSignaturePattern("org.apache.kafka.clients.producer.ProducerRecord,"
                                + "org.apache.kafka.clients.producer.Callback")
                        .setInstrumentOnLoad(false)
                        .setDomainName(KAFKA_DOMAIN_NAME)
                        .setClassName(KAFKA_CLASS_NAME)
                        .setOperationName("send")
                        .setMethodModifiers(new int[]{Modifier.PUBLIC})
                        .setSpanFactory(KafkaSendTraceableSpanFactory.class)
                        .setAction(KafkaSendTraceableAction.class)
                        .setUpdateArguments(true));
        // org.apache.kafka.clients.consumer.KafkaConsumer#poll
        traceableConfigList.add(
                new TraceableConfig(
                        Pattern.compile(KAFKA_CLASS_PREFIX != null
                                ? KAFKA_CLASS_PREFIX + ".org.apache.kafka.clients.consumer.KafkaConsumer"
                                : "org.apache.kafka.clients.consumer.KafkaConsumer"),
                        Pattern.compile("poll"))
                        .setInstrumentOnLoad(false)
                        .setDomainName(KAFKA_DOMAIN_NAME)
                        .setClassName(KAFKA_CLASS_NAME)
                        .setOperationName("poll")
                        .setMethodModifiers(new int[]{Modifier.PRIVATE})
                        .setSpanFactory(KafkaPollTraceableSpanFactory.class)
                        .setAction(KafkaPollTraceableAction.class));
        return traceableConfigList;
    }

    // Builds the send span from the names passed in. The action later renames it to the record's
    // topic.
    public static class KafkaSendTraceableSpanFactory implements TraceableSpanFactory {
        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer,
                                      String operationName, String serviceName, String className,
                                      String domainName, Object[] args) {
            // Activated, but not finished when its scope closes: TraceAwareCallback finishes it
            // when the send completes, or onError when send throws.
            return tracer.buildSpan(operationName)
                    .withDomainName(domainName).withClassName(className)
                    .withServiceName(serviceName).startActive(false).span();
        }
    }

    // onBefore prepares the record and span before send runs. onError covers the case where send
    // throws, because the callback that normally finishes the span then never runs.
    public static class KafkaSendTraceableAction implements TraceableAction {
        @Override
        public void onBefore(CallContext callContext, IxmevoSpan span, Object callee, Object[] args) {
            // These casts rely on the arguments signature pattern, which limits matches to
            // (ProducerRecord, Callback). The callback may be null, and TraceAwareCallback checks
            // for that.
            ProducerRecord producerRecord = (ProducerRecord) args[0];
            Callback callback = (Callback) args[1];

            // Inject context into Kafka headers
            span.getTracer().inject(span.context(), KafkaHeadersIxmevoSpanContextCodec.FORMAT,
                    producerRecord.headers());

            // Tag operation name
            String topicName = producerRecord.topic();
            // When the topic is null or empty, the operation name stays as the configured "send".
            if (StringUtils.hasValue(topicName)) {
                span.setOperationName(topicName);
                span.setTag("kafka.topic.name", topicName);
            }

            // Tag partition
            Integer topicPartition = producerRecord.partition();
            // The partition is null when the record does not name one, and then no tag is set
            // here. The completion path reports the partition the send actually used.
            if (topicPartition != null) {
                span.setTag("kafka.topic.partition", topicPartition);
            }

            // Tag record if unmasking is enabled
            if (UNMASK_RECORD) {
                // Only with unmasking enabled does the record content go into a tag. Otherwise the
                // span carries metadata only.
                span.setTag("kafka.produced.record", new ProducedRecord(producerRecord));
            }

            // Tag trace links
            span.setTag("trace.links", Arrays.asList(span.getId()));

            // Tag operation type
            span.setTag("operation.type", "WRITE");

            // Add Kafka vertex to the infra topology
            span.setTag("topology.vertex", true);

            // Wrap the callback so the span is finished when the send completes
            callContext.setArg(1, new TraceAwareCallback(span, producerRecord, callback));

            // The interceptor sees the record's own partition here, which may be null. The
            // completion path reports metadata's partition instead.
            KafkaInterceptorManager.onBeforeSend(producerRecord.topic(), producerRecord.partition(),
                    producerRecord.key(), producerRecord.value());
        }

        /**
         * The factory started this span without finishing it on scope close, so without this call
         * a failed send would leave the span open.
         */
        @Override
        public void onError(IxmevoSpan span, Object callee, Throwable error) {
            // send threw (e.g. the serializer refused the record), so the callback never runs
            span.finish();
        }
    }

    // Unlike the send span, this one needs no callback, because all its tags are known once poll
    // returns.
    public static class KafkaPollTraceableSpanFactory implements TraceableSpanFactory {
        @Override
        public IxmevoSpan createSpan(CallContext callContext, Object callee, IxmevoTracer tracer,
                                      String operationName, String serviceName, String className,
                                      String domainName, Object[] args) {
            // Activated and finished when its scope closes, unlike the send span.
            return tracer.buildSpan(operationName)
                    .withDomainName(domainName).withClassName(className)
                    .withServiceName(serviceName).startActive(true).span();
        }
    }

    // One pass over the returned records gathers distinct topics, optional record copies, and span
    // ids from contexts found in the headers. The span is then tagged as the READ side of the
    // links the send action wrote.
    public static class KafkaPollTraceableAction implements TraceableAction {
        @Override
        public void onAfter(CallContext callContext, IxmevoSpan span, Object callee, Object returnValue) {
            // Assumes poll returned a ConsumerRecords instance.
            ConsumerRecords consumerRecords = (ConsumerRecords) returnValue;
            Iterator<ConsumerRecord> iter = consumerRecords.iterator();
            List<String> traceLinks = new ArrayList<String>();
            // A null list stands for masking, and the loop checks it instead of re-reading the
            // flag.
            List<ConsumedRecord> consumedRecords = UNMASK_RECORD ? new ArrayList<ConsumedRecord>() : null;

            // Deduplicates topics. For example, three records from "orders" and one from
            // "payments" give {orders, payments}, size 2, so the operation name stays "poll".
            Set<String> topics = new HashSet<String>();
            while (iter.hasNext()) {
                ConsumerRecord consumerRecord = iter.next();

                topics.add(consumerRecord.topic());

                if (consumedRecords != null) {
                    consumedRecords.add(new ConsumedRecord(consumerRecord));
                }

                // Extract context from Kafka headers
                IxmevoSpanContext spanContext = span.getTracer().extract(KafkaHeadersIxmevoSpanContextCodec.FORMAT,
                        consumerRecord.headers());
                // A record whose headers hold no context, or a context without a span id, adds no
                // link.
                if (spanContext != null) {
                    String spanId = spanContext.getSpanId();
                    if (StringUtils.hasValue(spanId)) {
                        // Tag trace links
                        traceLinks.add(spanId);
                    }
                }
            }

            // Use the topic as operation name if there is only one
            if (topics.size() == 1) {
                // For example, records only from "orders" rename the span to "orders". An empty
                // poll has no topics and keeps "poll".
                span.setOperationName(topics.iterator().next());
            }
            // Always set, even as an empty list when nothing was polled or no record carried
            // context.
            span.setTag("trace.links.incoming", traceLinks);

            // Tag consumed messages
            if (consumedRecords != null) {
                span.setTag("trigger.data", consumedRecords);
            }

            // Tag operation type
            span.setTag("operation.type", "READ");
            // Tag trigger domain, class, and operations
            span.setTag("trigger.domainName", KAFKA_DOMAIN_NAME);
            span.setTag("trigger.className", KAFKA_CLASS_NAME);
            // The set of topics seen. It is empty after an empty poll.
            span.setTag("trigger.operationNames", topics);
        }
    }

    // Wraps the caller's callback so the send span is tagged and finished before the interceptor
    // is told the outcome and before the caller's callback runs.
    private static class TraceAwareCallback implements Callback {

        private final IxmevoSpan span;

        private final ProducerRecord producerRecord;

        private final Callback callback;

        private TraceAwareCallback(IxmevoSpan span, ProducerRecord producerRecord, Callback callback) {
            this.span = span;
            this.producerRecord = producerRecord;
            this.callback = callback;
        }

        @Override
        public void onCompletion(RecordMetadata metadata, Exception exception) {

            // No offset tag is set when metadata is null or carries no offset.
            if (metadata != null && metadata.hasOffset()) {
                span.setTag("kafka.topic.partition.offset", metadata.offset());
            }

            if (exception != null) {
                span.tagError(exception);
            }

            // Finishing here, before the interceptor and the caller's callback, keeps their work
            // out of the span's duration.
            span.finish();

            if (exception != null) {
                KafkaInterceptorManager.onErrorSend(producerRecord.topic(), producerRecord.partition(),
                        producerRecord.key(), producerRecord.value(), exception);
            } else if (metadata != null) {
                // On success, the partition and offset come from the broker's metadata rather than
                // from the record.
                KafkaInterceptorManager.onAfterSend(producerRecord.topic(), metadata.partition(), metadata.offset(),
                        producerRecord.key(), producerRecord.value());
            } else {
                // With neither an exception nor metadata, the record's own partition is reported,
                // possibly null, and the offset is -1.
                KafkaInterceptorManager.onAfterSend(producerRecord.topic(), producerRecord.partition(), -1L,
                        producerRecord.key(), producerRecord.value());
            }

            // Invoke the real callback at last
            if (callback != null) {
                // Gets the original arguments unchanged. A send made without a callback has
                // nothing to invoke here.
                callback.onCompletion(metadata, exception);
            }

        }
    }

}
