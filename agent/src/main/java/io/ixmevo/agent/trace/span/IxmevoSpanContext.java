package io.ixmevo.agent.trace.span;

import io.ixmevo.agent.thirdparty.io.opentracing.SpanContext;

import java.util.Map;

/**
 * Context of an IxmevoSpan: the ids that travel with the trace, baggage that is propagated to
 * children and other processes, and local baggage that stays in this process.
 */
public interface IxmevoSpanContext extends SpanContext {

    String getTraceId();

    String getTransactionId();

    String getSpanId();

    Map<String, String> getBaggageItems();

    String getBaggageItem(String key);

    void setBaggageItem(String key, String value);

    Map<String, Object> getLocalBaggageItems();

    <T> T getLocalBaggageItem(String key);

    void setLocalBaggageItem(String key, Object value);

    boolean isSampled();

    void setSampled(boolean sampled);

    @Override
    default String toTraceId() {
        return getTraceId();
    }

    @Override
    default String toSpanId() {
        return getSpanId();
    }

}
