package io.ixmevo.agent.trace.codec.impl;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.TextMap;

import java.util.Locale;

/**
 * Codec of the HTTP_HEADERS format: the same keys as the TEXT_MAP codec. Header names carry no
 * case, so extracted baggage keys are lower case.
 */
public class HttpHeadersIxmevoSpanContextCodec extends TextMapIxmevoSpanContextCodec {

    @Override
    public Format<TextMap> getFormat() {
        return Format.Builtin.HTTP_HEADERS;
    }

    @Override
    protected String getBaggageKey(String carrierBaggageKey) {
        return carrierBaggageKey.toLowerCase(Locale.ROOT);
    }

}
