package io.ixmevo.agent.trace.instrument.integrations.kafka;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.TextMap;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextCodec;
import io.ixmevo.agent.trace.codec.impl.TextMapIxmevoSpanContextCodec;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/**
 * Codec of Kafka record headers: the same keys as the TEXT_MAP codec, each value as UTF-8 bytes.
 * The producer side injects into the record's headers before it is sent; the consumer side
 * extracts from the headers of each polled record.
 */
public class KafkaHeadersIxmevoSpanContextCodec implements IxmevoSpanContextCodec<Headers> {

    public static final Format<Headers> FORMAT = new KafkaHeadersFormat();

    private final TextMapIxmevoSpanContextCodec textMapCodec = new TextMapIxmevoSpanContextCodec();

    @Override
    public Format<Headers> getFormat() {
        return FORMAT;
    }

    @Override
    public void inject(IxmevoSpanContext spanContext, Headers carrier) {
        textMapCodec.inject(spanContext, new HeadersTextMap(carrier));
    }

    @Override
    public IxmevoSpanContext extract(Headers carrier) {
        return textMapCodec.extract(new HeadersTextMap(carrier));
    }

    private static final class KafkaHeadersFormat implements Format<Headers> {

        @Override
        public String toString() {
            return "KAFKA_HEADERS";
        }

    }

    /**
     * A key put again replaces the earlier header of that key, so a record re-sent with the
     * headers of a consumed record carries only the new context.
     */
    private static final class HeadersTextMap implements TextMap {

        private final Headers headers;

        private HeadersTextMap(Headers headers) {
            this.headers = headers;
        }

        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            final Iterator<Header> headerIterator = headers.iterator();
            return new Iterator<Map.Entry<String, String>>() {
                @Override
                public boolean hasNext() {
                    return headerIterator.hasNext();
                }

                @Override
                public Map.Entry<String, String> next() {
                    Header header = headerIterator.next();
                    String value = header.value() != null ? new String(header.value(), StandardCharsets.UTF_8) : null;
                    return new AbstractMap.SimpleImmutableEntry<String, String>(header.key(), value);
                }
            };
        }

        @Override
        public void put(String key, String value) {
            headers.remove(key);
            headers.add(key, value.getBytes(StandardCharsets.UTF_8));
        }

    }

}
