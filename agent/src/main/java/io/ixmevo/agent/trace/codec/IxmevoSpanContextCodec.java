package io.ixmevo.agent.trace.codec;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;

/**
 * Writes a span context into, and reads it from, a carrier of one format. The tracer keeps one
 * codec per format; codecs are discovered through META-INF/services.
 *
 * @param <C> carrier type of the format
 */
public interface IxmevoSpanContextCodec<C> {

    Format<C> getFormat();

    void inject(IxmevoSpanContext spanContext, C carrier);

    /**
     * Returns null when the carrier holds no trace id.
     */
    IxmevoSpanContext extract(C carrier);

}
