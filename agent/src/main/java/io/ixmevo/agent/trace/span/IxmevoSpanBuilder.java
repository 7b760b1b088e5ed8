package io.ixmevo.agent.trace.span;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringDataBuilder;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.thirdparty.io.opentracing.SpanContext;
import io.ixmevo.agent.thirdparty.io.opentracing.Tracer;
import io.ixmevo.agent.thirdparty.io.opentracing.tag.Tag;
import io.ixmevo.agent.trace.scope.IxmevoScope;

/**
 * Builder of IxmevoSpans. Start timestamps are given in microseconds, as in OpenTracing.
 */
public interface IxmevoSpanBuilder
        extends Tracer.SpanBuilder, ApplicationAwareMonitoringDataBuilder<IxmevoSpan, IxmevoSpanBuilder> {

    IxmevoSpanBuilder withDomainName(String domainName);

    IxmevoSpanBuilder withClassName(String className);

    /**
     * A value without text is ignored.
     */
    IxmevoSpanBuilder withServiceName(String serviceName);

    IxmevoSpanBuilder withTraceId(String traceId);

    IxmevoSpanBuilder withTransactionId(String transactionId);

    IxmevoSpanBuilder withSpanId(String spanId);

    IxmevoSpanBuilder withSpanOrder(long spanOrder);

    IxmevoSpanBuilder withProperty(String key, Object value);

    IxmevoSpanBuilder withTag(String key, Object value);

    @Override
    IxmevoSpanBuilder withTag(String key, String value);

    @Override
    IxmevoSpanBuilder withTag(String key, boolean value);

    @Override
    IxmevoSpanBuilder withTag(String key, Number value);

    @Override
    default <T> IxmevoSpanBuilder withTag(Tag<T> tag, T value) {
        return withTag(tag.getKey(), (Object) value);
    }

    @Override
    IxmevoSpanBuilder withStartTimestamp(long microseconds);

    @Override
    IxmevoSpanBuilder asChildOf(SpanContext parent);

    @Override
    IxmevoSpanBuilder asChildOf(Span parent);

    @Override
    IxmevoSpanBuilder addReference(String referenceType, SpanContext referencedContext);

    @Override
    IxmevoSpanBuilder ignoreActiveSpan();

    /**
     * The span is not kept by the span recorder and is flagged "IXMEVO::WAS_NOT_RECORDED".
     */
    IxmevoSpanBuilder dontRecord();

    /**
     * Marks the span as entry point (it gets its own invocation); with newTraceEntry it also
     * starts a new trace.
     */
    IxmevoSpanBuilder entryPoint(boolean newTraceEntry);

    default IxmevoSpanBuilder entryPoint() {
        return entryPoint(false);
    }

    @Override
    IxmevoScope startActive(boolean finishSpanOnClose);

    @Override
    IxmevoSpan start();

    @Override
    @Deprecated
    IxmevoSpan startManual();

}
