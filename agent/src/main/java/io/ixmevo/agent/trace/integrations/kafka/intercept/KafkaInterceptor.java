package io.ixmevo.agent.trace.integrations.kafka.intercept;

/**
 * Kafka interceptor interface
 */
public interface KafkaInterceptor {

    /**
     * Callback invoked before a record is sent
     *
     * @param topic     Topic the record is sent to
     * @param partition Partition the record is sent to, null if not given
     * @param key       Key of the record
     * @param value     Value of the record
     */
    void onBeforeSend(String topic, Integer partition, Object key, Object value);

    /**
     * Callback invoked after a record is sent
     *
     * @param topic     Topic the record is sent to
     * @param partition Partition the record is written to (as given in the record when unknown)
     * @param offset    Offset of the record in the partition, -1 when unknown
     * @param key       Key of the record
     * @param value     Value of the record
     */
    void onAfterSend(String topic, Integer partition, long offset, Object key, Object value);

    /**
     * Callback invoked whenever sending a record failed
     *
     * @param topic     Topic the record is sent to
     * @param partition Partition the record is sent to, null if not given
     * @param key       Key of the record
     * @param value     Value of the record
     * @param error     Error object invoked
     */
    void onErrorSend(String topic, Integer partition, Object key, Object value, Throwable error);

}
