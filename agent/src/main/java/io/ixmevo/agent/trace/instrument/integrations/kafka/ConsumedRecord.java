/*
 * Keeps a snapshot of one polled Kafka record: its fields are read once in the constructor and
 * exposed through getters only.
 */
package io.ixmevo.agent.trace.instrument.integrations.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * What a polled record carried, as an element of the "trigger.data" tag (set only when records
 * are unmasked).
 */
public class ConsumedRecord {

    private final String topic;
    private final int partition;
    private final long offset;
    private final Object key;
    private final Object value;
    /**
     * Held as a primitive long, unlike the boxed, nullable timestamp of ProducedRecord.
     */
    private final long timestamp;

    public ConsumedRecord(ConsumerRecord<?, ?> consumerRecord) {
        this.topic = consumerRecord.topic();
        this.partition = consumerRecord.partition();
        this.offset = consumerRecord.offset();
        // Key and value are kept as the objects the record returned, so the tag shows whatever the
        // consumer deserialized.
        this.key = consumerRecord.key();
        this.value = consumerRecord.value();
        this.timestamp = consumerRecord.timestamp();
    }

    public String getTopic() {
        return topic;
    }

    public int getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
