package io.ixmevo.agent.trace.instrument.serialization;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonAutoDetect;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonInclude;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.PropertyAccessor;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonFactory;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonGenerator;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonStreamContext;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.util.BufferRecycler;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.util.TextBuffer;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.BeanDescription;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.JsonSerializer;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializationConfig;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializationFeature;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializerProvider;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.module.SimpleModule;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.PropertyWriter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Serializes traced values (arguments, return values, local variables) to JSON. Fields of any
 * visibility are written and getters are not called, so serializing a value runs none of its
 * code. Null and empty values are left out, beans and maps deeper than MAX_DEPTH are cut, and
 * once MAX_SERIALIZED_SIZE characters are written no further fields are added.
 */
public final class SerializationHelper {

    private static final int MAX_DEPTH = 3;

    /**
     * A character count of the current serialization buffer, not bytes. The default is 65536.
     */
    private static final int MAX_SERIALIZED_SIZE = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.trace.instrumentation.serialization.maxsize", 64 * 1024);

    private static final int MAX_ERROR_MESSAGE_LENGTH = 100;

    private static final String FILTER_ID = "IXMEVO::DepthAwarePropertyFilter";

    /**
     * One mapper per thread, built lazily on first use in that thread.
     */
    private static final ThreadLocal<ObjectMapper> JSON_MAPPER = new ThreadLocal<ObjectMapper>() {
        @Override
        protected ObjectMapper initialValue() {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
            objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            objectMapper.setFilterProvider(
                    new SimpleFilterProvider().addFilter(FILTER_ID, new DepthLimitedPropertyFilter(MAX_DEPTH)));
            SimpleModule module = new SimpleModule();
            module.setSerializerModifier(new FilterIdSerializerModifier());
            objectMapper.registerModule(module);
            return objectMapper;
        }
    };

    /**
     * The writer of the serialization running on this thread; null at all other times.
     */
    private static final ThreadLocal<JsonTextWriter> CURRENT_JSON_WRITER = new ThreadLocal<JsonTextWriter>();

    private SerializationHelper() {
    }

    /**
     * InputStream and OutputStream values are not serialized; reading them would consume or block
     * them.
     */
    public static boolean shouldSkipValueFromSerialization(Object value) {
        return value instanceof InputStream || value instanceof OutputStream;
    }

    public static String serializeData(Object obj) throws IOException {
        ObjectMapper objectMapper = JSON_MAPPER.get();
        JsonFactory jsonFactory = objectMapper.getFactory();
        JsonTextWriter writer = new JsonTextWriter(jsonFactory._getBufferRecycler());
        CURRENT_JSON_WRITER.set(writer);
        try {
            objectMapper.writeValue(writer, obj);
            return writer.takeContent();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } finally {
            CURRENT_JSON_WRITER.remove();
        }
    }

    /**
     * Messages longer than 100 characters are cut to 96 characters plus " ...". A null message is
     * returned as null.
     */
    public static String generateSerializationErrorMessage(Throwable error) {
        String message = error.getMessage();
        if (message != null && message.length() > MAX_ERROR_MESSAGE_LENGTH) {
            return message.substring(0, MAX_ERROR_MESSAGE_LENGTH - 4) + " ...";
        }
        return message;
    }

    /**
     * Characters written so far by the serialization running on this thread, or 0 when none is
     * running.
     */
    private static int serializedSize() {
        JsonTextWriter writer = CURRENT_JSON_WRITER.get();
        return writer != null ? writer.buffer.size() : 0;
    }

    private static class DepthLimitedPropertyFilter extends SimpleBeanPropertyFilter {

        private final int maxDepth;

        private DepthLimitedPropertyFilter(int maxDepth) {
            this.maxDepth = maxDepth;
        }

        private static int computeDepth(JsonGenerator gen) {
            JsonStreamContext sc = gen.getOutputContext();
            int depth = -1;
            while (sc != null) {
                sc = sc.getParent();
                depth++;
            }
            return depth;
        }

        @Override
        public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider,
                                     PropertyWriter writer) throws Exception {
            if (serializedSize() < MAX_SERIALIZED_SIZE && computeDepth(gen) <= maxDepth) {
                writer.serializeAsField(pojo, gen, provider);
            } else if (!gen.canOmitFields()) {
                writer.serializeAsOmittedField(pojo, gen, provider);
            }
        }

    }

    /**
     * Puts the depth filter on bean and map serializers; others ignore filter ids.
     */
    private static class FilterIdSerializerModifier extends BeanSerializerModifier {

        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc,
                                                  JsonSerializer<?> serializer) {
            return serializer.withFilterId(FILTER_ID);
        }

        @Override
        public JsonSerializer<?> modifyMapSerializer(SerializationConfig config, MapType valueType,
                                                     BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return serializer.withFilterId(FILTER_ID);
        }

    }

    /**
     * A Writer backed by a Jackson TextBuffer. close and flush do nothing, so the text stays
     * available for takeContent after Jackson closes its target. TextBuffer declares IOException
     * (when its size limit is hit); it is passed through unchecked and unwrapped in serializeData.
     */
    private static final class JsonTextWriter extends Writer {

        private final TextBuffer buffer;

        private JsonTextWriter(BufferRecycler br) {
            this.buffer = new TextBuffer(br);
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            try {
                buffer.append(cbuf, off, len);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void write(int c) {
            try {
                buffer.append((char) c);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void write(String text, int off, int len) {
            try {
                buffer.append(text, off, len);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void flush() {
            // no-op
        }

        @Override
        public void close() {
            // no-op
        }

        private String takeContent() throws IOException {
            String result = buffer.contentsAsString();
            buffer.releaseBuffers();
            return result;
        }

    }

}
