package io.ixmevo.agent.trace.instrument.integrations.kafka;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * What a sent record carried, as the value of the "kafka.produced.record" tag (set only when
 * records are unmasked).
 */
public class ProducedRecord {

    private final String topic;
    private final Integer partition;
    private final Object key;
    private final Object value;
    private final Long timestamp;

    public ProducedRecord(ProducerRecord<?, ?> producerRecord) {
        this.topic = producerRecord.topic();
        this.partition = producerRecord.partition();
        this.key = producerRecord.key();
        this.value = producerRecord.value();
        this.timestamp = producerRecord.timestamp();
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Null when the record names no partition.
     */
    public Integer getPartition() {
        return partition;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Null when the record names no timestamp.
     */
    public Long getTimestamp() {
        return timestamp;
    }

}
