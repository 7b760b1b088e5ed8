/*
 * Round-trips a span context through the text-map codec. Injection writes x-ixmevo headers in
 * lower case, and the HTTP-headers codec reads them back after they are upper-cased and mixed with
 * an unrelated header. A carrier without a trace id gives null instead of a context.
 */
package io.ixmevo.agent.trace.codec.impl;

import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanContext;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TextMapIxmevoSpanContextCodecTest {

    @Test
    void headersInAnyCaseGiveBackTheInjectedContext() {
        Map<String, String> carrier = new HashMap<>();
        // The arguments are trace id, transaction id, span id and baggage, matching the getters
        // checked below; the last one is left null.
        new TextMapIxmevoSpanContextCodec().inject(
                new StandardIxmevoSpanContext("t", "x", "s", Collections.singletonMap("tenant", "t1"), null),
                new Map2TextMapAdapter(carrier));
        assertEquals("t", carrier.get("x-ixmevo-trace-id"));

        Map<String, String> headers = new HashMap<>();
        // Upper-casing every key and adding Accept checks that extraction matches header names
        // without regard to case and passes over headers it does not know.
        carrier.forEach((k, v) -> headers.put(k.toUpperCase(), v));
        headers.put("Accept", "*/*");
        IxmevoSpanContext extracted = new HttpHeadersIxmevoSpanContextCodec().extract(new Map2TextMapAdapter(headers));

        assertEquals("t", extracted.getTraceId());
        assertEquals("x", extracted.getTransactionId());
        assertEquals("s", extracted.getSpanId());
        assertEquals(Collections.singletonMap("tenant", "t1"), extracted.getBaggageItems());
    }

    @Test
    void aCarrierWithoutATraceIdGivesNoContext() {
        assertNull(new TextMapIxmevoSpanContextCodec()
                .extract(new Map2TextMapAdapter(Collections.singletonMap("accept", "*/*"))));
    }
}
