/*
 * Checks that injecting a span context into Kafka headers that already carry one replaces the
 * earlier context instead of adding to it. Headers under other keys are expected to stay as they
 * are.
 */
package io.ixmevo.agent.trace.integrations.kafka;

import io.ixmevo.agent.trace.instrument.integrations.kafka.KafkaHeadersIxmevoSpanContextCodec;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanContext;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KafkaHeadersIxmevoSpanContextCodecTest {

    @Test
    void aRecordSentOnWithConsumedHeadersCarriesOnlyTheNewContext() {
        KafkaHeadersIxmevoSpanContextCodec codec = new KafkaHeadersIxmevoSpanContextCodec();
        Headers headers = new RecordHeaders();
        headers.add("app", "a".getBytes(StandardCharsets.UTF_8));
        // This first inject plays the context of a consumed record whose headers are reused when
        // the record is sent on.
        codec.inject(new StandardIxmevoSpanContext("t1", "x1", "s1", Collections.emptyMap(), null), headers);

        codec.inject(new StandardIxmevoSpanContext("t2", "x2", "s2", Collections.singletonMap("tenant", "t"), null), headers);

        // Kafka Headers allow repeated keys, so a count of one shows the old span id header was
        // removed, not just hidden behind lastHeader.
        assertEquals(1, StreamSupport.stream(headers.headers("x-ixmevo-span-id").spliterator(), false).count());
        IxmevoSpanContext extracted = codec.extract(headers);
        assertEquals("t2", extracted.getTraceId());
        assertEquals("x2", extracted.getTransactionId());
        assertEquals("s2", extracted.getSpanId());
        // Only the second context's baggage comes back, and the first context's empty baggage
        // leaves no entry behind.
        assertEquals(Collections.singletonMap("tenant", "t"), extracted.getBaggageItems());
        // The unrelated "app" header survives the replacement.
        assertEquals("a", new String(headers.lastHeader("app").value(), StandardCharsets.UTF_8));
    }
}
