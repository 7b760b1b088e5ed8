/*
 * Holds a span's fixed trace, transaction and span ids together with two mutable baggage maps and
 * a sampling flag. Propagated baggage is kept in a private ConcurrentHashMap copy of the map
 * passed in. Local baggage instead reuses the caller's map when one is given, so a change made
 * through either reference is seen by both. The flag is volatile, so a value set on one thread is
 * visible to others without locking.
 */
package io.ixmevo.agent.trace.span.impl;

import io.ixmevo.agent.trace.span.IxmevoSpanContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandardIxmevoSpanContext implements IxmevoSpanContext {

    /**
     * The fields are package-private and final, so the ids cannot change after construction.
     */
    final String traceId;
    final String transactionId;
    final String spanId;
    final Map<String, String> baggageItems;
    final Map<String, Object> localBaggageItems;

    volatile boolean sampled;

    public StandardIxmevoSpanContext(String traceId,
                                      String transactionId,
                                      String spanId,
                                      Map<String, String> baggageItems,
                                      Map<String, Object> localBaggageItems) {
        this.traceId = traceId;
        this.transactionId = transactionId;
        this.spanId = spanId;
        if (baggageItems != null) {
            // The ConcurrentHashMap copy rejects null keys and values, so a passed map that
            // contains them throws NullPointerException here.
            this.baggageItems = new ConcurrentHashMap<String, String>(baggageItems);
        } else {
            this.baggageItems = new ConcurrentHashMap<String, String>();
        }
        if (localBaggageItems != null) {
            this.localBaggageItems = localBaggageItems;
        } else {
            this.localBaggageItems = new ConcurrentHashMap<String, Object>();
        }
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public Map<String, String> getBaggageItems() {
        // Returns the live map, so writes through it change this context's baggage.
        return baggageItems;
    }

    @Override
    public Iterable<Map.Entry<String, String>> baggageItems() {
        return baggageItems.entrySet();
    }

    @Override
    public String getBaggageItem(String key) {
        return baggageItems.get(key);
    }

    @Override
    public void setBaggageItem(String key, String value) {
        // A null key or value throws NullPointerException, because the map is always a
        // ConcurrentHashMap.
        baggageItems.put(key, value);
    }

    @Override
    public Map<String, Object> getLocalBaggageItems() {
        return localBaggageItems;
    }

    @Override
    public <T> T getLocalBaggageItem(String key) {
        // The cast is unchecked; a mismatched T only fails with ClassCastException where the
        // caller uses the result.
        return (T) localBaggageItems.get(key);
    }

    @Override
    public void setLocalBaggageItem(String key, Object value) {
        // How null keys or values are handled depends on the map in use: the default
        // ConcurrentHashMap rejects them, while a caller-supplied map follows its own rules.
        localBaggageItems.put(key, value);
    }

    @Override
    public boolean isSampled() {
        return sampled;
    }

    @Override
    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    @Override
    public String toString() {
        return "StandardIxmevoSpanContext{" +
                "traceId='" + traceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", spanId='" + spanId + '\'' +
                ", baggageItems=" + baggageItems +
                ", localBaggageItems=" + localBaggageItems +
                ", sampled=" + sampled +
                '}';
    }

}
