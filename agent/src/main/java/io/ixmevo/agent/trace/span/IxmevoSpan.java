package io.ixmevo.agent.trace.span;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.thirdparty.io.opentracing.tag.Tag;
import io.ixmevo.agent.trace.IxmevoTracer;

import java.util.Map;

/**
 * A span reported as monitoring data of type Span. Tags are reported; properties and local
 * baggage stay in the process. Timestamps and the duration are in milliseconds.
 */
public interface IxmevoSpan extends Span, ApplicationAwareMonitoringData {

    @Override
    default String getType() {
        return "Span";
    }

    @Override
    IxmevoSpanContext context();

    IxmevoTracer getTracer();

    String getTraceId();

    String getTransactionId();

    /**
     * Null for a span without parent.
     */
    String getParentSpanId();

    long getThreadId();

    String getOperationName();

    @Override
    IxmevoSpan setOperationName(String operationName);

    String getServiceName();

    String getClassName();

    String getDomainName();

    long getStartTimestamp();

    /**
     * 0 until the span is finished.
     */
    long getFinishTimestamp();

    long getDuration();

    /**
     * True when no span was active on any thread when this span started.
     */
    boolean isLocalRoot();

    /**
     * True when no span of this thread was its parent (a root, or a parent on another thread).
     */
    boolean isThreadLocalRoot();

    boolean isEntryPoint();

    boolean isNewTraceEntry();

    @Override
    IxmevoSpan setTag(String key, String value);

    @Override
    IxmevoSpan setTag(String key, boolean value);

    @Override
    IxmevoSpan setTag(String key, Number value);

    IxmevoSpan setTag(String key, Object value);

    @Override
    default <T> IxmevoSpan setTag(Tag<T> tag, T value) {
        return setTag(tag.getKey(), (Object) value);
    }

    <T> T getTag(String key);

    /**
     * The live tag map: values stored in it (e.g. lists) may be changed in place.
     */
    Map<String, Object> getTags();

    <T> T getProperty(String key);

    void putProperty(String key, Object value);

    /**
     * Appends the value to the List property under the key, creating the list on first use.
     */
    void putPropertyToList(String key, Object value);

    <T> T removeProperty(String key);

    default <T> T getLocalBaggageItem(String key) {
        return context().getLocalBaggageItem(key);
    }

    default void setLocalBaggageItem(String key, Object value) {
        context().setLocalBaggageItem(key, value);
    }

    /**
     * Called by the span's creator once its tags are set; notifies the span listeners.
     */
    void initCompleted();

    default void tagError(Throwable error) {
        setTag("error", true);
        setTag("error.kind", error.getClass().getSimpleName());
        setTag("error.message", error.getMessage() != null ? error.getMessage() : "");
    }

}
