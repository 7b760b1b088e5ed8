/*
 * Relays Kafka send callbacks (before, after and on error) to every KafkaInterceptor found on the
 * class path. The static list is filled once when the class initializes, and each relay method
 * walks it in insertion order. An interceptor that throws ends the loop, and the exception reaches
 * the caller, so later interceptors miss that callback.
 */
package io.ixmevo.agent.trace.integrations.kafka.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds Kafka interceptors and forwards each callback to all of them, in registration order.
 */
public final class KafkaInterceptorManager {

    /**
     * Filled when the class loads; copy-on-write lets callbacks iterate without locking.
     */
    private static final List<KafkaInterceptor> kafkaInterceptors = new CopyOnWriteArrayList<KafkaInterceptor>();

    static {
        // Runs during class initialization, so the very first relayed callback already sees the
        // discovered interceptors.
        addKafkaInterceptorsFromClassPath();
    }

    private KafkaInterceptorManager() {
    }

    public static void addKafkaInterceptorsFromClassPath() {
        Collection<KafkaInterceptor> kafkaInterceptors = InstanceDiscovery.instancesOf(KafkaInterceptor.class);
        // addAll keeps duplicates, so calling this method again appends the same interceptors a
        // second time, and each callback then reaches them twice.
        KafkaInterceptorManager.kafkaInterceptors.addAll(kafkaInterceptors);
    }

    public static void onBeforeSend(String topic, Integer partition, Object key, Object value) {
        for (KafkaInterceptor kafkaInterceptor : kafkaInterceptors) {
            kafkaInterceptor.onBeforeSend(topic, partition, key, value);
        }
    }

    public static void onAfterSend(String topic, Integer partition, long offset, Object key, Object value) {
        for (KafkaInterceptor kafkaInterceptor : kafkaInterceptors) {
            kafkaInterceptor.onAfterSend(topic, partition, offset, key, value);
        }
    }

    public static void onErrorSend(String topic, Integer partition, Object key, Object value, Throwable error) {
        for (KafkaInterceptor kafkaInterceptor : kafkaInterceptors) {
            kafkaInterceptor.onErrorSend(topic, partition, key, value, error);
        }
    }

}
