/*
 * Implements the shared work of traced method calls. beforeInvocation opens a span, pushes it on a
 * per-thread stack and can attach a line-trace strategy, an action, a long-run timer and argument
 * tags. afterInvocation or onInvocationError later settle these against the tracer's active scope
 * and pop the stack. lineReached feeds each executed line to the strategy stored on the active
 * span. Values become either ValueInfo wrappers or JSON from a per-thread ObjectMapper whose
 * filter caps nesting depth and output size. A per-thread guard makes every entry point skip its
 * tracing work while another one is running on that thread.
 */
package io.ixmevo.agent.trace.instrument.internal.invocation;

import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonAutoDetect;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonInclude;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.PropertyAccessor;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonFactory;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonGenerator;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonParser;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonStreamContext;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.util.BufferRecycler;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.util.TextBuffer;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.BeanDescription;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.DeserializationFeature;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.JavaType;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.JsonSerializer;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializationConfig;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializationFeature;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializerProvider;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.module.SimpleModule;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.PropertyWriter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.ArrayType;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.CollectionLikeType;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.CollectionType;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.MapLikeType;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.type.MapType;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.TraceableInterceptor;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.config.TraceableLineMode;
import io.ixmevo.agent.trace.instrument.internal.SequencialLineTraceIxmevoSpanCallback;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.ArgInfo;
import io.ixmevo.agent.trace.instrument.value.LineInfo;
import io.ixmevo.agent.trace.instrument.value.LocalVariableInfo;
import io.ixmevo.agent.trace.instrument.value.ReturnValueInfo;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;
import io.ixmevo.agent.trace.instrument.value.TraceableValueType;
import io.ixmevo.agent.trace.instrument.value.ValueInfo;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.scope.IxmevoScopeManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanCallback;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceInterceptorSupport {
    private TraceInterceptorSupport() {
    }

    /**
     * Deepest level at which the filter still writes bean fields. computeDepth counts parent links
     * up from the output context. A field of the top-level object sits in an object context whose
     * parent is the root, which gives 1. Fields are therefore written for that object and two
     * further nested object or array levels, and deeper ones are omitted.
     */
    private static final int MAX_DEPTH = 3;
    /**
     * Character budget for one serializeToJson call, read from the named property with a default
     * of 65536. Before each property or element, the filter compares it with what the current
     * writer has already buffered. Once the limit is reached, later properties and elements are
     * dropped, but already-open objects and arrays are still closed. A single large value written
     * just before a check can still push the total past the limit.
     */
    private static final int MAX_SERIALIZED_SIZE = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.trace.instrumentation.serialization.maxsize", 64 * 1024); // 64 KB
    /**
     * Longest error text kept in an ERROR entry; summarizeError shows how longer messages are cut.
     */
    private static final int MAX_ERROR_MESSAGE_LENGTH = 100;
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceableInterceptor.class);

    /**
     * Shared scheduler for long-run timers, sized to the processor count. Its threads are daemons,
     * so timers still pending when the application ends do not keep the JVM alive.
     */
    private static final ScheduledExecutorService LONG_RUN_EXECUTOR = Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                private final ThreadFactory delegate = Executors.defaultThreadFactory();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = delegate.newThread(r);
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Jackson property filter, registered under FILTER_ID. Every serializer tagged by
     * FilterIdSerializerModifier consults it before writing a field or element. It drops content
     * that lies deeper than maxDepth or that arrives after the current writer already holds
     * MAX_SERIALIZED_SIZE characters.
     */
    private static class DepthLimitedPropertyFilter extends SimpleBeanPropertyFilter {

        /**
         * The filter provider set up in JSON_MAPPER and every withFilterId call must use this same
         * id, or Jackson cannot resolve the filter for a tagged serializer.
         */
        private static final String FILTER_ID = "IXMEVO::DepthAwarePropertyFilter";

        /**
         * Largest depth, as computed by computeDepth, at which fields are still written;
         * JSON_MAPPER passes MAX_DEPTH.
         */
        private final int maxDepth;

        private DepthLimitedPropertyFilter(int maxDepth) {
            this.maxDepth = maxDepth;
        }

        /**
         * Returns the number of contexts above the generator's current one, so the root context
         * gives 0 and each open object or array adds 1. The count starts at -1 because the first
         * step only moves off the current context.
         */
        private int computeDepth(PropertyWriter writer, JsonGenerator jgen) {
            JsonStreamContext sc = jgen.getOutputContext();
            int depth = -1;
            while (sc != null) {
                sc = sc.getParent();
                depth++;
            }
            return depth;
        }

        /**
         * Writes one bean field when there is still room and the field is no deeper than maxDepth.
         * Otherwise, and also when writing the field throws, it emits an omitted-field marker for
         * formats that cannot leave fields out, and nothing for JSON, which can. Catching the
         * failure here keeps it to one field instead of aborting the whole value.
         */
        public void serializeWithDepthLimit(Object pojo, JsonGenerator gen, SerializerProvider provider,
                                            PropertyWriter writer)
                throws Exception {
            // The size check comes first, so a full buffer stops output whatever the depth.
            final int currentSerializedDataSize = serializedSize();
            if (currentSerializedDataSize >= MAX_SERIALIZED_SIZE) {
                if (!gen.canOmitFields()) {
                    writer.serializeAsOmittedField(pojo, gen, provider);
                }
                return;
            }
            int depth = computeDepth(writer, gen);
            if (depth <= maxDepth) {
                try {
                    writer.serializeAsField(pojo, gen, provider);
                } catch (Throwable t) {
                    if (!gen.canOmitFields()) {
                        writer.serializeAsOmittedField(pojo, gen, provider);
                    }
                }
            } else {
                if (!gen.canOmitFields()) {
                    writer.serializeAsOmittedField(pojo, gen, provider);
                }
            }
        }

        /**
         * Element counterpart of serializeWithDepthLimit. Elements past the size budget or deeper
         * than maxDepth are dropped without any marker. Unlike fields, a failure while writing an
         * element is not caught here. It propagates out of serializeToJson, and the caller then
         * records the whole value as an ERROR entry.
         */
        public void serializeElementWithDepthLimit(Object pojo, JsonGenerator gen, SerializerProvider provider,
                                                   PropertyWriter writer)
                throws Exception {
            if (serializedSize() >= MAX_SERIALIZED_SIZE) {
                return;
            }
            int depth = computeDepth(writer, gen);
            if (depth <= maxDepth) {
                super.serializeAsElement(pojo, gen, provider, writer);
            }
        }

        /**
         * Size-gated versions of the base include checks. Once the budget is used up they reject
         * everything; otherwise the SimpleBeanPropertyFilter decision stands.
         */
        protected boolean shouldIncludeProperty(BeanPropertyWriter writer) {
            if (serializedSize() >= MAX_SERIALIZED_SIZE) {
                return false;
            }
            return super.include(writer);
        }

        protected boolean shouldIncludeWriter(PropertyWriter writer) {
            if (serializedSize() >= MAX_SERIALIZED_SIZE) {
                return false;
            }
            return super.include(writer);
        }

        protected boolean shouldIncludeElement(Object elementValue) {
            if (serializedSize() >= MAX_SERIALIZED_SIZE) {
                return false;
            }
            return super.includeElement(elementValue);
        }

        /**
         * Jackson calls these hooks for each property and element of a filtered serializer; they
         * forward to the depth- and size-aware methods above.
         */
        @Override
        public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider,
                                     PropertyWriter writer) throws Exception {
            serializeWithDepthLimit(pojo, gen, provider, writer);
        }

        @Override
        public void serializeAsElement(Object pojo, JsonGenerator gen, SerializerProvider provider,
                                       PropertyWriter writer) throws Exception {
            serializeElementWithDepthLimit(pojo, gen, provider, writer);
        }

        /**
         * The include overrides route to the size-gated checks, so any path that asks include
         * first also respects the budget.
         */
        @Override
        protected boolean include(BeanPropertyWriter writer) {
            return shouldIncludeProperty(writer);
        }

        @Override
        protected boolean include(PropertyWriter writer) {
            return shouldIncludeWriter(writer);
        }

        @Override
        protected boolean includeElement(Object elementValue) {
            return shouldIncludeElement(elementValue);
        }
    }

    /**
     * Bean serializer modifier that stamps FILTER_ID onto every serializer the mapper builds:
     * bean, array, collection, map, enum and key alike. This makes the depth filter apply to all
     * of them. Serializers that do not use filters return themselves from withFilterId, so
     * stamping them has no effect on them.
     */
    private static class FilterIdSerializerModifier extends BeanSerializerModifier {

        public JsonSerializer<?> filterBeanSerializer(SerializationConfig config, BeanDescription desc,
                                                      JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterArraySerializer(SerializationConfig config, ArrayType valueType,
                                                       BeanDescription beanDesc,
                                                       JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterCollectionSerializer(SerializationConfig config, CollectionType valueType,
                                                            BeanDescription beanDesc,
                                                            JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterCollectionLikeSerializer(SerializationConfig config, CollectionLikeType valueType,
                                                                BeanDescription beanDesc,
                                                                JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterMapSerializer(SerializationConfig config, MapType valueType,
                                                     BeanDescription beanDesc,
                                                     JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterMapLikeSerializer(SerializationConfig config, MapLikeType valueType,
                                                         BeanDescription beanDesc,
                                                         JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterEnumSerializer(SerializationConfig config, JavaType valueType,
                                                      BeanDescription beanDesc,
                                                      JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        public JsonSerializer<?> filterKeySerializer(SerializationConfig config, JavaType valueType,
                                                     BeanDescription beanDesc,
                                                     JsonSerializer<?> serializer) {
            return serializer.withFilterId(DepthLimitedPropertyFilter.FILTER_ID);
        }

        /**
         * Each modify hook that Jackson invokes delegates to its matching filter method, which
         * returns the same serializer re-tagged with the filter id.
         */
        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc,
                                                  JsonSerializer<?> serializer) {
            return filterBeanSerializer(config, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyArraySerializer(SerializationConfig config, ArrayType valueType,
                                                       BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterArraySerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyCollectionSerializer(SerializationConfig config, CollectionType valueType,
                                                            BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterCollectionSerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyCollectionLikeSerializer(SerializationConfig config, CollectionLikeType valueType,
                                                                BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterCollectionLikeSerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyMapSerializer(SerializationConfig config, MapType valueType,
                                                     BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterMapSerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyMapLikeSerializer(SerializationConfig config, MapLikeType valueType,
                                                         BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterMapLikeSerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyEnumSerializer(SerializationConfig config, JavaType valueType,
                                                      BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterEnumSerializer(config, valueType, beanDesc, serializer);
        }

        @Override
        public JsonSerializer<?> modifyKeySerializer(SerializationConfig config, JavaType valueType,
                                                     BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return filterKeySerializer(config, valueType, beanDesc, serializer);
        }

    }

    /**
     * Each thread builds its own mapper on first use. Fields of any visibility are read directly
     * and getters are ignored, so serializing a value does not call its getter methods. NON_EMPTY
     * leaves out null and empty values, and objects without serializable fields become {} instead
     * of failing.
     */
    private static final ThreadLocal<ObjectMapper> JSON_MAPPER = ThreadLocal.withInitial(() -> {
                final ObjectMapper objectMapper = new ObjectMapper();

                // The parser and deserialization settings have no effect here, because this mapper
                // is used only for writing, in serializeToJson.
                objectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
                objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
                objectMapper.setFilterProvider(
                        new SimpleFilterProvider().addFilter(DepthLimitedPropertyFilter.FILTER_ID,
                                new DepthLimitedPropertyFilter(MAX_DEPTH)));
                // Anonymous module whose setup runs the default SimpleModule setup first and then
                // adds FilterIdSerializerModifier, so serializers created afterwards carry the
                // filter id.
                objectMapper.registerModule(new SimpleModule() {
                    @Override
                    public void setupModule(final SetupContext context) {
                        registerFilterModifier(context);
                    }

                    public void registerFilterModifier(final SetupContext context) {
                        super.setupModule(context);
                        context.addBeanSerializerModifier(new FilterIdSerializerModifier());
                    }
                });

                return objectMapper;
            }
    );

    /**
     * Writer that collects serializer output in a Jackson TextBuffer drawn from the mapper
     * factory's BufferRecycler. serializedSize reads buffer.size() while writing is still under
     * way, which is how the filter learns how much output has been produced.
     */
    private static final class JsonTextWriter extends Writer {

        private final TextBuffer buffer;

        private JsonTextWriter(BufferRecycler br) {
            this.buffer = new TextBuffer(br);
        }

        /**
         * A single character goes through write(int), which appends one char to the buffer.
         */
        @Override
        public Writer append(char c) {
            write(c);
            return this;
        }

        @Override
        public Writer append(CharSequence csq) {
            String text = csq.toString();
            buffer.append(text, 0, text.length());
            return this;
        }

        @Override
        public Writer append(CharSequence csq, int start, int end) {
            // Only the characters from start up to, but not including, end are appended; for
            // example, start 2 and end 5 add three characters.
            String text = csq.subSequence(start, end).toString();
            buffer.append(text, 0, text.length());
            return this;
        }

        /**
         * close and flush do nothing, so the mapper closing its target at the end of writeValue
         * leaves the buffered text in place for takeContent.
         */
        @Override
        public void close() {
            // no-op
        }

        @Override
        public void flush() {
            // no-op
        }

        @Override
        public void write(char[] cbuf) {
            buffer.append(cbuf, 0, cbuf.length);
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            buffer.append(cbuf, off, len);
        }

        @Override
        public void write(int c) {
            buffer.append((char) c);
        }

        @Override
        public void write(String text) {
            buffer.append(text, 0, text.length());
        }

        @Override
        public void write(String text, int off, int len) {
            buffer.append(text, off, len);
        }

        /**
         * Returns everything written so far, then releases the buffer's arrays back to the
         * recycler. Content can therefore be taken once, and serializeToJson creates a new writer
         * for every call.
         */
        public String takeContent() {
            final String result = buffer.contentsAsString();
            buffer.releaseBuffers();
            return result;
        }
    }

    /**
     * Writer of the serialization currently running on this thread. It is set only inside
     * serializeToJson. Outside a serialization, serializedSize reports 0 and the filter never cuts
     * anything for size.
     */
    private static final ThreadLocal<JsonTextWriter> CURRENT_JSON_WRITER = new ThreadLocal<>();

    /**
     * Tracer used to build method and line spans and to find the active scope and span in the
     * after, error and line paths.
     */
    private static final IxmevoTracer TRACER = TraceSupport.getTracer();

    /**
     * Per-thread entry flag, initially true. It is set to false while an interceptor runs and back to true
     * when the interceptor returns, so that interceptor calls nested in it are skipped.
     */
    public static final ThreadLocal<Boolean> REENTRANCY_GUARD = new ThreadLocal() {
        protected Boolean initialFlag() {
            return true;
        }

        // Makes get() return true on a thread's first use, through initialFlag.
        @Override
        protected Object initialValue() {
            return initialFlag();
        }
    };

    /**
     * Placeholder pushed when no span could be created. The after and error paths compare the top
     * of the stack with it by identity and skip all span work. They still pop it, so the stack
     * stays balanced.
     */
    private static final IxmevoSpan NOOP_SPAN = new StandardIxmevoSpan(null, null, null,
            null, null, null, null, null, null, null, null,
            null, null, null, null, null,
            -1L, null, -1L, -1L, false, false, false, false);
    /**
     * Per-thread stack of entries pushed by beforeInvocation: the created span or the placeholder.
     * It is used only to detect the placeholder. The after and error paths work on the tracer's
     * active scope and pop one entry in their finally blocks.
     */
    private static final ThreadLocal<Stack<IxmevoSpan>> SPAN_STACK = new ThreadLocal() {
        protected Stack<IxmevoSpan> createStack() {
            return new Stack<IxmevoSpan>();
        }

        @Override
        protected Object initialValue() {
            return createStack();
        }
    };

    /**
     * Codes carried in args[0] of an observer update and dispatched by
     * TraceableInterceptorObserver.
     */
    public static final int INTERCEPT_BEFORE = 0;
    public static final int INTERCEPT_AFTER = 1;
    public static final int INTERCEPT_ERROR = 2;
    public static final int INTERCEPT_LINE = 3;

    /**
     * Class name given to method spans when none is configured. LINE_CLASS_NAME is given to the
     * per-line spans of SpannedLineTraceStrategy.
     */
    private static final String METHOD_CLASS_NAME = "Method";
    private static final String LINE_CLASS_NAME = "Line";

    /**
     * Span property keys that carry state from beforeInvocation to the after, error and line
     * paths: the value processor, the action, the long-run bookkeeping and the line-trace
     * strategy.
     */
    private static final String VALUE_PROCESSOR_KEY = "IXMEVO::VALUE_PROCESSOR";
    private static final String ACTION_KEY = "IXMEVO::ACTION";
    private static final String LONG_RUN_INFO_KEY = "IXMEVO::LONG_RUN_INFO";
    private static final String LINE_TRACE_STRATEGY_KEY = "IXMEVO::LINE_TRACE_STRATEGY";

    /**
     * Recorded instead of JSON for the values isSkippedValue rejects, namely input and output
     * streams.
     */
    private static final String SKIPPED_VALUE = "<Skipped>";

    /**
     * Keeps messages of up to 100 characters as they are. Longer ones are cut to their first 96
     * characters plus " ...", so a 150-character message becomes exactly 100 characters. A null
     * message stays null, and the caller's prefix then yields "[ERROR] null".
     */
    private static String summarizeError(final Throwable error) {
        final String message = error.getMessage();
        if (message != null && message.length() > MAX_ERROR_MESSAGE_LENGTH) {
            return message.substring(0, MAX_ERROR_MESSAGE_LENGTH - 4) + " ...";
        } else {
            return message;
        }
    }

    /**
     * Number of characters already buffered by this thread's active serialization, or 0 when none
     * is running.
     */
    private static int serializedSize() {
        final JsonTextWriter writer = CURRENT_JSON_WRITER.get();
        if (writer != null) {
            return writer.buffer.size();
        } else {
            return 0;
        }
    }

    /**
     * Serializes obj through this thread's mapper into a fresh JsonTextWriter. The writer is
     * published in CURRENT_JSON_WRITER before writeValue starts, so the filter can measure output
     * while it is produced. It is removed in finally, so a failure leaves no stale writer for
     * later size checks. A null obj produces the text null.
     */
    private static String serializeToJson(Object obj) throws IOException {
        final ObjectMapper objectMapper = JSON_MAPPER.get();
        final JsonFactory jsonFactory = objectMapper.getFactory();

        final JsonTextWriter writer = new JsonTextWriter(jsonFactory._getBufferRecycler());
        CURRENT_JSON_WRITER.set(writer);
        try {
            objectMapper.writeValue(writer, obj);
            return writer.takeContent();
        } finally {
            CURRENT_JSON_WRITER.remove();
        }
    }

    /**
     * Opens the span for one traced call. Enum settings arrive as ordinals: a negative value means
     * not set, and a non-negative one must be a valid index into the enum's values(). Passing the
     * bare interface TraceableAction, TraceableLongRunAction or TraceableValueProcessor as the
     * implementation class means none is configured. Exceptions thrown here, such as for a missing
     * line mode, propagate after the guard is reset.
     */
    public static void beforeInvocation(CallContext callContext,
                                        Object callee,
                                        String methodDescriptor,
                                        String operationName,
                                        String serviceName,
                                        String className,
                                        String domainName,
                                        boolean entryPoint,
                                        boolean traceArguments,
                                        boolean serializeArgumentAsJson,
                                        boolean traceLineByLine,
                                        int traceableLineModeOrdinal,
                                        String methodSource,
                                        int methodStartLine,
                                        Class<? extends TraceableSpanFactory> spanFactoryClass,
                                        int spanFactoryScopeOrdinal,
                                        Class<? extends TraceableValueProcessor> valueProcessorClass,
                                        int valueProcessorScopeOrdinal,
                                        Class<? extends TraceableAction> actionClass,
                                        int actionScopeOrdinal,
                                        Class<? extends TraceableLongRunAction> longRunActionClass,
                                        int longRunActionScopeOrdinal,
                                        long longRunLimit,
                                        String[] argNames,
                                        Object[] args) {
        // Arguments are handed to the call context before the guard check, so even calls nested
        // inside another interceptor's work record them.
        if (callContext != null) {
            callContext.setArgs(args);
        }

        // Returns without pushing anything while another entry point of this class runs on the
        // thread. The matching after or error call happens inside that same outer work and is
        // skipped by the guard too, so the stack stays balanced.
        if (!REENTRANCY_GUARD.get()) {
            return;
        }

        // Cleared before any factory, action, value processor or serialization runs, so traced
        // code they invoke does not open spans of its own. The finally block sets it back.
        REENTRANCY_GUARD.set(false);

        try {
            // For example, traceableLineModeOrdinal 1 picks the second TraceableLineMode constant,
            // and -1 gives null.
            final TraceableLineMode traceableLineMode =
                    traceableLineModeOrdinal < 0 ? null : TraceableLineMode.values()[traceableLineModeOrdinal];
            final InstanceScope spanFactoryScope =
                    spanFactoryScopeOrdinal < 0 ? null : InstanceScope.values()[spanFactoryScopeOrdinal];
            final InstanceScope valueProcessorScope =
                    valueProcessorScopeOrdinal < 0 ? null : InstanceScope.values()[valueProcessorScopeOrdinal];
            final InstanceScope actionScope =
                    actionScopeOrdinal < 0 ? null : InstanceScope.values()[actionScopeOrdinal];
            final InstanceScope longRunActionScope =
                    longRunActionScopeOrdinal < 0 ? null : InstanceScope.values()[longRunActionScopeOrdinal];

            // A missing or empty operation name falls back to the method descriptor, and a missing
            // class name falls back to "Method".
            if (operationName == null || operationName.length() == 0) {
                operationName = methodDescriptor;
            }

            if (StringUtils.isNullOrEmpty(className)) {
                className = METHOD_CLASS_NAME;
            }

            IxmevoSpan span;
            // A configured span factory creates the span itself. Otherwise the tracer builds one
            // from the names, marks it as an entry point when asked, and starts it active. The
            // after and error paths later read the tracer's active span and scope rather than this
            // local, so the span made here needs to be the active one when they run.
            if (spanFactoryClass != null) {
                final TraceableSpanFactory spanFactory = InstanceProvider.getInstance(spanFactoryClass, spanFactoryScope);
                span = spanFactory
                        .createSpan(callContext, callee, TRACER, operationName, serviceName, className, domainName, args);
            } else {
                IxmevoSpanBuilder spanBuilder = TRACER
                        .buildSpan(operationName)
                        .withServiceName(serviceName)
                        .withClassName(className)
                        .withDomainName(domainName);

                if (entryPoint) {
                    spanBuilder = spanBuilder.entryPoint();
                }

                span = spanBuilder.startActive(true).span();
            }

            // A factory may return null. The placeholder then stands for this call, and the rest
            // of the setup, including initCompleted, is skipped.
            if (span == null) {
                SPAN_STACK.get().push(NOOP_SPAN);
                return;
            }

            SPAN_STACK.get().push(span);

            // Line tracing requires a mode. The strategy is stored on the span, where lineReached
            // and tickLineTrace later look it up through the active span.
            if (traceLineByLine) {
                if (traceableLineMode == null) {
                    throw new IllegalArgumentException("Traceable line mode cannot be null when line by line tracing " +
                            "is enabled");
                }
                LineTraceStrategy lineTraceStrategy;
                switch (traceableLineMode) {
                    case CUMULATIVE:
                        lineTraceStrategy = new CumulativeLineTraceStrategy(span);
                        break;
                    case SEQUENTIAL:
                        lineTraceStrategy = new SequentialLineTraceStrategy(span);
                        break;
                    case SPANNED:
                        lineTraceStrategy = new SpannedLineTraceStrategy(span);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported traceable line mode: " + traceableLineMode);
                }
                span.putProperty(LINE_TRACE_STRATEGY_KEY, lineTraceStrategy);
                // Only the sequential strategy registers a span callback, under the
                // "IXMEVO::SPAN_CALLBACKS" list property.
                if (lineTraceStrategy instanceof SequentialLineTraceStrategy) {
                    final SequentialLineTraceStrategy sequentialLineTraceStrategy =
                            (SequentialLineTraceStrategy) lineTraceStrategy;
                    final IxmevoSpanCallback spanCallback =
                            new SequencialLineTraceIxmevoSpanCallback(sequentialLineTraceStrategy);
                    span.putPropertyToList("IXMEVO::SPAN_CALLBACKS", spanCallback);
                }
            }
            // The action and the long-run timer start before the arguments are processed, so
            // onBefore receives the arguments before any value processor rewrites them.
            if (actionClass != null && actionClass != TraceableAction.class) {
                startAction(callContext, span, callee, args, actionClass, actionScope);
            }
            if (longRunActionClass != null && longRunActionClass != TraceableLongRunAction.class) {
                startLongRunAction(span, args, longRunActionClass, longRunActionScope, longRunLimit);
            }
            // When a value processor is configured and args is non-null, it rewrites args in
            // place. It is also stored on the span, so the return value and local variables later
            // pass through the same instance.
            if (traceArguments) {
                ArgInfo[] argInfos = null;
                if (valueProcessorClass != null && valueProcessorClass != TraceableValueProcessor.class) {
                    final TraceableValueProcessor valueProcessor =
                            InstanceProvider.getInstance(valueProcessorClass, valueProcessorScope);

                    if (args != null && valueProcessor != null) {
                        span.putProperty(VALUE_PROCESSOR_KEY, valueProcessor);
                        for (int i = 0; i < args.length; i++) {
                            args[i] = valueProcessor.process(span, args[i], TraceableValueType.ARGUMENT);
                        }
                    }
                }
                if (serializeArgumentAsJson) {
                    if (args != null) {
                        argInfos = new ArgInfo[args.length];
                        for (int i = 0; i < argInfos.length; i++) {
                            Object arg = args[i];
                            String argName = null;
                            if (argNames != null && i < argNames.length) {
                                argName = argNames[i];
                            }
                            // The name comes from argNames when that index exists, otherwise
                            // "arg-i". For example, names {"id"} with two arguments give "id" and
                            // "arg-1".
                            if (argName == null) {
                                argName = "arg-" + i;
                            }
                            // Streams are recorded as <Skipped>. A failed serialization records
                            // "[ERROR] " plus the shortened message and sets raw to false.
                            String argStr;
                            boolean raw = true;
                            try {
                                boolean skipValueFromSerialization = isSkippedValue(arg);
                                if (skipValueFromSerialization) {
                                    argStr = SKIPPED_VALUE;
                                } else {
                                    argStr = serializeToJson(arg);
                                }
                            } catch (Throwable t) {
                                argStr = "[ERROR] " + summarizeError(t);
                                raw = false;
                            }

                            argInfos[i] = new ArgInfo(argName,
                                    arg == null ? null : arg.getClass().getName(),
                                    argStr,
                                    raw);
                        }
                    }
                } else {
                    // Without JSON, the arguments are wrapped as ValueInfo objects with the same
                    // name fallback.
                    argInfos = buildArgInfos(argNames, args);
                }

                // The tag is set even when argInfos is null, which happens when args is null.
                span.setTag("method.args", argInfos);
            }
            // Source text and the start line are tagged only when supplied; a negative start line
            // means there is none.
            if (methodSource != null) {
                span.setTag("method.source", methodSource);
            }
            if (methodStartLine >= 0) {
                span.setTag("method.startLine", Integer.valueOf(methodStartLine));
            }

            // Called last, after all tags and properties above are in place. The placeholder path
            // returns before reaching it.
            span.initCompleted();
        } finally {
            REENTRANCY_GUARD.set(true);
        }
    }

    /**
     * Closes out a traced call that returned normally. When the guard is open, the stack is peeked
     * and popped, so a beforeInvocation on the same thread must have pushed an entry; otherwise
     * peek on the empty Stack throws EmptyStackException.
     */
    public static void afterInvocation(CallContext callContext,
                                       Object callee,
                                       boolean traceReturnValue,
                                       boolean serializeReturnValueAsJson,
                                       boolean lineByLineTracingActive,
                                       boolean valueProcessorActive,
                                       boolean actionActive,
                                       boolean longRunActionActive,
                                       Object returnValue) {
        // The return value reaches the call context before the guard check, just as the arguments
        // do in beforeInvocation.
        if (callContext != null) {
            callContext.setReturnValue(returnValue);
        }

        if (!REENTRANCY_GUARD.get()) {
            return;
        }

        REENTRANCY_GUARD.set(false);

        try {
            // For a call that only got the placeholder, nothing else is done, and the finally
            // block still pops it.
            if (SPAN_STACK.get().peek() == NOOP_SPAN) {
                return;
            }

            // Line tracing is ticked first. This ends the timing of the last executed line and, in
            // spanned mode, closes the open line span, so the tracer's active span below is the
            // method span again.
            if (lineByLineTracingActive) {
                tickLineTrace();
            }

            final IxmevoSpan span = TRACER.activeSpan();

            // The long-run timer is settled before the action finishes, and both use the method
            // span.
            if (longRunActionActive) {
                finishLongRunAction(span, returnValue);
            }
            if (actionActive) {
                finishAction(callContext, span, callee, returnValue);
            }

            // The processor stored by beforeInvocation, if any, rewrites a non-null return value
            // before it is recorded; a null return value is recorded unprocessed.
            if (traceReturnValue) {
                if (valueProcessorActive) {
                    TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_KEY);

                    if (returnValue != null && valueProcessor != null) {
                        returnValue = valueProcessor.process(span, returnValue, TraceableValueType.RETURN_VALUE);
                    }
                }

                ReturnValueInfo returnValueInfo;
                // JSON handling mirrors the argument path. Streams become <Skipped>, a failure
                // becomes an ERROR entry with raw false, and null yields the text null with no
                // type name.
                if (serializeReturnValueAsJson) {
                    String returnValueStr;
                    boolean raw = true;
                    try {
                        boolean skipValueFromSerialization = isSkippedValue(returnValue);
                        if (skipValueFromSerialization) {
                            returnValueStr = SKIPPED_VALUE;
                        } else {
                            returnValueStr = serializeToJson(returnValue);
                        }
                    } catch (Throwable t) {
                        returnValueStr = "[ERROR] " + summarizeError(t);
                        raw = false;
                    }

                    returnValueInfo = new ReturnValueInfo(
                            returnValue == null ? null : returnValue.getClass().getName(),
                            returnValueStr,
                            raw);
                } else {
                    returnValueInfo = toReturnValueInfo(returnValue);
                }
                span.setTag("method.return_value", returnValueInfo);
            }

            // Closing the active scope is the last step, after the actions and tags, all of which
            // use the span of this scope.
            final IxmevoScope scope = TRACER.scopeManager().active();
            scope.close();
        } finally {
            // Popped in finally, so the entry pushed by beforeInvocation is removed even when an
            // action or processor throws.
            SPAN_STACK.get().pop();
            REENTRANCY_GUARD.set(true);
        }
    }

    /**
     * Closes out a traced call that threw, mirroring afterInvocation without a call context or
     * return value. Line tracing is ticked, the error is tagged when requested, the long-run timer
     * and the action receive the error, and the active scope is closed. The stack entry is popped
     * in finally.
     */
    public static void onInvocationError(Object callee,
                                         boolean traceError,
                                         boolean lineByLineTracingActive,
                                         boolean actionActive,
                                         boolean longRunActionActive,
                                         Throwable error) {
        if (!REENTRANCY_GUARD.get()) {
            return;
        }

        REENTRANCY_GUARD.set(false);

        try {
            if (SPAN_STACK.get().peek() == NOOP_SPAN) {
                return;
            }

            if (lineByLineTracingActive) {
                tickLineTrace();
            }

            // As in afterInvocation, the tick above has closed any open line span, so the active
            // scope here is the method's.
            final IxmevoScope scope = TRACER.scopeManager().active();
            final IxmevoSpan span = scope.span();

            if (traceError) {
                span.tagError(error);
            }
            if (longRunActionActive) {
                failLongRunAction(span, error);
            }
            if (actionActive) {
                failAction(span, callee, error);
            }

            scope.close();
        } finally {
            SPAN_STACK.get().pop();
            REENTRANCY_GUARD.set(true);
        }
    }

    /**
     * Reads the clock before looking up the strategy and hands that time to its tick. In spanned
     * mode the active span is a line span, which carries the same strategy under the same key, so
     * the lookup still finds it. Without a stored strategy it does nothing.
     */
    private static void tickLineTrace() {
        long currentTimeNanos = System.nanoTime();

        final IxmevoSpan span = TRACER.activeSpan();
        final LineTraceStrategy lineTraceStrategy = (LineTraceStrategy) span.getProperty(LINE_TRACE_STRATEGY_KEY);
        if (lineTraceStrategy != null) {
            lineTraceStrategy.tick(span, currentTimeNanos);
        }
    }

    /**
     * Observer that unpacks a positional Object[] payload. args[0] is one of the INTERCEPT codes,
     * and the remaining slots must follow the order cast below or the casts throw
     * ClassCastException. An unknown code raises IllegalArgumentException.
     */
    public static class TraceableInterceptorObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            Object[] args = (Object[]) arg;

            int interceptPoint = (Integer) args[0];

            switch (interceptPoint) {
                case INTERCEPT_BEFORE:
                    TraceableInterceptor.onBefore((CallContext) args[1],
                            args[2],
                            (String) args[3], // methodDescriptor,
                            (String) args[4], // operationName,
                            (String) args[5], // serviceName,
                            (String) args[6], // className,
                            (String) args[7], // domainName,
                            (Boolean) args[8], // entryPoint,
                            (Boolean) args[9], // traceArguments,
                            (Boolean) args[10], // serializeArgumentAsJson
                            (Boolean) args[11], // lineByLineTracing,
                            (Integer) args[12], // traceableLineModeOrdinal,
                            (String) args[13], // methodSource,
                            (Integer) args[14], // methodStartLineNumber,
                            (Class<? extends TraceableSpanFactory>) args[15], // spanFactoryClass
                            (Integer) args[16], // spanFactoryScopeOrdinal
                            (Class<? extends TraceableValueProcessor>) args[17], // valueProcessorClass
                            (Integer) args[18], // valueProcessorScopeOrdinal
                            (Class<? extends TraceableAction>) args[19], // actionClass
                            (Integer) args[20], // actionScopeOrdinal
                            (Class<? extends TraceableLongRunAction>) args[21], // longRunActionClass
                            (Integer) args[22], //longRunActionScopeOrdinal
                            (Long) args[23], // longRunLimit
                            (String[]) args[24], // argNames,
                            (Object[]) args[25]); // args
                    break;
                case INTERCEPT_AFTER:
                    TraceableInterceptor.onAfter((CallContext) args[1],
                            args[2],
                            (Boolean) args[3], // traceReturnValue
                            (Boolean) args[4], // serializeReturnValueAsJson
                            (Boolean) args[5], // lineByLineTracing
                            (Boolean) args[6], // valueProcessorActive
                            (Boolean) args[7], // actionActive
                            (Boolean) args[8], // longRunActionActive
                            args[9]); // returnValue
                    break;
                case INTERCEPT_ERROR:
                    TraceableInterceptor.onError(args[1],
                            (Boolean) args[2], // traceError
                            (Boolean) args[3], // lineByLineTracing
                            (Boolean) args[4], // actionActive
                            (Boolean) args[5], // longRunActionActive
                            (Throwable) args[6]); // error
                    break;
                case INTERCEPT_LINE:
                    TraceableInterceptor.onLine(args[1], // callee
                            (Integer) args[2], // line
                            (String) args[3], // source
                            (String[]) args[4], // localVarNames
                            (Object[]) args[5], // localVarValues
                            (Boolean) args[6], // serializeLocalVariablesAsJson
                            (Boolean) args[7]); // valueProcessorActive
                    break;
                default:
                    throw new IllegalArgumentException("Unknown intercept point type: " + interceptPoint);
            }
        }

    }

    /**
     * Handles one executed line of a traced method, using the tracer's active span. In spanned
     * mode, after the first line, that span is the previous line's span, which carries copies of
     * the strategy and value processor. Without a stored strategy the line is ignored. Local
     * variable details are built only when both names and values are supplied; otherwise null is
     * passed on.
     */
    public static void lineReached(Object callee, int line, String source,
                                   String[] localVarNames, Object[] localVarValues,
                                   boolean serializeLocalVariablesAsJson, boolean valueProcessorActive) {
        if (!REENTRANCY_GUARD.get()) {
            return;
        }

        REENTRANCY_GUARD.set(false);

        try {
            // The timestamp is taken before values are processed and serialized, so that cost
            // falls into the time of the line being entered, not the one being left.
            long currentTimeNanos = System.nanoTime();

            final IxmevoSpan span = TRACER.activeSpan();

            final LineTraceStrategy lineTraceStrategy = (LineTraceStrategy) span.getProperty(LINE_TRACE_STRATEGY_KEY);
            if (lineTraceStrategy != null) {
                LocalVariableInfo[] localVarInfos = null;
                if (localVarNames != null && localVarValues != null) {
                    // A configured processor rewrites localVarValues in place before they are
                    // recorded.
                    if (valueProcessorActive) {
                        TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_KEY);

                        if (localVarValues != null && valueProcessor != null) {
                            for (int i = 0; i < localVarValues.length; i++) {
                                localVarValues[i] = valueProcessor.process(span, localVarValues[i], TraceableValueType.LOCAL_VARIABLE);
                            }
                        }
                    }
                    // JSON entries follow the argument rules, with names falling back to
                    // "localVar-i". For example, names {"a","b"} with three values give "a", "b"
                    // and "localVar-2".
                    if (serializeLocalVariablesAsJson) {
                        if (localVarValues != null) {
                            localVarInfos = new LocalVariableInfo[localVarValues.length];
                            for (int i = 0; i < localVarInfos.length; i++) {
                                Object localVarValue = localVarValues[i];
                                String localVarName = null;
                                if (localVarNames != null && i < localVarNames.length) {
                                    localVarName = localVarNames[i];
                                }

                                if (localVarName == null) {
                                    localVarName = "localVar-" + i;
                                }
                                String localVarStr;
                                boolean raw = true;
                                try {
                                    boolean skipValueFromSerialization = isSkippedValue(localVarValue);
                                    if (skipValueFromSerialization) {
                                        localVarStr = SKIPPED_VALUE;
                                    } else {
                                        localVarStr = serializeToJson(localVarValue);
                                    }
                                } catch (Throwable t) {
                                    localVarStr = "[ERROR] " + summarizeError(t);
                                    raw = false;
                                }

                                localVarInfos[i] = new LocalVariableInfo(localVarName,
                                        localVarValue == null ? null : localVarValue.getClass().getName(),
                                        localVarStr,
                                        raw);
                            }
                        }
                    } else {
                        localVarInfos = buildLocalVariableInfos(localVarNames, localVarValues);
                    }
                }

                lineTraceStrategy.recordLine(span, currentTimeNanos, line, source, localVarInfos);
            }
        } finally {
            REENTRANCY_GUARD.set(true);
        }
    }

    /**
     * Input and output streams are not serialized and are recorded as <Skipped>; every other
     * value, null included, goes to the mapper.
     */
    private static boolean isSkippedValue(final Object value) {
        if (value instanceof InputStream || value instanceof OutputStream) {
            return true;
        }
        return false;
    }

    /**
     * Non-JSON mode wraps the value itself in a ValueInfo; no serialization happens here.
     */
    private static ValueInfo toValueInfo(Object value) {
        return new ValueInfo(value);
    }

    private static ReturnValueInfo toReturnValueInfo(Object returnValue) {
        return new ReturnValueInfo(toValueInfo(returnValue));
    }

    /**
     * Builds one ArgInfo per value, using the same name fallback as the JSON path. Names beyond
     * the number of values are ignored, and null values give a null result.
     */
    private static ArgInfo[] buildArgInfos(String[] argNames,
                                           Object[] argValues) {
        ArgInfo[] argInfos = null;
        if (argValues != null) {
            argInfos = new ArgInfo[argValues.length];
            for (int i = 0; i < argValues.length; i++) {
                Object value = argValues[i];
                String argName = null;
                if (argNames != null && i < argNames.length) {
                    argName = argNames[i];
                }
                if (argName == null) {
                    argName = "arg-" + i;
                }
                ValueInfo valueInfo = toValueInfo(value);
                argInfos[i] = new ArgInfo(argName, valueInfo);
            }
        }
        return argInfos;
    }

    /**
     * Local-variable counterpart of buildArgInfos, falling back to "localVar-i" for missing names.
     */
    private static LocalVariableInfo[] buildLocalVariableInfos(String[] localVariableNames,
                                                               Object[] localVariableValues) {
        LocalVariableInfo[] localVariableInfos = null;
        if (localVariableValues != null) {
            localVariableInfos = new LocalVariableInfo[localVariableValues.length];
            for (int i = 0; i < localVariableValues.length; i++) {
                Object value = localVariableValues[i];
                String localVariableName = null;
                if (localVariableNames != null && i < localVariableNames.length) {
                    localVariableName = localVariableNames[i];
                }
                if (localVariableName == null) {
                    localVariableName = "localVar-" + i;
                }
                ValueInfo valueInfo = toValueInfo(value);
                localVariableInfos[i] = new LocalVariableInfo(localVariableName, valueInfo);
            }
        }
        return localVariableInfos;
    }

    /**
     * Gets the action instance for the configured scope and runs its onBefore before storing it on
     * the span. If onBefore throws, nothing is stored and the exception leaves beforeInvocation.
     */
    private static TraceableAction startAction(CallContext callContext,
                                               IxmevoSpan span, Object callee, Object[] args,
                                               Class<? extends TraceableAction> actionClass, InstanceScope actionScope) {
        if (actionClass != null && actionClass != TraceableAction.class) {
            TraceableAction action = InstanceProvider.getInstance(actionClass, actionScope);
            action.onBefore(callContext, span, callee, args);
            span.putProperty(ACTION_KEY, action);
            return action;
        }
        return null;
    }

    /**
     * Removes the stored action from the span before calling onAfter, so a second finish or fail
     * for the same span finds nothing. Returns null when no action was stored.
     */
    private static TraceableAction finishAction(CallContext callContext,
                                                IxmevoSpan span, Object callee, Object returnValue) {
        TraceableAction action = (TraceableAction) span.removeProperty(ACTION_KEY);
        if (action != null) {
            action.onAfter(callContext, span, callee, returnValue);
        }
        return action;
    }

    /**
     * Error counterpart of finishAction, which calls onError instead of onAfter.
     */
    private static TraceableAction failAction(IxmevoSpan span, Object callee, Throwable error) {
        TraceableAction action = (TraceableAction) span.removeProperty(ACTION_KEY);
        if (action != null) {
            action.onError(span, callee, error);
        }
        return action;
    }

    /**
     * Calls onInit on the calling thread, then schedules a one-shot task on LONG_RUN_EXECUTOR
     * after longRunLimit milliseconds. With a limit of 500, a call returning after 200 ms cancels
     * the task, so no long-run callback runs. A call returning after 800 ms sees onLongRunStart at
     * about 500 ms and onLongRunEnd when it returns. A limit of zero or less makes the task run at
     * once.
     */
    private static void startLongRunAction(IxmevoSpan span, Object[] args,
                                           Class<? extends TraceableLongRunAction> longRunActionClass,
                                           InstanceScope longRunActionScope, long longRunLimit) {
        if (longRunActionClass != null && longRunActionClass != TraceableLongRunAction.class) {
            final TraceableLongRunAction longRunAction = InstanceProvider.getInstance(longRunActionClass, longRunActionScope);
            longRunAction.onInit(span, longRunLimit);
            // State shared by the timer task and the finish or fail path through LongRunInfo; the
            // task acts only if it moves this from IDLE to RUNNING first.
            final AtomicInteger longRunActionState = new AtomicInteger(LongRunInfo.STATE_IDLE);
            final ScheduledFuture longRunFuture = LONG_RUN_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    if (longRunActionState.compareAndSet(LongRunInfo.STATE_IDLE, LongRunInfo.STATE_RUNNING)) {
                        longRunAction.onLongRunStart(span, longRunLimit);
                    }
                }
            }, longRunLimit, TimeUnit.MILLISECONDS);

            final LongRunInfo longRunInfo = new LongRunInfo(longRunFuture, longRunAction, longRunActionState);
            span.putProperty(LONG_RUN_INFO_KEY, longRunInfo);
        }
    }

    private static void finishLongRunAction(IxmevoSpan span, Object returnValue) {
        final LongRunInfo longRunInfo = (LongRunInfo) span.removeProperty(LONG_RUN_INFO_KEY);
        if (longRunInfo != null) {
            // The scheduled task races with this call, and whichever compareAndSet moves the state
            // out of IDLE wins. If this one succeeds, the limit was not reached and no long-run
            // callback fires. If it fails, the task already switched to RUNNING and calls
            // onLongRunStart, so this waits for it to return before onLongRunEnd pairs with it.
            if (!longRunInfo.state.compareAndSet(LongRunInfo.STATE_IDLE, LongRunInfo.STATE_DONE)) {
                awaitLongRunStart(longRunInfo.future);
                longRunInfo.action.onLongRunEnd(span);
            } else {
                // cancel(false) does not interrupt. If the task still starts, it finds the state
                // DONE and does nothing.
                longRunInfo.future.cancel(false);
            }
        }
    }

    /**
     * Same race as in finishLongRunAction, but a started long run is closed with onLongRunError.
     */
    private static void failLongRunAction(IxmevoSpan span, Throwable error) {
        final LongRunInfo longRunInfo = (LongRunInfo) span.removeProperty(LONG_RUN_INFO_KEY);
        if (longRunInfo != null) {
            if (!longRunInfo.state.compareAndSet(LongRunInfo.STATE_IDLE, LongRunInfo.STATE_DONE)) {
                awaitLongRunStart(longRunInfo.future);
                longRunInfo.action.onLongRunError(span, error);
            } else {
                longRunInfo.future.cancel(false);
            }
        }
    }

    /**
     * Blocks until the timer task has returned, so the closing callback follows the completion of
     * onLongRunStart. An interrupt ends the wait early, and the thread's interrupt flag is set
     * again for the caller.
     */
    private static void awaitLongRunStart(ScheduledFuture future) {
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // onLongRunStart ended with an exception; the closing callback still follows it
        }
    }

    /**
     * Base of the per-span line recorders chosen by TraceableLineMode. beforeInvocation creates
     * one for a span when line tracing is on. lineReached calls recordLine, and tickLineTrace
     * calls tick from the after and error paths.
     */
    public static abstract class LineTraceStrategy {

        protected final IxmevoSpan ownerSpan;

        protected LineTraceStrategy(IxmevoSpan ownerSpan) {
            this.ownerSpan = ownerSpan;
        }

        /**
         * Called when a line is reached
         * @param span Span
         * @param currentTimeNanos Current time in nanos
         * @param line Line number
         * @param source Source line
         * @param localVars Local variables
         */
        abstract void recordLine(IxmevoSpan span, long currentTimeNanos, int line, String source, LocalVariableInfo[] localVars);

        /**
         * Called on span before finishing
         * @param span Span
         * @param currentTimeNanos Current time in nanos
         */
        abstract void tick(IxmevoSpan span, long currentTimeNanos);

    }

    /**
     * Accumulates total time per distinct line number, so revisiting a line adds to its existing
     * entry. Entries are kept in a TreeMap ordered by line number and exposed through
     * getLineInfos; source text and local variables are not stored.
     */
    public static class CumulativeLineTraceStrategy extends LineTraceStrategy {

        private Map<Integer, LineInfo> lineInfos = new TreeMap<>();

        /**
         * Line whose time is currently running, or -1 until the first recordLine.
         */
        private int currentLine = -1;

        /**
         * Clock reading taken when currentLine was entered.
         */
        private long lineStartNanos = -1L;


        private CumulativeLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }

        public Map<Integer, LineInfo> getLineInfos() {
            return lineInfos;
        }

        /**
         * Looks up the entry for a line, adding an empty one with zero duration when it is
         * missing.
         */
        private LineInfo getOrCreateLineInfo(int line,
                                             String source,
                                             long currentTimeNanos) {
            LineInfo lineInfo = lineInfos.get(line);
            if (lineInfo == null) {
                lineInfo = new LineInfo(line, null, 0L, null);
                lineInfos.put(line, lineInfo);
            }

            return lineInfo;
        }

        private void accumulateDuration(long currentTimeNanos,
                                        String source) {
            if (currentLine != -1) {
                final LineInfo latestExecutedLineInfo = getOrCreateLineInfo(currentLine, source, currentTimeNanos);
                long duration = latestExecutedLineInfo.getDuration();
                latestExecutedLineInfo.setDuration(duration + (currentTimeNanos - lineStartNanos) / 1000000L);
            }
        }

        @Override
        public void recordLine(IxmevoSpan span,
                               long currentTimeNanos,
                               int line,
                               String source,
                               LocalVariableInfo[] localVars) {

            accumulateDuration(currentTimeNanos, source);

            // Registers a new line with zero duration if it has not been seen, so lines that never
            // accumulate a full millisecond still appear.
            lineInfos.putIfAbsent(line, new LineInfo(line, null, 0L, null));
            currentLine = line;
            lineStartNanos = currentTimeNanos;
        }

        @Override
        public void tick(IxmevoSpan span,
                         long currentTimeNanos) {
            // Ends the timing of the last line at the method's end.
            accumulateDuration(currentTimeNanos, null);
        }

    }

    public static class SequentialLineTraceStrategy extends LineTraceStrategy {

        private List<LineInfo> lineInfos = new ArrayList<>(16);

        /**
         * Number of lines recorded so far; the entry at currentIndex - 1 is the one whose time is
         * running.
         */
        private int currentIndex = 0;

        private long lineStartNanos = -1L;

        public SequentialLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }

        public int getLineCount() {
            return lineInfos.size();
        }

        public LineInfo getLineInfo(int idx) {
            return lineInfos.get(idx);
        }

        /**
         * Adds the whole milliseconds elapsed since lineStartNanos to the most recent entry.
         * Before the first line nothing happens.
         */
        private void accumulateDuration(long currentTimeNanos) {
            if (currentIndex != 0) {
                final LineInfo latestExecutedLineInfo = lineInfos.get(currentIndex - 1);
                long duration = latestExecutedLineInfo.getDuration();
                latestExecutedLineInfo.setDuration(duration + (currentTimeNanos - lineStartNanos) / 1000000L);
            }
        }

        @Override
        public void recordLine(IxmevoSpan span,
                               long currentTimeNanos,
                               int line,
                               String source,
                               LocalVariableInfo[] localVars) {
            accumulateDuration(currentTimeNanos);

            final LineInfo lineInfo = new LineInfo(line, null, 0L, localVars);
            lineInfos.add(lineInfo);

            // The tag list is read from the span passed in, which lineReached takes from the
            // tracer's active span.
            List<LineInfo> lineInfoList = (List<LineInfo>) span.getTag("method.lines");
            if (lineInfoList == null) {
                lineInfoList = new ArrayList<LineInfo>(16);
                span.setTag("method.lines", lineInfoList);
            }
            lineInfoList.add(lineInfo);

            currentIndex++;
            lineStartNanos = currentTimeNanos;
        }

        @Override
        public void tick(IxmevoSpan span,
                         long currentTimeNanos) {
            accumulateDuration(currentTimeNanos);
        }

    }

    public static class SpannedLineTraceStrategy extends LineTraceStrategy {

        /**
         * Count of line spans this strategy has open, which stays at 0 or 1.
         */
        private int depth = 0;
        /**
         * Clock reading taken when the open line span was started, used for its duration.
         */
        private long startNanos = -1L;

        public SpannedLineTraceStrategy(IxmevoSpan ownerSpan) {
            super(ownerSpan);
        }


        /**
         * Starts the line span while its parent is active. It copies the parent's value processor
         * and this strategy onto the new span, because lineReached and tickLineTrace look them up
         * on the active span.
         */
        private IxmevoSpan startLineSpan(IxmevoSpan span,
                                          long currentTimeNanos,
                                          int line,
                                          String source,
                                          LocalVariableInfo[] localVars) {

            final IxmevoSpan lineSpan = TRACER.buildSpan("@" + line)
                    .withClassName(LINE_CLASS_NAME)
                    .startActive(true)
                    .span();
            lineSpan.setTag("method.span.id", span.getId());
            TraceableValueProcessor valueProcessor = (TraceableValueProcessor) span.getProperty(VALUE_PROCESSOR_KEY);
            if (valueProcessor != null) {
                lineSpan.putProperty(VALUE_PROCESSOR_KEY, valueProcessor);
            }
            lineSpan.putProperty(LINE_TRACE_STRATEGY_KEY, this);
            lineSpan.setTag("method.lines", Arrays.asList(
                    new LineInfo(line, source, 0L, localVars))
            );
            lineSpan.initCompleted();
            return lineSpan;
        }

        /**
         * Closes the active scope, which is expected to be the open line span, and sets the
         * duration of its single LineInfo in whole milliseconds. It returns the span active
         * afterwards, which becomes the parent for the next line span.
         */
        private IxmevoSpan endLineSpan(long currentTimeNanos) {
            final IxmevoScopeManager scopeManager = TRACER.scopeManager();
            final IxmevoScope scope = scopeManager.active();
            final IxmevoSpan lineSpan = scope.span();

            scope.close();
            final List<LineInfo> lineInfos = (List<LineInfo>) lineSpan.getTag("method.lines");
            if (lineInfos != null && lineInfos.size() == 1) {
                final LineInfo lineInfo = lineInfos.get(0);
                lineInfo.setDuration((currentTimeNanos - startNanos) / 1000000L);
            }
            return scopeManager.active().span();
        }

        @Override
        public void recordLine(IxmevoSpan span,
                               long currentTimeNanos,
                               int line,
                               String source,
                               LocalVariableInfo[] localVars) {
            // The span passed in is the active one, which is the previous line span when one is
            // open. It is replaced by the span that is active after that line span is closed.
            if (depth > 0) {
                span = endLineSpan(currentTimeNanos);
                depth--;
            }
            startLineSpan(span, currentTimeNanos, line, source, localVars);
            depth++;
            startNanos = currentTimeNanos;
        }

        @Override
        public void tick(IxmevoSpan span,
                         long currentTimeNanos) {
            // Closes every open line span. The span argument is not used, because endLineSpan
            // works on the active scope.
            while (depth > 0) {
                endLineSpan(currentTimeNanos);
                depth--;
            }
        }

    }

    /**
     * Bookkeeping stored on the span for a pending long-run timer: the scheduled task, the action
     * and the shared state. The state moves only out of IDLE, to RUNNING by the timer or to DONE
     * by the finish or fail path, so exactly one of them acts.
     */
    private static class LongRunInfo {

        private static final int STATE_IDLE = 0;
        private static final int STATE_RUNNING = 1;
        private static final int STATE_DONE = 2;

        private final ScheduledFuture future;
        private final TraceableLongRunAction action;
        private final AtomicInteger state;

        private LongRunInfo(ScheduledFuture longRunFuture,
                            TraceableLongRunAction longRunAction,
                            AtomicInteger longRunActionState) {
            this.future = longRunFuture;
            this.action = longRunAction;
            this.state = longRunActionState;
        }

    }

}
