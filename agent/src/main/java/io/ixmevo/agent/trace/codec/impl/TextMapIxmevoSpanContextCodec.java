/*
 * Turns a span context into text key/value pairs and back: inject writes the fixed id keys and one
 * prefixed entry per baggage item, while extract reads every carrier entry once and keeps only the
 * recognised keys. Subclasses can change how extracted baggage keys are named by overriding
 * getBaggageKey.
 */
package io.ixmevo.agent.trace.codec.impl;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.TextMap;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextCodec;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Codec of the TEXT_MAP format: the trace, transaction and span ids under the
 * IxmevoSpanContextKeys names, and each baggage item under "x-ixmevo-baggage-" plus its key.
 * The id keys are matched ignoring case. A carrier without a trace id holds no context.
 */
public class TextMapIxmevoSpanContextCodec implements IxmevoSpanContextCodec<TextMap> {

    /**
     * This prefix is all lower case, so extract can compare it with the lowercased carrier key.
     */
    private static final String BAGGAGE_PREFIX = IxmevoSpanContextKeys.PREFIX + "baggage-";

    @Override
    public Format<TextMap> getFormat() {
        return Format.Builtin.TEXT_MAP;
    }

    /**
     * Ids that are null are left out.
     */
    @Override
    public void inject(IxmevoSpanContext spanContext, TextMap carrier) {
        putIfNotNull(carrier, IxmevoSpanContextKeys.TRACE_ID.getName(), spanContext.getTraceId());
        putIfNotNull(carrier, IxmevoSpanContextKeys.TRANSACTION_ID.getName(), spanContext.getTransactionId());
        putIfNotNull(carrier, IxmevoSpanContextKeys.SPAN_ID.getName(), spanContext.getSpanId());
        for (Map.Entry<String, String> e : spanContext.getBaggageItems().entrySet()) {
            carrier.put(BAGGAGE_PREFIX + e.getKey(), e.getValue());
        }
    }

    private static void putIfNotNull(TextMap carrier, String key, String value) {
        if (value != null) {
            carrier.put(key, value);
        }
    }

    @Override
    public IxmevoSpanContext extract(TextMap carrier) {
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        Map<String, String> baggageItems = new HashMap<String, String>();
        // If a carrier repeats an id key, the last entry seen wins.
        for (Map.Entry<String, String> e : carrier) {
            // Only the copy used for matching is lowercased. The baggage key at 534 is cut from
            // the original key, so "X-Ixmevo-Baggage-User" yields "User" unless getBaggageKey
            // changes it.
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (IxmevoSpanContextKeys.TRACE_ID.getName().equals(key)) {
                traceId = e.getValue();
            } else if (IxmevoSpanContextKeys.TRANSACTION_ID.getName().equals(key)) {
                transactionId = e.getValue();
            } else if (IxmevoSpanContextKeys.SPAN_ID.getName().equals(key)) {
                spanId = e.getValue();
            } else if (key.startsWith(BAGGAGE_PREFIX) && e.getValue() != null) {
                baggageItems.put(getBaggageKey(e.getKey().substring(BAGGAGE_PREFIX.length())), e.getValue());
            }
        }
        // Any transaction id, span id or baggage already read is discarded when the trace id is
        // missing.
        if (traceId == null) {
            return null;
        }
        // The transaction and span ids may still be null here when the carrier lacked them.
        return new StandardIxmevoSpanContext(traceId, transactionId, spanId, baggageItems, null);
    }

    /**
     * The baggage key as found in the carrier.
     */
    protected String getBaggageKey(String carrierBaggageKey) {
        return carrierBaggageKey;
    }

}
